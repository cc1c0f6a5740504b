package com.sdk.imp.webview;

/**
 * Where a click or tracking URL led: errorCode 0 with the store link, else the code of the
 * failure and the last URL reached.
 */
public class UrlParseResult {
    public int errorCode;
    public String url;

    public UrlParseResult(int errorCode, String url) {
        this.errorCode = errorCode;
        this.url = url;
    }
}
