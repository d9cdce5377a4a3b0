/*
 * A Robolectric test that runs as a host app would, in four steps: name lookups through
 * HttpDnsService, registering a hand-written download in DownloadCache, playing a 2-second
 * RewardVideoView ad, and feeding a swipe to SlideTouchListener. Each step only prints what comes
 * back; nothing is asserted, so the run fails only if a call throws.
 */
package example;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.bytedance.sdk.component.adexpress.ContextHolder;
import com.bytedance.sdk.component.adexpress.dynamic.interact.touch.SlideTouchListener;
import com.vivo.ad.model.AdItemData;
import com.vivo.ad.model.ImageInfo;
import com.vivo.ad.model.VideoInfo;
import com.vivo.httpdns.ConfigOptions;
import com.vivo.httpdns.DnsResult;
import com.vivo.httpdns.core.HttpDnsService;
import com.vivo.mobilead.cache.DownloadCache;
import com.vivo.mobilead.video.MediaCallback;
import com.vivo.mobilead.video.RewardVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host app: uses each part of the library once and prints what comes back. Needs the
 * stub HTTP DNS server on 127.0.0.1:8053 (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        HttpDnsService dns = HttpDnsService.getInstance();
        // init runs before any lookup, with the local server as the only server URL.
        dns.init(app, new ConfigOptions.Builder().setServerUrl("http://127.0.0.1:8053").build());
        DnsResult api = dns.getDnsResult("", "api.example.com");
        // getDnsResult is asked again every 100 ms, up to 50 times, until its code is 0; the last
        // result is printed whether or not it succeeded.
        for (int i = 0; i < 50 && api.getCode() != 0; i++) {
            Thread.sleep(100);
            api = dns.getDnsResult("", "api.example.com");
        }
        System.out.println("api.example.com -> " + Arrays.toString(api.getIps()) + " (" + api.getMsg() + ")");
        System.out.println("localhost -> " + Arrays.toString(dns.getHostIps("", "localhost")));

        String url = "https://ads.example.com/video.mp4";
        DownloadCache cache = DownloadCache.getInstance();
        cache.init(app);
        // Writes 2048 zero bytes at a path under tempAdDownload named from the same url by
        // CacheUtils.getFileName, matching the url and size passed to the calls below.
        File temp = new File(app.getCacheDir(), "tempAdDownload/" + com.vivo.mobilead.cache.CacheUtils.getFileName(url));
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), new byte[2048]);
        // Because of &&, cacheDownload runs only if validateDownload returned true.
        boolean cached = cache.validateDownload(app, url, 2048) && cache.cacheDownload(app, url, 2048);
        System.out.println("cached " + url + ": " + cached + ", isCached: " + cache.isCached(app, url, 2048));

        File png = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RewardVideoView video = new RewardVideoView(app);
        // A one-element array lets the anonymous callback set the flag; both completion and error
        // end the wait below.
        final boolean[] done = {false};
        video.setMediaCallback(new MediaCallback() {
            public void onPrepared() { System.out.println("video prepared"); }
            public void onVideoStart() { System.out.println("video started"); }
            public void onProgress(int position, int duration) { System.out.println("video at " + position + " of " + duration); }
            public void onVideoPause() { }
            public void onVideoResume() { }
            public void onVideoCompletion() { System.out.println("video completed"); done[0] = true; }
            public void onError(int what, int extra, String msg) { System.out.println("video error " + msg); done[0] = true; }
        });
        video.loadAd(new AdItemData(new ImageInfo(Collections.singletonList(png.toURI().toString())), new VideoInfo(2, 2)));
        // Up to 200 rounds of looper idle plus 25 ms, about 5 seconds, which is enough for the
        // 2-second ad; the view is never reset afterwards.
        for (int i = 0; i < 200 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        ContextHolder.setContext(app);
        // ContextHolder is given the app context before the listener is built.
        SlideTouchListener slide = new SlideTouchListener(() -> System.out.println("slide up"), 20);
        View view = new View(app);
        long now = SystemClock.uptimeMillis();
        // Each step is {action, y}, with x fixed at 100 and one shared timestamp: a down at 400, a
        // move to 200 and an up at 200 make a 200-pixel upward drag, and "slide up" prints only if
        // the listener counts it as a slide.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            slide.onTouch(view, MotionEvent.obtain(now, now, (int) step[0], 100, step[1], 0));
        }
    }
}
