/*
 * Reads a bitmap from a URL on a shared background pool and reports the result on the main thread.
 * Callers take the single instance from getInstance and call load. Each load is an independent
 * task, so callbacks for several loads may arrive in any order. The callback gets either the
 * bitmap with its URL or a VivoAdError.
 */
package com.vivo.mobilead.util.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.model.VivoAdError;
import com.vivo.mobilead.util.image.loader.callback.ImageLoadCallback;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads and decodes an image (http or file URL) off the main thread and answers on the main
 * thread.
 */
public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * The cached pool starts a thread for each concurrent load and reuses idle ones; daemon
     * threads do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ad-image-loader");
        thread.setDaemon(true);
        return thread;
    });

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void load(final String url, final ImageLoadCallback callback) {
        executor.execute(() -> {
            Bitmap bitmap = null;
            // This default covers a stream that opens but decodes to null; the catch below
            // replaces it when reading fails.
            String error = "image could not be decoded: " + url;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                error = "image could not be read: " + e;
            }
            final Bitmap result = bitmap;
            final String message = error;
            // Posting through a Handler on the main looper makes both callbacks run on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    callback.onSuccess(url, result);
                } else {
                    // Decode failures and read failures both report code 40214, with the message
                    // chosen above.
                    callback.onFail(new VivoAdError(40214, message));
                }
            });
        });
    }
}
