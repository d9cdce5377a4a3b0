/*
 * Static log facade over android.util.Log whose two flags are public and volatile, so callers on
 * any thread see them.
 */
package com.vivo.httpdns.log;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log. DEBUG turns on the debug-only logs of the resolve paths; enabled turns on the
 * helpers' logs. Both are off until init is called with true.
 */
public class Logger {

    public static volatile boolean DEBUG = false;

    public static volatile boolean enabled = false;

    public static void init(Context context, boolean debug) {
        // Only turns the flags on, so a later init with false leaves them as they are.
        if (debug) {
            DEBUG = true;
            enabled = true;
        }
    }

    public static void debug(String tag, String msg) {
        // Writes whatever the flags say; checking DEBUG or enabled is left to the caller.
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
