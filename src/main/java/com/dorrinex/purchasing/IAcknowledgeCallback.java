/*
 * Reports whether a consume or acknowledge request finished, with an ErrorCode on failure.
 */
package com.dorrinex.purchasing;

public interface IAcknowledgeCallback
{
    void onSucceed();

    void onFailed(@ErrorCode int error, String message);
}
