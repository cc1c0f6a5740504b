/*
 * Receives every purchaseProduct result, because that method takes no callback of its own.
 */
package com.dorrinex.purchasing;

public interface IGlobalPurchaseCallback
{
    void OnSuccess(ITransaction transaction);

    void OnPurchasedFailed(@ErrorCode int error, String message);
}
