/*
 * Converts pixels to density-independent pixels, rounding to the nearest: 101 px at density 2.0
 * gives 50.5 + 0.5 = 51.
 */
package com.bytedance.sdk.component.adexpress.utils;

import android.content.Context;

public class DensityUtils {

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
