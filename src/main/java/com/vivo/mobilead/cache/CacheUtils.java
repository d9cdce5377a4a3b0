/*
 * Names cached ad files by a hash of their URL, so the same URL always maps to the same file name,
 * and checks both the temp copy and the final copy by their length.
 */
package com.vivo.mobilead.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.vivo.mobilead.util.HashUtils;

import java.io.File;

/**
 * File helpers for DownloadCache: temp files live in <cacheDir>/tempAdDownload, cached files in
 * the same folder as DownloadCache's cache path.
 */
public class CacheUtils {

    /**
     * The temp folder of the last checkDownloadFile, so deleteDownloadFile reaches the same file
     * without a context.
     */
    private static volatile File tempDir;

    public static String getFileName(String url) {
        return HashUtils.hash(url);
    }

    public static boolean checkDownloadFile(Context context, String url, long length) {
        tempDir = new File(context.getCacheDir(), "tempAdDownload");
        File file = new File(tempDir, getFileName(url));
        // The temp copy counts only at its exact expected length, so a partial download fails the
        // check.
        return file.isFile() && file.length() == length;
    }

    public static boolean deleteDownloadFile(String url) {
        // Returns false until checkDownloadFile has set tempDir at least once.
        return tempDir != null && new File(tempDir, getFileName(url)).delete();
    }

    public static String getFilePath(Context context, String name) {
        // Before API 24 (Android N) the external-storage folder is tried; an exception there falls
        // back to the app's cache dir, as on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                return Environment.getExternalStorageDirectory().getPath() + "/VivoAd/adDownload/" + name;
            } catch (Exception ignored) {
            }
        }
        return context.getCacheDir() + "/adDownload/" + name;
    }

    /**
     * The cached file exists and its length is off by at most 9 bytes, as DownloadCache's
     * isWithinTolerance allows.
     */
    public static boolean isFileCached(Context context, String url, long size) {
        File file = new File(getFilePath(context, getFileName(url)));
        // With a size of 1000, lengths 991 to 1009 pass and 1010 does not.
        return file.isFile() && Math.abs(file.length() - size) < 10;
    }
}
