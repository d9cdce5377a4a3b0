/*
 * Listener for playback events: the lifecycle steps, progress as position and duration, and errors
 * with what and extra codes.
 */
package com.vivo.mobilead.video;

public interface MediaCallback {

    void onPrepared();

    void onVideoStart();

    void onProgress(int position, int duration);

    void onVideoPause();

    void onVideoResume();

    void onVideoCompletion();

    void onError(int what, int extra, String msg);
}
