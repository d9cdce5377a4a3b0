/*
 * Robolectric test for SlideTouchListener that feeds synthetic touch sequences and counts slide
 * callbacks in an AtomicInteger. The touch helper takes heights in dp and scales them by the
 * display density, so the assertions do not depend on the emulated screen. Both tests share one
 * listener and one counter.
 */
package com.bytedance.sdk.component.adexpress.dynamic.interact.touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.bytedance.sdk.component.adexpress.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SlideTouchListenerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private final View view = new View(app);

    private final AtomicInteger slides = new AtomicInteger();

    /**
     * The listener is built with the counter's increment as its slide action and a threshold of
     * 20.
     */
    private final SlideTouchListener listener = new SlideTouchListener(slides::incrementAndGet, 20);

    /** Feeds DOWN, MOVE and UP at the given heights (dp) and returns what UP returned. */
    private boolean touch(float... dps) {
        // The listener is used only after the application context has been registered with
        // ContextHolder.
        ContextHolder.setContext(app);
        float density = app.getResources().getDisplayMetrics().density;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        boolean result = false;
        for (int i = 0; i < dps.length; i++) {
            // The last height always becomes ACTION_UP, and earlier ones become DOWN then MOVE, so
            // a two-value call sends DOWN and UP with no MOVE.
            result = listener.onTouch(view, MotionEvent.obtain(0, 0, actions[i == dps.length - 1 ? 2 : i], 50, dps[i] * density, 0));
        }
        return result;
    }

    @Test
    public void onlyAnUpwardSwipePastTheThresholdSlides() {
        // A 100 dp upward swipe passes the threshold and counts once.
        touch(300, 200, 200);
        assertEquals(1, slides.get());
        // A 15 dp upward move stays under the threshold and a 100 dp downward move goes the wrong
        // way, so the count stays at one.
        touch(300, 285, 285);
        touch(200, 300, 300);
        assertEquals(1, slides.get());
    }

    @Test
    public void aTapIsLetThroughAlsoAfterASwipe() {
        // A tap with no movement returns false, so the touch is not consumed and the view's own
        // handling still runs; this still holds after a counted swipe.
        assertFalse(touch(300, 300));
        touch(300, 200, 200);
        assertFalse(touch(400, 400));
        assertEquals(1, slides.get());
    }
}
