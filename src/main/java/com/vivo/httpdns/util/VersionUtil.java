/*
 * Reads package name, version code, version name and manifest meta-data from PackageManager and
 * caches them in static fields for the life of the process, and offers helpers that turn a package
 * name into short tags. Version code and name also cache their failure values ("-1" and
 * NONE_VERSION_NAME), so a failed first lookup is not retried. Package name and meta-data are
 * looked up again while they are still empty or null.
 */
package com.vivo.httpdns.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.vivo.httpdns.log.Logger;

/**
 * get the  version code/name and  package name from the Context
 */
public class VersionUtil {
    /**
     * Returned by getVersionName when there is no context or no non-empty versionName, and cached
     * in the latter case.
     */
    static final String NONE_VERSION_NAME = "none_version_name";
    private static final String TAG = "VersionUtil";
    private static String cachedPackageName;
    private static String cachedVersionCode;
    private static String cachedVersionName;
    private static Bundle cachedMetaData;

    public static String getPackageName(Context context) {
        if (TextUtils.isEmpty(cachedPackageName)) {
            cachedPackageName = context.getPackageName();
        }

        return cachedPackageName;
    }

    /**
     * GET_META_DATA makes the returned ApplicationInfo carry the manifest meta-data bundle; null
     * when there is no PackageManager or the package is not found.
     */
    @Nullable
    public static ApplicationInfo getApplicationInfo(Context context) {
        String packageName = context.getPackageName();
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (Logger.enabled) {
                Logger.error(TAG, "getApplicationInfo", e);
            }
        }
        return null;
    }

    @Nullable
    public static Bundle getMetaData(Context context) {
        if (context != null) {
            if (cachedMetaData == null) {
                final ApplicationInfo applicationInfo = getApplicationInfo(context);
                cachedMetaData = (applicationInfo == null ? null : applicationInfo.metaData);
            }
            return cachedMetaData;
        } else {
            return null;
        }
    }

    @Nullable
    private static PackageInfo getPackageInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                return packageManager.getPackageInfo(context.getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (Logger.enabled) {
                Logger.error(TAG, "getPackageInfo", e);
            }
        }

        return null;
    }

    /**
     * A null context returns "-1" without touching the cache.
     */
    public static String getVersionCode(Context context) {
        if (context == null) {
            return "-1";
        }

        // cache the version code
        if (cachedVersionCode == null) {
            PackageInfo packageInfo = getPackageInfo(context);
            cachedVersionCode = String.valueOf(packageInfo != null ? packageInfo.versionCode : -1);
        }

        return cachedVersionCode;
    }

    public static String getVersionName(Context context) {
        if (context == null) {
            return NONE_VERSION_NAME;
        }

        if (cachedVersionName == null) {
            PackageInfo packageInfo = getPackageInfo(context);
            if (packageInfo == null || TextUtils.isEmpty(packageInfo.versionName)) {
                cachedVersionName = NONE_VERSION_NAME;
            } else {
                cachedVersionName = packageInfo.versionName;
            }
        }

        return cachedVersionName;
    }

    /**
     * Names with up to three dot-separated parts keep the last part; longer names keep the parts
     * from index 2 (four or five parts) or the last three (six or more), joined with "-":
     * "a.b.c.d" gives "c-d" and "a.b.c.d.e.f" gives "d-e-f". A name made only of dots splits to
     * nothing and is returned unchanged.
     */
    private static String abbreviatePackage(final String packageName) {
        String packagePrefix = packageName;
        if (TextUtils.isEmpty(packageName)) {
            packagePrefix = "";
        } else {
            final String[] components = packageName.split("\\.");
            final int len = components.length;
            if (len > 0) {
                if (len <= 3) {
                    packagePrefix = components[len - 1];
                } else {
                    packagePrefix = "";
                    final int index = (len >= 6) ? len - 3 : 2;
                    for (int i = index; i < len; i++) {
                        packagePrefix += components[i];
                        if (i != len - 1) {
                            packagePrefix += "-";
                        }
                    }
                }
            }
        }
        return packagePrefix;
    }

    /**
     * Null or empty falls back to the context's own package.
     */
    public static String getPackageNameOrDefault(final Context context, final String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return context.getPackageName();
        } else {
            return packageName;
        }
    }

    /**
     * The own package or an empty name gives ""; with a null context no comparison is possible, so
     * even the own package is abbreviated.
     */
    public static String shortenIfForeign(final Context context, final String packageName) {
        if (context == null) {
            return abbreviatePackage(packageName);
        }
        if (TextUtils.isEmpty(packageName) || context.getPackageName().equals(packageName)) {
            return "";
        }
        return abbreviatePackage(packageName);
    }

    /**
     * Keeps the full foreign name with dots turned into dashes, so "com.x.y" becomes "com-x-y";
     * own or empty names give "". context is read only when packageName is non-empty.
     */
    public static String formatForeignPackage(final Context context, final String packageName) {
        String rawPackage = "";
        if (!TextUtils.isEmpty(packageName) && !packageName.equals(context.getPackageName())) {
            rawPackage = packageName;
        }
        return rawPackage.replaceAll("\\.", "-");
    }
}
