/*
 * Receives one product's billing-library details, or an ErrorCode and message.
 */
package com.dorrinex.purchasing;

import com.android.billingclient.api.ProductDetails;

public interface IQueryCallback
{
    void onSuccess(ProductDetails product);

    void onFailed(@ErrorCode int code, String message);
}
