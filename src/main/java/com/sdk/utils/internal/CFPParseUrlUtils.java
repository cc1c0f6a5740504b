/*
 * Resolves an ad URL to a Google Play address and reports a result code, a hop count and the list
 * of redirect URLs through a listener. parse() issues a GET through Networking, and both the
 * response callback and the error callback feed handleResponse. handleResponse posts the rest of
 * the work to the UI thread. There, a final redirect that is a Play URL gives code 0. A 200 HTML
 * body is handed to ParseWebViewUrlUtils. A 200 body that is not HTML gives 6, a failure starting
 * that parser gives 1, and any other status gives status plus 9000. The runnable reads
 * mNetRequest, which is set from the return value of Networking.get, and reports code 7 with the
 * origin URL if that field is null.
 */
package com.sdk.utils.internal;

import com.sdk.api.AdSdk;
import com.sdk.api.InternalAdError;
import com.sdk.imp.webview.ParseWebViewUrlUtils;
import com.sdk.imp.webview.UrlParseResult;
import com.sdk.utils.Commons;
import com.sdk.utils.Logger;
import com.sdk.utils.Networking;
import com.sdk.utils.ThreadHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;

public class CFPParseUrlUtils {

    /**
     * The requested URL. It is also the URL reported with code 7.
     */
    private String mOriginUrl;
    private UrlParseListener mListener;
    /**
     * Handle for the GET. The posted runnable reads its redirect history, its final redirected URL
     * and its hop count from here.
     */
    private Networking.Request mNetRequest;


    /**
     * times is the request's hop count, plus one when the result comes from the WebView parser.
     * reDirectUrls is null for codes 8 and 7.
     */
    public interface UrlParseListener {
        void onGetGooglePlayUrl(UrlParseResult googlePlayUrl, int times, List<String> reDirectUrls);
    }

    public CFPParseUrlUtils(String originUrl, UrlParseListener listener) {
        mOriginUrl = originUrl;
        mListener = listener;
    }

    public void parse() {
        if (mOriginUrl == null) {
            // With no URL, code 8 is reported at once on the caller's thread and no request is
            // made.
            onAsyncGetGooglePlayUrlFinished(new UrlParseResult(8, null), 0, null);
            return;
        }

        mNetRequest = Networking.get(mOriginUrl, new Networking.HttpListener() {

            @Override
            public void onResponse(int statusCode, HashMap<String, String> headers,
                                   InputStream body, String charset, int length) {
                String ret = null;
                if (statusCode == 200) {
                    // The body is read only on 200, so on any other status ret stays null and only
                    // code 0 or status plus 9000 can follow.
                    ret = Networking.readString(body, charset);
                }
                handleResponse(statusCode, ret);
            }

            @Override
            public void onError(int statusCode, InternalAdError adError) {
                handleResponse(statusCode, null);
            }

            private void handleResponse(final int statusCode, final String retString) {

                // Both callbacks post here, so listener calls and the WebView parser below run on
                // the UI thread.
                ThreadHelper.postOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (mNetRequest != null) {
                            // The history is copied into a fresh list, so this branch reports an
                            // empty list, never null, when there were no redirects.
                            List<String> urls = new ArrayList<>();
                            if (mNetRequest.getReDirectedUrls() != null && !mNetRequest.getReDirectedUrls().isEmpty()) {
                                urls.addAll(mNetRequest.getReDirectedUrls());
                            }

                            String redirectUrl = mNetRequest.getRedirectedUrl();
                            // A Play URL as the final redirect wins whatever statusCode is, so a
                            // redirect chain ending at Play reports 0 with that URL.
                            if (Commons.isGooglePlayUrl(redirectUrl)) {
                                Logger.i("ParseUrlUtils", "Networking redirect url = " + redirectUrl);

                                onAsyncGetGooglePlayUrlFinished(new UrlParseResult(
                                                0, redirectUrl),
                                        mNetRequest.getTimes(), urls);

                            } else {
                                if (statusCode == 200) {
                                    // an HTML page is parsed in a WebView to find the Google Play url
                                    if ((retString == null) || (!retString.toLowerCase(Locale.ROOT).contains("<html"))) {
                                        onAsyncGetGooglePlayUrlFinished(new UrlParseResult(
                                                        6, redirectUrl),
                                                mNetRequest.getTimes(), urls);
                                    } else {

                                        try {

                                            ParseWebViewUrlUtils webViewUtils = new ParseWebViewUrlUtils(AdSdk.getContext());
                                            webViewUtils.setRegisterListener(new ParseWebViewUrlUtils.onParsedUrlFinished() {

                                                @Override
                                                public void GetGooglePlayUrlFinished(UrlParseResult googlePlayUrl) {
                                                    // The WebView parsing step adds one to the request's
                                                    // hop count.
                                                    onAsyncGetGooglePlayUrlFinished(googlePlayUrl, mNetRequest.getTimes() + 1, urls);
                                                }
                                            });
                                            // Only the HTML is supplied; the other three arguments
                                            // are passed as empty strings.
                                            webViewUtils.parse(retString, "", "", "");

                                        } catch (Exception e) {
                                            // Any exception while building or starting the WebView
                                            // parser is reported as code 1 with the last redirect
                                            // URL.
                                            onAsyncGetGooglePlayUrlFinished(new UrlParseResult(
                                                    1, redirectUrl),
                                                    mNetRequest.getTimes(), urls);
                                        }
                                    }

                                } else {
                                    // Non-200 statuses, including those from onError, are offset
                                    // by 9000, so a 404 is reported as 9404.
                                    onAsyncGetGooglePlayUrlFinished(new UrlParseResult(statusCode
                                            + 9000, redirectUrl),
                                            mNetRequest.getTimes(), urls);
                                }
                            }
                        } else {

                            onAsyncGetGooglePlayUrlFinished(
                                    new UrlParseResult(7,
                                            mOriginUrl), 0, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * With no listener the result is dropped.
     */
    private void onAsyncGetGooglePlayUrlFinished(UrlParseResult result, int times, List<String> reDirectUrls) {

        if (mListener != null) {
            mListener.onGetGooglePlayUrl(result, times, reDirectUrls);
        }
    }

}
