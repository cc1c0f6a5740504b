package com.sdk.imp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sdk.imp.base.HtmlBannerWebView;
import com.sdk.imp.base.mraid.MraidBridge;
import com.sdk.utils.Commons;
import com.sdk.utils.Logger;

/**
 * Renders a banner's HTML in an HtmlBannerWebView, or for an MRAID ad in an MraidWebView inside a
 * FrameLayout, and tells the listener when it has loaded, failed or been clicked. Runs on the UI
 * thread.
 */
public class CustomEventBannerAdapter {

    /**
     * The code given when no web view can be made to render the ad.
     */
    private static final int ERROR_NO_VIEW = 125;

    private final Context mContext;
    private final Listener mListener;
    private final String mHtml;
    private final boolean mIsMraid;
    private final String mPosId;

    public CustomEventBannerAdapter(Context context, Listener listener, String html, boolean isMraid, String posId) {
        mContext = context;
        mListener = listener;
        mHtml = html;
        mIsMraid = isMraid;
        mPosId = posId;
    }

    public void loadAd() {
        Logger.d("UsBannerView", "banner adapter load " + mPosId + " mraid:" + mIsMraid);
        try {
            if (mIsMraid) {
                final FrameLayout container = new FrameLayout(mContext);
                MraidBridge.MraidWebView webView = new MraidBridge.MraidWebView(mContext);
                container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                new MraidBridge(webView, new WebViewListener(container)).setContentHtml(mHtml);
            } else {
                HtmlBannerWebView webView = new HtmlBannerWebView(mContext);
                webView.loadHtml(mHtml, new WebViewListener(webView));
            }
        } catch (Throwable e) {
            // A device without a working WebView cannot render the ad.
            Logger.e("UsBannerView", "banner adapter load error:" + e);
            mListener.onBannerFailed(ERROR_NO_VIEW);
        }
    }

    private class WebViewListener implements HtmlBannerWebView.BannerWebViewListener {
        private final View mView;

        WebViewListener(View view) {
            mView = view;
        }

        @Override
        public void onPageLoaded() {
            mListener.onBannerLoaded(mView);
        }

        /**
         * A link naming the app to open (a pkg query parameter) is handed to handleClick; any other
         * link is opened with a VIEW intent (browser, store).
         */
        @Override
        public void onClickUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            mListener.onBannerClicked();
            Uri uri = Uri.parse(url);
            if (uri.isHierarchical() && !TextUtils.isEmpty(uri.getQueryParameter("pkg"))) {
                mListener.handleClick(uri);
            } else {
                Commons.startActivity(mContext, new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    }

    public interface Listener {
        void onBannerLoaded(View view);

        void onBannerFailed(int errorCode);

        void onBannerClicked();

        void handleClick(Uri uri);
    }
}
