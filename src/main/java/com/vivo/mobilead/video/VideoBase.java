/*
 * Contract a video view fulfils for its player: position and duration queries, callback wiring,
 * touch interception, playback control, looping, and loading an AdItemData.
 */
package com.vivo.mobilead.video;

import com.vivo.ad.model.AdItemData;

/**
 * The player calls a video view answers.
 */
public interface VideoBase {

    int getCurrentPosition();

    int getDuration();

    int getLastCurrentPosition();

    void setMediaCallback(MediaCallback mediaCallback);

    void setOnTouchListenerIntercept(boolean needIntercept);

    void pauseVideo();

    void resetVideo();

    void resumeVideo();

    void setNeedLooper(boolean needLooper);

    void loadAd(AdItemData adItem);
}
