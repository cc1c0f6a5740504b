/*
 * Receives whether the subscription named by a receipt is currently valid.
 */
package com.dorrinex.purchasing;

public interface IQuerySubscriptionStateCallback
{
    void OnCompleted(boolean valid);
}
