/*
 * Converts dips to whole pixels and reads the screen size and interactive state from the context's
 * display metrics and PowerManager.
 */
package com.sdk.utils;

import android.content.Context;
import android.os.PowerManager;
import android.util.TypedValue;

/**
 * Screen sizes and state.
 */
public class DeviceUtils {

    public static int dipsToIntPixels(float dips, Context context) {
        // Adding 0.5 before the cast rounds half up for non-negative sizes: 7 dips at density 1.5
        // is 10.5, which becomes 11.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is read as screen on.
        return pm == null || pm.isInteractive();
    }
}
