/*
 * Stand-in for the ad report service, which can't be had here and isn't rebuilt: it logs one line
 * with what it was given.
 */
package com.vivo.mobilead.util;

import android.util.Log;

import com.vivo.ad.model.AdItemData;

public class AdReportUtils {

    public static void reportVideoPlay(AdItemData adItem, String reportSource, int reportScene, long startTime,
                                       int completeState, int playPosition, int totalDuration, int playMode,
                                       String reason, String extraInfo) {
        Log.i("AdReportUtils", "video play: ad=" + adItem + " source=" + reportSource + " scene=" + reportScene
                + " start=" + startTime + " complete=" + completeState + " position=" + playPosition
                + " total=" + totalDuration + " mode=" + playMode + " reason=" + reason + " extra=" + extraInfo);
    }
}
