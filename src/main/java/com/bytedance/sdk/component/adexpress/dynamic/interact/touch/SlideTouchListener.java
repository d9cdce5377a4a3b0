/*
 * Detects an upward swipe on a view and reports it when the finger lifts. Down records the start
 * Y, move tracks the latest Y and marks the gesture as moved, and up converts the travel to dp and
 * calls the callback.
 */
package com.bytedance.sdk.component.adexpress.dynamic.interact.touch;

import android.view.MotionEvent;
import android.view.View;

import com.bytedance.sdk.component.adexpress.ContextHolder;
import com.bytedance.sdk.component.adexpress.dynamic.interact.SlideCallback;
import com.bytedance.sdk.component.adexpress.utils.DensityUtils;

public class SlideTouchListener implements View.OnTouchListener {
    /**
     * moveY is read only when moved is true, which a move in the same gesture sets after updating
     * moveY, so a stale value is never used.
     */
    private float downY, moveY;
    private SlideCallback callback;
    private int threshold;
    private boolean moved;

    public SlideTouchListener(SlideCallback callback, int threshold) {
        this.callback = callback;
        this.threshold = threshold;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isIntercepted = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Each touch starts unmoved, so a tap after a swipe is not taken as one.
                moved = false;
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    isIntercepted = false;
                    break;
                }
                // An upward swipe longer than the threshold (in dp) triggers the callback
                int distance = DensityUtils.px2dip(ContextHolder.getContext(), Math.abs(moveY - downY));
                // View Y grows downward, so down at 500 and last move at 300 gives -200, an upward
                // swipe.
                if (moveY - downY < 0 && distance > threshold && callback != null) {
                    callback.onSlide();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveY = event.getY();
                // This 10 is in raw pixels, unlike the dp threshold.
                if (Math.abs(moveY - downY) > 10.0f) {
                    moved = true;
                }
                break;
            default:
                break;
        }
        return isIntercepted;
    }
}
