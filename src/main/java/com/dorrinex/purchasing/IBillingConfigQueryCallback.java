/*
 * Receives the result of queryBillingConfig: the config, or an ErrorCode and message.
 */
package com.dorrinex.purchasing;

public interface IBillingConfigQueryCallback
{
    void onSuccess(IBillingConfig billingConfig);

    void onFailed(@ErrorCode int error, String message);
}
