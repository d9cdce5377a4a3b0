/*
 * Reads device identity strings from system properties through SystemPropertiesUtil, falling back
 * from one property key to the next and then to Build fields or fixed placeholders, so most
 * getters end with a placeholder rather than an empty string. The keys live in the nested
 * PropertyKeys holder, and each getter is independent and keeps no state.
 */
package com.vivo.httpdns.util;

import android.os.Build;
import android.text.TextUtils;

public class DeviceInfo {
    /**
     * Fallback passed to both region lookups, letting callers tell an unset region from a real
     * one.
     */
    private static final String UNSET_VALUE = "#**#";

    /**
     * Android O and later read the country region key; older releases read the customize key
     * instead.
     */
    public static String getCountryRegion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? SystemPropertiesUtil
                .get("ro.product.country.region", UNSET_VALUE) : SystemPropertiesUtil
                .get("ro.product.customize.bbk", UNSET_VALUE);
    }

    /**
     * Tries the bbk model key, then the product model key with Build.MODEL as its fallback, then
     * "unknown"; spaces are stripped, so "X 21" becomes "X21".
     */
    public static String getModel() {
        String model = SystemPropertiesUtil.get(PropertyKeys.BBK_MODEL_PROPERTY, "");
        if ("".equals(model)) {
            model = SystemPropertiesUtil.get(PropertyKeys.PRODUCT_MODEL_PROPERTY, Build.MODEL);
        }

        if ("".equals(model)) {
            model = "unknown";
        }

        return model.replace(" ", "");
    }

    /**
     * Prefers the internet name, then the market name, then Build.MODEL; a found property value
     * gets the lowercase brand word and a space prepended unless it already contains that word
     * ignoring case. Only an empty Build.MODEL leads to the uppercase UNKNOWN_VALUE, unlike the
     * lowercase "unknown" used elsewhere.
     */
    public static String getProductName() {
        String internetName = SystemPropertiesUtil.get(PropertyKeys.INTERNET_NAME_PROPERTY, "unknown");
        if (TextUtils.isEmpty(internetName) || "unknown".equals(internetName)) {
            String marketName = SystemPropertiesUtil.get(PropertyKeys.MARKET_NAME_PROPERTY, "unknown");
            if ("unknown".equals(marketName)
                    || TextUtils.isEmpty(marketName)) {
                marketName = Build.MODEL;
            } else if (!marketName.toLowerCase().contains("vivo")) {
                marketName = "vivo " + marketName;
            }
            if (TextUtils.isEmpty(marketName)) {
                marketName = PropertyKeys.UNKNOWN_VALUE;
            }
            return marketName;
        } else {
            if (!internetName.toLowerCase().contains("vivo")) {
                internetName = "vivo " + internetName;
            }
            return internetName;
        }
    }

    /**
     * Checks the build version key, then the product version key, then the bbk key, returning
     * "unknown" if all are empty; this order differs from the declaration order in PropertyKeys.
     */
    public static String getVersion() {
        String versionName = SystemPropertiesUtil.get(PropertyKeys.VERSION_PROPERTY, "");
        if ("".equals(versionName)) {
            versionName = SystemPropertiesUtil.get(PropertyKeys.PRODUCT_VERSION_PROPERTY, "");
        }

        if ("".equals(versionName)) {
            versionName = SystemPropertiesUtil.get(PropertyKeys.BBK_VERSION_PROPERTY, "");
        }

        if ("".equals(versionName)) {
            versionName = "unknown";
        }

        return versionName;
    }

    static class PropertyKeys {
        private static final String VERSION_PROPERTY
                = "persist.vivo.build.version";
        private static final String BBK_VERSION_PROPERTY
                = "ro.build.version.bbk";
        private static final String PRODUCT_VERSION_PROPERTY
                = "ro.vivo.product.version";
        private static final String BBK_MODEL_PROPERTY
                = "ro.product.model.bbk";
        private static final String PRODUCT_MODEL_PROPERTY
                = "ro.vivo.product.model";
        private static final String INTERNET_NAME_PROPERTY
                = "ro.vivo.internet.name";
        private static final String MARKET_NAME_PROPERTY
                = "ro.vivo.market.name";
        private static final String UNKNOWN_VALUE
                = "UNKNOWN";
    }
}
