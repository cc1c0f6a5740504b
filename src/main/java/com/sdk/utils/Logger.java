package com.sdk.utils;

import android.util.Log;

/**
 * The SDK's log: debug and info lines only when AdSdk.enableLog() turned isDebug on; errors always.
 */
public class Logger {
    private static final String TAG = "AdSdk";

    public static boolean isDebug = false;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
