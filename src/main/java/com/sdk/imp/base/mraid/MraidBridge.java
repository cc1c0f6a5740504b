/*
 * Injects a small mraid object into a creative's HTML and connects it to a banner listener.
 * setContentHtml puts the script ahead of the HTML and clears mReady, and the client's first
 * onPageFinished after that runs fireReady in the page and calls onPageLoaded. Clicks come three
 * ways: link navigations caught by the client, mraid.open through the JavaScript interface, and
 * MraidWebView.mraidPerformClick. All three end in open, which calls onClickUrl. The constructor
 * must run before setContentHtml, since it installs the client, the interface and the web view's
 * back reference.
 */
package com.sdk.imp.base.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sdk.imp.base.HtmlBannerWebView;

/**
 * The plainest MRAID bridge: mraid.js is injected ahead of the creative, 'ready' is fired to the
 * creative once the page has loaded, and mraid.open(url) or a link reaches the listener as a click.
 */
public class MraidBridge {

    static final String JS_INTERFACE = "sdkMraidBridge";

    /**
     * The script returns at once if window.mraid already exists, so a second injection keeps the
     * creative's listeners. The state stays 'loading' until fireReady, which sets 'default' and
     * then fires ready, stateChange and viewableChange in that order.
     */
    static final String MRAID_JS = "(function(){if(window.mraid)return;var l={},s='loading',b=window." + JS_INTERFACE + ";"
            + "function fire(e,a){(l[e]||[]).slice().forEach(function(f){f.apply(null,a||[]);});}"
            + "window.mraid={getVersion:function(){return '2.0';},getState:function(){return s;},"
            + "isViewable:function(){return s!='loading';},getPlacementType:function(){return 'inline';},"
            + "addEventListener:function(e,f){(l[e]=l[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){var a=l[e]||[],i=a.indexOf(f);if(!f)l[e]=[];else if(i>=0)a.splice(i,1);},"
            + "open:function(u){if(b)b.open(String(u));},expand:function(u){if(u)window.mraid.open(u);},"
            + "close:function(){},useCustomClose:function(){},"
            + "fireReady:function(){s='default';fire('ready');fire('stateChange',[s]);fire('viewableChange',[true]);}};})();";

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final MraidWebView mWebView;
    private final HtmlBannerWebView.BannerWebViewListener mListener;
    private boolean mReady;

    public MraidBridge(MraidWebView webView, HtmlBannerWebView.BannerWebViewListener listener) {
        mWebView = webView;
        mListener = listener;
        webView.mBridge = this;
        // This must be added before the page loads, because the script reads window.sdkMraidBridge
        // once, when it first runs.
        webView.addJavascriptInterface(new JsInterface(), JS_INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once for one load, and mReady keeps the ready
                // event and onPageLoaded to one per setContentHtml.
                if (!mReady) {
                    mReady = true;
                    mWebView.evaluateJavascript("window.mraid.fireReady();", null);
                    mListener.onPageLoaded();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                open(url);
                // Returning true stops the web view from navigating, so the banner keeps showing
                // the creative.
                return true;
            }
        });
    }

    public void setContentHtml(String html) {
        mReady = false;
        // The script goes first so that mraid exists before any of the creative's own scripts run.
        mWebView.loadDataWithBaseURL(null, "<script>" + MRAID_JS + "</script>" + html, "text/html", "UTF-8", null);
    }

    void open(String url) {
        mListener.onClickUrl(url);
    }

    private class JsInterface {
        /**
         * Posts to mUiHandler so that the listener is called on the main thread.
         */
        @JavascriptInterface
        public void open(final String url) {
            // Called on the JavaBridge thread.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    MraidBridge.this.open(url);
                }
            });
        }
    }

    public static class MraidWebView extends WebView {
        MraidBridge mBridge;

        @SuppressLint("SetJavaScriptEnabled")
        public MraidWebView(Context context) {
            super(context);
            getSettings().setJavaScriptEnabled(true);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
            setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Opens url as if the creative had called mraid.open(url).
         */
        public void mraidPerformClick(String url) {
            // mBridge stays null until a MraidBridge has been built on this view, and a click
            // before that is dropped.
            if (mBridge != null) {
                mBridge.open(url);
            }
        }
    }
}
