package com.sdk.imp.internal.loader;

/**
 * An error code carried out of a load step; 0 means no error.
 */
public class SDKError {
    public int errorCode;

    public static void setErrorCode(SDKError error, int code) {
        if (error != null) {
            error.errorCode = code;
        }
    }
}
