/*
 * Thin wrapper that sends error-level messages to Android's Log under the given tag.
 */
package com.vivo.mobilead.util;

import android.util.Log;

public class LogUtils {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
