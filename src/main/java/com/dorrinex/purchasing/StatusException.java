/*
 * Checked exception pairing a message with the numeric code that failure callbacks receive.
 */
package com.dorrinex.purchasing;

public class StatusException extends Exception {
    public final int errorCode;

    public StatusException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }
}
