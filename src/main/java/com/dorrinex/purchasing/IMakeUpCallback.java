/*
 * Used by makeUpOrder to ask about consumability and to receive each transaction or an error.
 */
package com.dorrinex.purchasing;

public interface IMakeUpCallback
{
    boolean isConsumable(String productId);

    void onMakeUp(ITransaction transaction);

    void onFailed(@ErrorCode int error, String message);
}
