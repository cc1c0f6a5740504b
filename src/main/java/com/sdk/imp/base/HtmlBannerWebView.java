package com.sdk.imp.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view of an HTML banner: it renders the ad's HTML, tells once that the page has loaded and
 * hands every link the page opens to its listener as a click instead of following it.
 */
public class HtmlBannerWebView extends WebView {

    private BannerWebViewListener mListener;
    private boolean mPageLoaded;

    @SuppressLint("SetJavaScriptEnabled")
    public HtmlBannerWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new BannerWebViewClient());
    }

    public void loadHtml(String html, BannerWebViewListener listener) {
        mListener = listener;
        mPageLoaded = false;
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private class BannerWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!mPageLoaded && mListener != null) {
                mPageLoaded = true;
                mListener.onPageLoaded();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mListener != null) {
                mListener.onClickUrl(url);
            }
            return true;
        }
    }

    public interface BannerWebViewListener {
        void onPageLoaded();

        void onClickUrl(String url);
    }
}
