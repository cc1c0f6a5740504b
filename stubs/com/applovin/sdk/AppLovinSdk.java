// Stand-in for the AppLovin MAX SDK (an ad service, not served and not rebuilt): only what the plugin calls.
// The mediation debugger screen of the SDK is not drawn: opening it is written to logcat (tag AppLovinSdk).
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "showMediationDebugger");
    }
}
