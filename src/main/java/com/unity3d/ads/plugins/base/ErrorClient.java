package com.unity3d.ads.plugins.base;

/** An error handed to the game: a code and a message. */
public class ErrorClient {
    private final int mCode;
    private final String mMessage;

    private ErrorClient(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public static ErrorClient create(int code, String message) {
        return new ErrorClient(code, message);
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
