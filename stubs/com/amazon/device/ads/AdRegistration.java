// Stand-in for Amazon APS (an ad service, not served and not rebuilt): only what the plugin calls.
// APS is not initialised unless a run initialises it with getInstance.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration();
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
