/*
 * Shares one app Context through a static volatile field, so a value set on one thread is seen on
 * the others; getContext returns null until setContext has run.
 */
package com.bytedance.sdk.component.adexpress;

import android.content.Context;

/**
 * The app's context, set once by the app.
 */
public class ContextHolder {

    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }
}
