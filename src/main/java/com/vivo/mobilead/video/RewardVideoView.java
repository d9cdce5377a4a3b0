/*
 * Plays an image ad as if it were a video: a still image is loaded, and a one-second timer
 * advances a simulated playback position until it reaches the ad's duration. loadAd relies on
 * initView having created the image view and the tracking params; a successful image load starts
 * playback. Each timer tick posts to the main-thread handler, which reports progress or finishes
 * playback. playState is set to 4 on start, 5 on pause, 6 on resume, 10 on completion and 11 after
 * reset, and pause, resume and window-focus changes stop and restart the timer around it.
 */
package com.vivo.mobilead.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.vivo.ad.model.AdItemData;
import com.vivo.ad.model.ImageInfo;
import com.vivo.ad.model.VideoInfo;
import com.vivo.ad.view.AdImageView;
import com.vivo.mobilead.model.ClickInfo;
import com.vivo.mobilead.model.VivoAdError;
import com.vivo.mobilead.unified.base.callback.OnADWidgetClickListener;
import com.vivo.mobilead.util.DensityUtils;
import com.vivo.mobilead.util.LogUtils;
import com.vivo.mobilead.util.AdReportUtils;
import com.vivo.mobilead.util.image.loader.ImageLoader;
import com.vivo.mobilead.util.image.loader.callback.ImageLoadCallback;
import com.vivo.mobilead.util.thread.SafeRunnable;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RewardVideoView extends BaseVideoView {

    private static final String TAG = VideoBase.class.getSimpleName();
    private AdImageView imageView;

    /**
     * isPlaying accepts only 4 and 6; pauseVideo acts only from those, and resumeVideo only from
     * 5.
     */
    private int playState = 1;

    private AdItemData adModel;

    private VideoTrackParams trackParams;

    private MediaCallback mediaCallback;

    /**
     * Simulated position and target in milliseconds; completion requires currentPosition to equal
     * totalDuration exactly.
     */
    private int totalDuration;
    private int duration;
    private int currentPosition;
    private int durationSeconds = 15;

    /**
     * Timer threads post here so that state, position and callbacks change on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when no timer runs; startProgressTimer and stopProgressTimer use that to start at most
     * one and to restart after a pause.
     */
    private ScheduledExecutorService progressTimer;

    private long lastPosition;

    private void hideAd() {
        try {
            // Set at once, not in the posted block, so isPlaying turns false before the view
            // updates run.
            this.playState = 11;
            this.handler.post(new SafeRunnable() {
                @Override
                public void safelyRun() {
                    RewardVideoView.this.loadingView.setVisibility(View.GONE);
                    RewardVideoView.this.setKeepScreenOn(false);
                }
            });
        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage() + "");
        }

    }

    @Override
    public int getCurrentPosition() {
        return this.currentPosition;
    }

    /**
     * Records on focus loss whether playback was running, so regaining focus resumes only what
     * focus loss paused.
     */
    private boolean resumeOnFocus = true;

    public RewardVideoView(Context context) {
        super(context);
    }

    /**
     * Seconds times 1000, so 30 becomes 30,000: the video's duration, or else durationSeconds.
     */
    @Override
    public int getDuration() {
        // Also stores the video's seconds in durationSeconds, so a later call without a video
        // returns that value instead of 15.
        if (adModel != null && adModel.getVideo() != null) {
            durationSeconds = adModel.getVideo().getDurationSeconds();
            return durationSeconds * 1000;
        }
        return durationSeconds * 1000;
    }

    public void onPlayComplete() {
        this.playState = 10;
        if (mediaCallback != null) {
            mediaCallback.onVideoCompletion();
        }
        // Completion is reported with the final position and total, together with the start time
        // recorded by startVideo.
        trackParams.completeState = 1;
        trackParams.playPosition = currentPosition;
        trackParams.totalDuration = totalDuration;
        AdReportUtils.reportVideoPlay(trackParams.adItem, trackParams.reportSource,
                trackParams.reportScene, trackParams.startTime, trackParams.completeState, trackParams.playPosition,
                trackParams.totalDuration, trackParams.playMode,
                null, trackParams.extraInfo);
        // Stops the timer and sets state 11; currentPosition is not cleared here.
        resetVideo();
    }

    public void startVideo() {
        handler.post(new SafeRunnable() {
            @Override
            public void safelyRun() {
                try {
                    if( mediaCallback != null ) {
                        mediaCallback.onVideoStart();
                    }
                    playState = 4;
                    trackParams.startTime = System.currentTimeMillis();
                    loadingView.setVisibility(View.GONE);
                    setKeepScreenOn(true);
                    // Called on the main thread after the state change, so ticks start once
                    // playState is 4.
                    startProgressTimer();
                } catch( Exception e) {
                    LogUtils.error("SafeRunnable", e.getMessage() + "");
                }
            }
        });
    }

    protected void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = Executors.newSingleThreadScheduledExecutor();
            // First tick runs at once, then every 1000 ms on the executor's own thread.
            progressTimer.scheduleAtFixedRate(new SafeRunnable() {
                @Override
                public void safelyRun() {
                    // A tick that overlaps a pause or reset ends here; the stopper sets the state.
                    if (progressTimer == null || progressTimer.isShutdown()) {
                        return;
                    }
                    // Completion needs exact equality. The position steps by 1000 from 0, and
                    // loadAd sets totalDuration to seconds times 1000, so the two can meet. If
                    // totalDuration is 0, playback completes on the first tick. Ticks that queue
                    // while the main thread is busy are checked again there, so the position stops
                    // at the total and only the first completion runs.
                    if (currentPosition == totalDuration) {
                        handler.post(new SafeRunnable() {
                            @Override
                            public void safelyRun() {
                                if (!isPlaying()) {
                                    return;
                                }
                                onPlayComplete();
                                handler.removeCallbacks(this);
                            }
                        });
                    } else {
                        handler.post(new SafeRunnable() {
                            @Override
                            public void safelyRun() {
                                // Rechecked on the main thread, since the position may have
                                // reached the total after this tick was queued.
                                if( mediaCallback !=  null && currentPosition != totalDuration ) {
                                    mediaCallback.onProgress(currentPosition, getDuration());
                                    currentPosition= currentPosition+1000;
                                }
                            }
                        });
                    }
                }
            }, 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Dropping the executor lets the next startProgressTimer create a fresh one, while
     * currentPosition is kept so a resume continues from the same second.
     */
    protected void stopProgressTimer() {
        try {
            if (progressTimer != null) {
                progressTimer.shutdownNow();
                progressTimer = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getLastCurrentPosition() {
        return (int)lastPosition;
    }

    /**
     * Focus loss pauses and remembers the state; focus gain resumes only when the view was playing
     * at that loss.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (resumeOnFocus) {
                resumeVideo();
            }
        } else {
            resumeOnFocus = isPlaying();
            pauseVideo();
        }
    }

    @Override
    public void setMediaCallback(MediaCallback mediaCallback) {
        this.mediaCallback = mediaCallback;
    }

    /**
     * Returning true from onTouch consumes the event, so the view's own touch handling, and a
     * click with it, is skipped for that gesture.
     */
    @Override
    public void setOnTouchListenerIntercept(final boolean needIntercept) {
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        float upY = event.getY();
                        if (!needIntercept) {
                            // 判断是否在按下和抬起一定距离内，这个可以根据自己需求进行设定一个大概的值
                            if (Math.abs(upY - touchDownY) > DensityUtils.dp2px(getContext(), 5.0F)) {
                                // An up event more than 5 dp above or below the down point is
                                // consumed when needIntercept is false; smaller moves fall
                                // through.
                                return true;
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Written on ACTION_DOWN and read on ACTION_UP of the same gesture.
     */
    private float touchDownY;

    public boolean isPlaying() {
        return playState == 4
                || playState == 6;
    }

    @Override
    public void pauseVideo() {
        handler.post(new SafeRunnable() {
            @Override
            public void safelyRun() {
                try {
                    // Pausing is ignored unless playback was started or resumed, so repeated
                    // pauses report onVideoPause once.
                    if( playState == 4 || playState == 6 ) {
                        if( mediaCallback != null ) {
                            mediaCallback.onVideoPause();
                        }
                        loadingView.setVisibility(View.GONE);
                        playState = 5;
                        setKeepScreenOn(false);
                        stopProgressTimer();
                    }
                } catch( Exception e ) {
                    LogUtils.error("SafeRunnable", e.getMessage() + "");
                }
            }
        });
    }

    @Override
    public void resetVideo(){
        lastPosition = 0;
        stopProgressTimer();
        hideAd();
    }

    @Override
    public void resumeVideo() {
        handler.post(new SafeRunnable() {
            @Override
            public void safelyRun() {
                try {
                    // Only a paused view resumes; calls in any other state, including after
                    // completion, do nothing.
                    if( playState == 5 ) {
                        if( mediaCallback != null ) {
                            mediaCallback.onVideoResume();
                        }
                        loadingView.setVisibility(View.GONE);
                        playState = 6;
                        setKeepScreenOn(true);
                        startProgressTimer();
                    }
                } catch( Exception e ) {
                    LogUtils.error("SafeRunnable", e.getMessage() + "");
                }
            }
        });
    }

    @Override
    protected void initView() {

        // The image fills the view, and its clicks are forwarded to this view's performClick.
        imageView = new AdImageView(getContext());
        RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(ivLp);
        imageView.setOnADWidgetClickListener(new OnADWidgetClickListener() {
            @Override
            public void onClick(View v, ClickInfo clickInfo) {
                performClick();
            }
        });
        addView(imageView);
        setBackgroundColor(0xff000000);
        // Created here, before loadAd, startVideo and onPlayComplete write to it.
        trackParams = new VideoTrackParams();
        afterInitView();
    }

    @Override
    public void setNeedLooper(boolean needLooper) {
    }

    @Override
    public void loadAd(AdItemData adItem) {
        // Stored before getDuration runs further down, so the ad's own duration is used.
        this.adModel = adItem;
        trackParams.adItem = adItem;
        ImageInfo imageInfo = adItem.getImageInfo();
        String imgUrl = "";
        if (imageInfo != null) {
            // Only the first image URL is loaded; with no URL no callback fires and playback never
            // starts.
            List<String> imgs = imageInfo.getUrls();
            if (imgs != null && imgs.size() > 0) {
                imgUrl = imgs.get(0);
            }
        }
        if (!TextUtils.isEmpty(imgUrl)) {
            ImageLoader.getInstance().load(imgUrl, new ImageLoadCallback() {
                @Override
                public void onSuccess(String url, Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                    if( mediaCallback != null ) {
                        mediaCallback.onPrepared();
                    }
                    startVideo();
                    // startProgressTimer returns early when a timer already exists, so this call
                    // and the one run by startVideo's posted block share one timer.
                    startProgressTimer();
                }

                @Override
                public void onFail(VivoAdError error) {
                    LogUtils.error("RewardVideoImageView", "onFail  ----- " + error.getErrorMsg());
                    if( mediaCallback != null ) {
                        mediaCallback.onError(40214, 0, error.getErrorMsg());
                    }
                }
            });
        }
        VideoInfo videoInfo = adItem.getVideo();
        // Without video info the ad plays for the default durationSeconds.
        totalDuration = getDuration();
        if (videoInfo != null) {
            // Overrides the fallback with the ad's seconds times 1000, so 20 seconds gives 20,000.
            totalDuration = videoInfo.getDurationSeconds() * 1000;
            int playDuration = videoInfo.getPlayDuration();
            // duration keeps the larger value: a playDuration of 25,000 against a totalDuration of
            // 20,000 keeps 25,000.
            if( playDuration > totalDuration ) {
                this.duration = playDuration;
            } else {
                this.duration = totalDuration;
            }
        }
    }
}
