package com.unity3d.ads.plugins.utils;

import android.util.Log;

/**
 * The plugin's log. Quiet unless showLog is on; the mediation debugger turns it on by reflection,
 * so the field stays static and not final.
 */
public class L {
    public static final String TAG = "AdsPlugin";
    public static boolean showLog = false;

    public static void i(String msg) {
        if (showLog) {
            Log.i(TAG, msg);
        }
    }
}
