/*
 * Receives the queried products one per onLoadData call, plus a success or failure call.
 */
package com.dorrinex.purchasing;

public interface IQuerySkuDetailCallback
{
    void onLoadData(IStoreProduct skuDetail);

    void onSucceed();

    void onFailed(@ErrorCode int error, String message);
}
