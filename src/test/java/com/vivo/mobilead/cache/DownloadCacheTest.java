/*
 * Robolectric tests for DownloadCache, which moves downloaded files from tempAdDownload into
 * adDownload and records each entry in a journal. The private constructor is called by reflection
 * so that each new instance acts like the cache after a restart, and calling init on it replays
 * the journal. Some tests download through the cache, while others write journal lines by hand to
 * control timestamps and statuses. The checks cover validation, size tolerance, eviction, expiry
 * and journal compaction.
 */
package com.vivo.mobilead.cache;

import android.content.Context;
import android.os.Build;

import com.vivo.mobilead.util.HashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * One day in milliseconds, used to backdate journal entries.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context app = RuntimeEnvironment.getApplication();

    /** A new cache, as after a restart; init replays the journal. */
    private static DownloadCache fresh() throws Exception {
        // The constructor is private, so reflection is the only way to get a fresh instance with
        // an empty in-memory state.
        Constructor<DownloadCache> constructor = DownloadCache.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private DownloadCache started() throws Exception {
        DownloadCache cache = fresh();
        cache.init(app);
        return cache;
    }

    private File temp(String url) {
        // Temp and cached copies share the file name CacheUtils derives from the URL and differ
        // only in their directory.
        return new File(app.getCacheDir(), "tempAdDownload/" + CacheUtils.getFileName(url));
    }

    private File cached(String url) {
        return new File(app.getCacheDir(), "adDownload/" + CacheUtils.getFileName(url));
    }

    private File journal() {
        return new File(app.getCacheDir(), "adDownload/journal.log");
    }

    private static void write(File file, int length) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[length]);
    }

    private void download(DownloadCache cache, String url, int length) throws Exception {
        write(temp(url), length);
        // validateDownload checks the temp file against the expected length before cacheDownload
        // moves it into the cache.
        assertTrue(cache.validateDownload(app, url, length));
        assertTrue(cache.cacheDownload(app, url, length));
    }

    private static String line(String status, String url, long time) {
        // Journal line: status, file name, URL hash, size 100 and timestamp, separated by two
        // spaces and ending in a newline.
        return status + "  " + CacheUtils.getFileName(url) + "  " + HashUtils.hash(url) + "  100  " + time + "\n";
    }

    @Test
    public void downloadIsValidatedCachedAndFoundAfterReplay() throws Exception {
        DownloadCache cache = started();
        download(cache, "https://ads/a.mp4", 1000);
        assertTrue(cache.isCached(app, "https://ads/a.mp4", 1000));
        // Caching moves the temp file, and a new instance finds the entry through the journal
        // alone.
        assertFalse(temp("https://ads/a.mp4").exists());
        assertTrue(started().isCached(app, "https://ads/a.mp4", 1000));

        write(temp("https://ads/b.mp4"), 999);
        // A 999-byte file against an expected 1000 fails validation and the temp file is deleted.
        assertFalse(cache.validateDownload(app, "https://ads/b.mp4", 1000));
        assertFalse(temp("https://ads/b.mp4").exists());
    }

    @Test
    public void belowAndroidNTheJournalIsStillKept() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M to cover the code path for releases below N, and the finally
        // block restores it so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            download(started(), "https://ads/a.mp4", 1000);
            assertTrue(journal().exists());
            assertTrue(started().isCached(app, "https://ads/a.mp4", 1000));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void sizesOffByLessThanTenMatch() throws Exception {
        DownloadCache cache = started();
        String url = "https://ads/a.mp4";
        download(cache, url, 1000);
        // Sizes match when they differ by less than 10: 1009 against the stored 1000 matches and
        // 1010 does not.
        assertTrue(cache.isCached(app, url, 1009));
        assertFalse(cache.isCached(app, url, 1010));

        // Caching a 1009-byte file over the stored 1000 keeps the existing file, since the sizes
        // match within tolerance; at 1019 they differ by 19, so the new file replaces it.
        write(temp(url), 1009);
        assertTrue(cache.cacheDownload(app, url, 1009));
        assertEquals(1000, cached(url).length());
        write(temp(url), 1019);
        assertTrue(cache.cacheDownload(app, url, 1019));
        assertEquals(1019, cached(url).length());
    }

    @Test
    public void evictionCountsTheCacheFromZeroOnEachPass() throws Exception {
        DownloadCache cache = started();
        // After d is added the four files total 3,788,800 bytes and a is evicted; after e is
        // added, the four remaining files total 1,843,200 bytes and all of them stay.
        download(cache, "a", 2048000);
        download(cache, "b", 819200);
        download(cache, "c", 819200);
        download(cache, "d", 102400);
        assertFalse(cached("a").exists());
        download(cache, "e", 102400);
        for (String url : new String[]{"b", "c", "d", "e"}) {
            assertTrue(url, cached(url).exists());
        }
    }

    @Test
    public void expiryFollowsSetExpireDays() throws Exception {
        String url = "https://ads/old.mp4";
        write(cached(url), 100);
        // The entry is dated two days back, so a three-day expiry keeps it, while a one-day expiry
        // drops it and deletes its file.
        Files.write(journal().toPath(), line("A", url, System.currentTimeMillis() - 2 * DAY).getBytes());
        DownloadCache cache = fresh();
        cache.setExpireDays(3);
        cache.init(app);
        assertTrue(cache.isCached(app, url, 100));
        cache = fresh();
        cache.setExpireDays(1);
        cache.init(app);
        assertFalse(cache.isCached(app, url, 100));
        assertFalse(cached(url).exists());
    }

    @Test
    public void replayDropsRemovedEntriesAndCompactsLongJournals() throws Exception {
        long now = System.currentTimeMillis();
        // The journal gets 500 lines for a followed by an add-then-R for b and an add-then-D for
        // c; only a survives replay, and the journal is rewritten as a single A line.
        StringBuilder lines = new StringBuilder(String.join("", Collections.nCopies(250, line("A", "a", now) + line("U", "a", now))));
        lines.append(line("A", "b", now)).append(line("R", "b", now)).append(line("A", "c", now)).append(line("D", "c", now));
        for (String url : new String[]{"a", "b", "c"}) {
            write(cached(url), 100);
        }
        Files.write(journal().toPath(), lines.toString().getBytes());
        DownloadCache cache = started();
        assertTrue(cache.isCached(app, "a", 100));
        assertFalse(cache.isCached(app, "b", 100));
        assertFalse(cache.isCached(app, "c", 100));
        // trim removes the trailing newline, since readAllLines returns lines without their
        // terminators.
        assertEquals(Collections.singletonList(line("A", "a", now).trim()), Files.readAllLines(journal().toPath()));
    }
}
