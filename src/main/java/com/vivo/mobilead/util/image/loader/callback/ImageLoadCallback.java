/*
 * Receives the outcome of an image load: the URL with its decoded bitmap, or an error.
 */
package com.vivo.mobilead.util.image.loader.callback;

import android.graphics.Bitmap;

import com.vivo.mobilead.model.VivoAdError;

public interface ImageLoadCallback {

    void onSuccess(String url, Bitmap bitmap);

    void onFail(VivoAdError error);
}
