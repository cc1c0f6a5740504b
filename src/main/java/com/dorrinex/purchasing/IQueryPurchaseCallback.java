/*
 * Receives transactions from queryPurchases through onDataLoad, plus a success or failure call.
 */
package com.dorrinex.purchasing;

public interface IQueryPurchaseCallback
{
    void onSucceed();

    void onDataLoad(ITransaction transaction);

    void onFailed(@ErrorCode int error, String message);
}
