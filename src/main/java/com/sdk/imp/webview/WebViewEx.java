package com.sdk.imp.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The landing page's WebView (layout activity_app_web).
 */
public class WebViewEx extends WebView {

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Restarts the JavaScript timers (paused by another WebView's onPause) and forgets SSL choices. */
    public void resumeTimersAndClearSsl() {
        resumeTimers();
        clearSslPreferences();
    }
}
