/*
 * Immutable error values: each fixed constant pairs a code with a default message, and the with*
 * methods return new instances that keep the code and change only the message. The shared
 * constants are never changed. toString joins the code and message with a colon.
 */
package com.sdk.api;

/**
 * Errors of the SDK's material loading (VAST, downloads, cache). The codes reach the app's
 * listeners, so they stay out of the request error range 100-129.
 */
public class InternalAdError {

    /**
     * Codes run 1000 to 1014 in order, one per constant.
     */
    public static final InternalAdError UNKNOWN_ERROR = new InternalAdError(1000, "unknown error");
    public static final InternalAdError EXCEPTION_ERROR = new InternalAdError(1001, "exception");
    public static final InternalAdError APP_EXISTED_ERROR = new InternalAdError(1002, "app already installed");
    public static final InternalAdError MEDIA_TYPE_ERROR = new InternalAdError(1003, "unsupported media type");
    public static final InternalAdError MEDIA_DURATION_ERROR = new InternalAdError(1004, "bad media duration");
    public static final InternalAdError NO_MEDIA_URL_ERROR = new InternalAdError(1005, "no media url");
    public static final InternalAdError NOT_WIFI_ERROR = new InternalAdError(1006, "not on wifi");
    public static final InternalAdError XML_NO_AD_DATA_ERROR = new InternalAdError(1007, "vast has no ad");
    public static final InternalAdError WRAPPER_LIMIT_ERROR = new InternalAdError(1008, "too many vast wrappers");
    public static final InternalAdError NETWORK_URL_ERROR = new InternalAdError(1009, "bad url");
    public static final InternalAdError NETWORK_OTHER_ERROR = new InternalAdError(1010, "network error");
    public static final InternalAdError NETWORK_DISK_SPACE_ERROR = new InternalAdError(1011, "no disk space");
    public static final InternalAdError NETWORK_MAX_SIZE_ERROR = new InternalAdError(1012, "file too large");
    public static final InternalAdError LRU_PUT_ERROR = new InternalAdError(1013, "cache write failed");
    public static final InternalAdError LUR_INIT_ERROR = new InternalAdError(1014, "cache init failed");

    private final int mErrorCode;
    private final String mErrorMessage;

    /**
     * The constructor is private, so every instance carries one of these fifteen codes.
     */
    private InternalAdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /** A copy with the same code and the given message. */
    public InternalAdError withMessage(String message) {
        // A new object is made so the static constant, which all callers share, keeps its default
        // message.
        return new InternalAdError(mErrorCode, message);
    }

    /** A copy with the same code whose message names the exception. */
    public InternalAdError withException(Exception e) {
        // A null exception keeps the default message. Otherwise e.toString() gives the class name
        // and message, for example "java.io.IOException: timeout".
        return new InternalAdError(mErrorCode, e == null ? mErrorMessage : e.toString());
    }

    @Override
    public String toString() {
        // For example, NOT_WIFI_ERROR prints "1006:not on wifi".
        return mErrorCode + ":" + mErrorMessage;
    }
}
