/*
 * Robolectric tests that drive one RewardVideoView through loadAd with an AdItemData built from a
 * cover image URI and a video length, and record every MediaCallback event as a string in a shared
 * list. Playback moves with wall-clock time, so the tests sleep and then drain the main looper
 * through idleUntil before checking the view's state, the recorded events or the log lines under
 * the AdReportUtils tag. JUnit builds a new instance for each test, so every test gets its own
 * view and list, and the @After hook stops whatever a test left playing.
 */
package com.vivo.mobilead.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import com.vivo.ad.model.AdItemData;
import com.vivo.ad.model.ImageInfo;
import com.vivo.ad.model.VideoInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    private final RewardVideoView view = new RewardVideoView(app);

    /**
     * Synchronized because callbacks append to this list while idleUntil conditions read it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stopClock() {
        view.resetVideo();
    }

    /**
     * Installs the recording callback on the shared view as a side effect, so it must run before
     * loadAd; the returned ad has one image URL and passes seconds for both VideoInfo arguments.
     */
    private AdItemData ad(String imageUrl, int seconds) {
        view.setMediaCallback(new MediaCallback() {
            public void onPrepared() { events.add("prepared"); }
            public void onVideoStart() { events.add("start"); }
            public void onProgress(int position, int duration) { events.add(position + "/" + duration); }
            public void onVideoPause() { events.add("pause"); }
            public void onVideoResume() { events.add("resume"); }
            public void onVideoCompletion() { events.add("completion"); }
            public void onError(int what, int extra, String msg) { events.add("error " + what + " " + extra); }
        });
        // With seconds = 2 the progress events show a total of 2000, so the view reports in
        // milliseconds.
        return new AdItemData(new ImageInfo(Collections.singletonList(imageUrl)), new VideoInfo(seconds, seconds));
    }

    /**
     * Writes a 4x4 PNG under the temporary folder and returns its file: URI, so loadAd gets an
     * image that decodes; newFile throws if cover.png already exists, so call it at most once per
     * test.
     */
    private String png() throws Exception {
        File file = tmp.newFile("cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    /**
     * Polls up to 500 times, draining the main looper and sleeping 10 ms each round, which caps
     * the wait at about 5 seconds; the final idle runs work queued during the last sleep, and the
     * assert fails the test if the condition never held.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void playsToCompletionReportsTheAdAndResets() throws Exception {
        AdItemData ad = ad(png(), 2);
        view.loadAd(ad);
        idleUntil(view::isPlaying);
        // The main thread stays busy while ticks queue, first before the total and then at it.
        Thread.sleep(2500);
        // With a 2-second ad, ticks give 0/2000 at start and 1000/2000 after one second; after the
        // second sleep the position reaches 2000 and the view sends completion instead of a
        // 2000/2000 progress event.
        idleUntil(() -> events.contains("1000/2000"));
        Thread.sleep(2500);
        idleUntil(() -> events.contains("completion"));
        // The exact list also proves that queued ticks were not reported twice.
        assertEquals(Arrays.asList("prepared", "start", "0/2000", "1000/2000", "completion"), events);
        // Completion must log exactly one report: it carries the ad, position and total both at
        // 2000, and a start time that is not 0.
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("AdReportUtils");
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).msg, reports.get(0).msg.contains("ad=" + ad + " "));
        assertTrue(reports.get(0).msg, reports.get(0).msg.contains(" position=2000 total=2000 "));
        assertFalse(reports.get(0).msg, reports.get(0).msg.contains(" start=0 "));
        assertFalse(view.isPlaying());
        // After completion the view is stopped and its last position is back at 0.
        assertEquals(0, view.getLastCurrentPosition());
    }

    @Test
    public void imageThatCannotLoadReportsError() throws Exception {
        // The URI points at a file that was never created, so the error with what 40214 and extra
        // 0 is the only event and neither prepared nor start fires.
        view.loadAd(ad(new File(tmp.getRoot(), "missing.png").toURI().toString(), 2));
        idleUntil(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("error 40214 0"), events);
    }

    @Test
    public void focusLossPausesOnlyAPlayingViewAndRegainResumesIt() throws Exception {
        // A 60-second ad cannot finish while the focus changes are tested.
        view.loadAd(ad(png(), 60));
        idleUntil(view::isPlaying);
        view.onWindowFocusChanged(false);
        idleUntil(() -> !view.isPlaying());
        view.onWindowFocusChanged(true);
        idleUntil(view::isPlaying);
        // After an explicit pause, a focus loss and regain leave the view paused.
        view.pauseVideo();
        idleUntil(() -> !view.isPlaying());
        view.onWindowFocusChanged(false);
        view.onWindowFocusChanged(true);
        idleUntil(() -> !view.isPlaying());
        // Progress events contain "/" and are filtered out; the final pause comes from pauseVideo,
        // and the later focus changes add neither a pause nor a resume.
        assertEquals(Arrays.asList("pause", "resume", "pause"), events.subList(events.indexOf("start") + 1, events.size())
                .stream().filter(e -> !e.contains("/")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void withoutInterceptOnlyAnUpFarFromItsDownIsConsumed() {
        view.setOnTouchListenerIntercept(false);
        // The threshold is 5 dp plus 2 px; at density 1, far is 7, so an up at 107 is consumed and
        // an up 2 px from its down is not.
        float far = 5 * app.getResources().getDisplayMetrics().density + 2;
        assertTrue(touch(100, 100 + far));
        assertFalse(touch(100, 102));
    }

    /**
     * Sends a down and then an up through the listener the view installed on itself, and returns
     * only whether the up was consumed.
     */
    private boolean touch(float downY, float upY) {
        shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, downY, 0));
        return shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, upY, 0));
    }
}
