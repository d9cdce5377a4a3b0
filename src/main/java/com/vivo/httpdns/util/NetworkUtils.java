/*
 * Keeps a process-wide snapshot of connectivity in three atomics: a numeric network type, a
 * network name and an operator name. handleNetworkChange refreshes all three from
 * ConnectivityManager and TelephonyManager, while the getters and is* checks only read the
 * snapshot and report whatever the last refresh stored. resolveNetworkType maps a NetworkInfo to
 * the codes declared here, buildNetworkName produces the label that CommonUtil prefixes to cache
 * keys, and networkTypeName turns a code back into text for logs.
 */
package com.vivo.httpdns.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.vivo.httpdns.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class NetworkUtils {
    /**
     * The codes are not ordered by speed: 5G is 6 while unknown is 5, so compare with equality
     * rather than ranges, except for the "above NETWORK_NO means connected" test.
     */
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_5G = 6;
    public static final int NETWORK_NO = -1;
    public static final int NETWORK_UNKNOWN = 5;
    private static final String TAG = "NetworkUtils";
    private static final int NETWORK_DISCONNECTED = -4;
    private static final int NETWORK_UNAVAILABLE = -5;
    /**
     * Starts as NETWORK_NO, so isConnected is false until a refresh or setUnknownNetworkType runs.
     */
    private static AtomicInteger networkType = new AtomicInteger(NETWORK_NO);
    private static AtomicReference<String> operatorName = new AtomicReference<>(null);
    /**
     * Null until the first refreshNetworkName; afterwards "" means no active or no connected
     * network.
     */
    private static AtomicReference<String> networkName = new AtomicReference<>(null);

    public static int getNetworkType() {
        return networkType.get();
    }

    /**
     * With no active network the name becomes ""; detailed switches to the SSID for wifi and extra
     * info plus subtype name for mobile.
     */
    public static void refreshNetworkName(Context context, boolean detailed) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            networkName.set("");
            return;
        }

        networkName.set(buildNetworkName(info, context, detailed));
    }

    /**
     * Returns -1 when no TelephonyManager is available, otherwise the platform phone type
     * constant.
     */
    public static int getPhoneType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? -1 : tm.getPhoneType();
    }

    public static void refreshNetworkType(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            networkType.set(NETWORK_NO);
        } else {
            networkType.set(resolveNetworkType(info));
        }
    }

    public static boolean isNetwork4G() {
        return (networkType.get() == NETWORK_4G);
    }

    public static boolean isNetwork5G() {
        return (networkType.get() == NETWORK_5G);
    }

    public static boolean isConnected() {
        // True for wifi, 2G to 5G and unknown; false for NETWORK_NO and for the disconnected (-4)
        // and unavailable (-5) codes resolveNetworkType can store.
        return (networkType.get() > NETWORK_NO);
    }

    /**
     * Every connected type other than wifi counts as mobile, including NETWORK_UNKNOWN, so a
     * forced unknown state reads as mobile.
     */
    public static boolean isMobileConnected() {
        return networkType.get() > NETWORK_NO
                && networkType.get() != NETWORK_WIFI;
    }

    private static boolean isWifiConnected() {
        return (networkType.get() == NETWORK_WIFI);
    }

    public static boolean isWifi() {
        return (networkType.get() == NETWORK_WIFI);
    }

    /**
     * Forces code 5, which isConnected and isMobileConnected both then report as true.
     */
    public static void setUnknownNetworkType() {
        networkType.set(NETWORK_UNKNOWN);
    }

    /**
     * Failures from either the service lookup or the query are logged and turned into null, which
     * both refresh methods treat as having no network.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Throwable e) {
            if (Logger.enabled) {
                Logger.error(TAG, "get net systemService exception", e);
            }
        }
        NetworkInfo info = null;
        try {
            if (cm != null) {
                info = cm.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.warn(TAG, "get getActiveNetworkInfo exception", e);
            }
        }
        return info;
    }

    public static int getCurrentNetworkType() {
        return networkType.get();
    }

    /**
     * Queries TelephonyManager on every call, whereas getCachedOperatorName returns the value
     * stored by the last handleNetworkChange.
     */
    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public static String getNetworkName() {
        return networkName.get();
    }

    public static String getCachedOperatorName() {
        return operatorName.get();
    }

    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + (i >> 24 & 0xFF);
    }

    /**
     * Not connected is checked before not available, so a link that is both yields -4. WiMAX
     * counts as wifi and IWLAN as 4G; an unlisted mobile subtype falls back to its subtype name,
     * where TD-SCDMA, WCDMA and CDMA2000 map to 3G, and anything else, like every non-mobile,
     * non-wifi type, maps to NETWORK_UNKNOWN.
     */
    public static int resolveNetworkType(final NetworkInfo networkInfo) {
        int result = NETWORK_NO;
        if (!networkInfo.isConnected()) {
            return NETWORK_DISCONNECTED;
        }
        if (!networkInfo.isAvailable()) {
            return NETWORK_UNAVAILABLE;
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                result = NETWORK_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM: {
                        result = NETWORK_2G;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP: {
                        result = NETWORK_3G;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case TelephonyManager.NETWORK_TYPE_LTE: {
                        result = NETWORK_4G;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_NR: {
                        result = NETWORK_5G;
                        break;
                    }
                    default: {
                        final String networkTypeName = networkInfo.getSubtypeName();
                        if (networkTypeName.equalsIgnoreCase("TD-SCDMA")
                                || networkTypeName.equalsIgnoreCase("WCDMA")
                                || networkTypeName.equalsIgnoreCase("CDMA2000")) {
                            result = NETWORK_3G;
                            break;
                        }
                        result = NETWORK_UNKNOWN;
                    }
                }
            } else {
                result = NETWORK_UNKNOWN;
            }

            return result;
        }
    }

    /**
     * Refreshes the type, then the name, with isDebug choosing the detailed form, then the cached
     * operator name.
     */
    public static void handleNetworkChange(Context context, boolean isDebug) {
        refreshNetworkType(context);
        refreshNetworkName(context, isDebug);
        operatorName.set(getOperatorName(context));
    }

    /**
     * Yields "" unless the network is CONNECTED, otherwise "wifi", "mobile" or "other"; with
     * isDebug, wifi becomes the SSID and mobile becomes extra info + "_" + subtype name. A missing
     * WifiManager or WifiInfo, or an exception, keeps "wifi", and the early returns skip the debug
     * log.
     */
    private static String buildNetworkName(NetworkInfo anInfo, Context context, boolean isDebug) {
        String newNetworkName;
        if (anInfo.getState() != NetworkInfo.State.CONNECTED) {
            newNetworkName = "";
        } else {
            if (anInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                newNetworkName = "wifi";
                if (isDebug) {
                    try {
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager == null) {
                            return newNetworkName;
                        }
                        WifiInfo wiFiInfo = wifiManager.getConnectionInfo();
                        if (wiFiInfo == null) {
                            return newNetworkName;
                        }
                        newNetworkName = wiFiInfo.getSSID();
                    } catch (Exception e) {
                        if (Logger.enabled) {
                            Logger.error(TAG, "getNetworkTypeName wifiManager has exception!" + e);
                        }
                    }
                }
            } else if (anInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                newNetworkName = "mobile";
                if (isDebug) {
                    newNetworkName = anInfo.getExtraInfo() + "_" + anInfo.getSubtypeName();
                }
            } else {
                newNetworkName = "other";
            }

            if (Logger.enabled) {
                Logger.debug(TAG, "network name: " + newNetworkName);
            }
        }

        return newNetworkName;
    }

    /**
     * Only the six public codes listed get their own names; 5, -4, -5 and any other value print as
     * "NETWORK_UNKNOWN".
     */
    public static String networkTypeName(int aType) {
        String typeName;
        switch (aType) {
            case NETWORK_NO:
                typeName = "NETWORK_NO";
                break;
            case NETWORK_2G:
                typeName = "NETWORK_2G";
                break;
            case NETWORK_3G:
                typeName = "NETWORK_3G";
                break;
            case NETWORK_4G:
                typeName = "NETWORK_4G";
                break;
            case NETWORK_5G:
                typeName = "NETWORK_5G";
                break;
            case NETWORK_WIFI:
                typeName = "NETWORK_WIFI";
                break;
            default:
                typeName = "NETWORK_UNKNOWN";
        }

        return typeName;
    }
}
