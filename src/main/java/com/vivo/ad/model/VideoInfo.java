/*
 * Immutable holder for an ad video's length in seconds and its play duration, both fixed at
 * construction and never checked for range.
 */
package com.vivo.ad.model;

public class VideoInfo {

    private final int durationSeconds;

    private final int playDuration;

    public VideoInfo(int durationSeconds, int playDuration) {
        this.durationSeconds = durationSeconds;
        this.playDuration = playDuration;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public int getPlayDuration() {
        return playDuration;
    }
}
