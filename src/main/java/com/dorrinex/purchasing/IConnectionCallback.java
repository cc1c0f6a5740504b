/*
 * Reports the outcome of connect, and later a lost billing-service connection.
 */
package com.dorrinex.purchasing;

public interface IConnectionCallback
{
    void onSucceed();

    void onFailed(@ErrorCode int error, String message);

    void onDisconnected();
}
