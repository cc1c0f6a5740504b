/*
 * Resolves an ad URL to a Google Play address and hands the listener only a UrlParseResult, with
 * no hop count or redirect list. parse() starts a GET through Networking, and both the response
 * callback and the error callback post handleResponse's work to the UI thread. There, the
 * request's final redirect decides the outcome first: a Play URL gives code 0. Otherwise a 200
 * HTML body goes to a WebView parser whose result is forwarded unchanged. A 200 body that is not
 * HTML gives 6, a parser start failure gives 1, and any other status gives status plus 9000. A
 * null mNetRequest in the runnable gives 7.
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
import java.util.HashMap;
import java.util.Locale;

public class ParseUrlUtils {

    private String mOriginUrl;
    private UrlParseListener mListener = null;
    /**
     * Set from the return value of Networking.get and read inside the posted runnable for the
     * final redirected URL.
     */
    private Networking.Request mNetRequest;

    public interface UrlParseListener {
        void onGetGooglePlayUrl(UrlParseResult googlePlayUrl);
    }

    public ParseUrlUtils(String originUrl, UrlParseListener listener) {
        // String concatenation turns a null URL into the text "null" instead of throwing.
        Logger.d("XXX_ReportFactory", "" + originUrl);
        mOriginUrl = originUrl;
        mListener = listener;
    }

    public void parse() {
        if (mOriginUrl == null) {
            // mOriginUrl is null here, so code 8 is reported with a null URL, synchronously, and
            // no request is made.
            onAsyncGetGooglePlayUrlFinished(new UrlParseResult(8, mOriginUrl));
            return;
        }

        mNetRequest = Networking.get(mOriginUrl, new Networking.HttpListener() {

            @Override
            public void onResponse(int statusCode, HashMap<String, String> headers,
                                   InputStream body, String charset, int length) {
                String ret = null;
                if (statusCode == 200) {
                    // Only a 200 body is read; other statuses reach handleResponse with a null
                    // string.
                    ret = Networking.readString(body, charset);
                }
                handleResponse(statusCode, ret);
            }

            @Override
            public void onError(int statusCode, InternalAdError adError) {
                handleResponse(statusCode, null);
            }

            private void handleResponse(final int statusCode, final String retString) {


                // Posting to the UI thread means the listener and the WebView parser run there for
                // every network outcome.
                ThreadHelper.postOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (mNetRequest != null) {
                            String redirectUrl = mNetRequest.getRedirectedUrl();
                            // A Play URL as the final redirect is reported as 0 whatever the
                            // status code was.
                            if (Commons.isGooglePlayUrl(redirectUrl)) {
                                Logger.i("ParseUrlUtils", "Networking redirect url = " + redirectUrl);

                                onAsyncGetGooglePlayUrlFinished(new UrlParseResult(
                                        0, redirectUrl));

                            } else {
                                if (statusCode == 200) {
                                    // an HTML page is parsed in a WebView to find the Google Play url
                                    if ((retString == null) || (!retString.toLowerCase(Locale.ROOT).contains("<html"))) {
                                        onAsyncGetGooglePlayUrlFinished(new UrlParseResult(
                                                6, redirectUrl));
                                    } else {

                                        try {

                                            ParseWebViewUrlUtils webViewUtils = new ParseWebViewUrlUtils(AdSdk.getContext());
                                            webViewUtils.setRegisterListener(new ParseWebViewUrlUtils.onParsedUrlFinished() {

                                                @Override
                                                public void GetGooglePlayUrlFinished(UrlParseResult googlePlayUrl) {
                                                    // The WebView parser's result goes to the listener
                                                    // as it is, code and URL alike.
                                                    onAsyncGetGooglePlayUrlFinished(googlePlayUrl);
                                                }
                                            });
                                            // Only the fetched HTML is supplied; the other three
                                            // arguments are empty strings.
                                            webViewUtils.parse(retString, "", "", "");

                                        } catch (Exception e) {
                                            // An exception while building or starting the parser
                                            // becomes code 1 with the last redirect URL.
                                            onAsyncGetGooglePlayUrlFinished(new UrlParseResult(
                                                    1, redirectUrl));
                                        }
                                    }

                                } else {
                                    // The status is offset by 9000, so a 500 from onError arrives
                                    // as 9500.
                                    onAsyncGetGooglePlayUrlFinished(new UrlParseResult(statusCode
                                            + 9000, redirectUrl));
                                }
                            }
                        } else {

                            // Without a request handle there is no redirect to report, so code 7
                            // carries the original URL.
                            onAsyncGetGooglePlayUrlFinished(
                                    new UrlParseResult(7,
                                            mOriginUrl));
                        }
                    }
                });
            }
        });
    }

    private void onAsyncGetGooglePlayUrlFinished(UrlParseResult result) {

        // With no listener the result is discarded.
        if (mListener != null) {
            mListener.onGetGooglePlayUrl(result);
        }
    }

}
