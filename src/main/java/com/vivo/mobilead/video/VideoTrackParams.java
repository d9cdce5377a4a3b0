/*
 * Plain mutable holder with public fields that callers fill in and read; it has no logic, and
 * unset fields keep Java's zero or null defaults.
 */
package com.vivo.mobilead.video;

import com.vivo.ad.model.AdItemData;

/**
 * What a finished play reports.
 */
public class VideoTrackParams {

    public AdItemData adItem;

    public String reportSource;

    public int reportScene;

    public long startTime;

    public int completeState;

    public int playPosition;

    public int totalDuration;

    public int playMode;

    public String extraInfo;
}
