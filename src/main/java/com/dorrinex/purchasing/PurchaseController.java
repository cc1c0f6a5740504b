/*
 * Implements IStoreBridge by forwarding every call unchanged to a single PurchaseService, so all
 * billing logic and state live there. The service is built once in the constructor with
 * UnityPlayer's current activity and the global purchase callback, and that callback is where
 * purchaseProduct results arrive.
 */
package com.dorrinex.purchasing;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public final class PurchaseController implements IStoreBridge
{
    /**
     * Called only from the constructor, so the service receives whichever activity is current at
     * the moment the controller is created.
     */
    private static Activity getContext()
    {
        return UnityPlayer.currentActivity;
    }

    private final PurchaseService mService;

    /**
     * Create this while UnityPlayer.currentActivity is set, because that activity is what the
     * service is built with; the callback handles results for every later purchaseProduct call.
     */
    public PurchaseController(IGlobalPurchaseCallback callback)
    {
        mService = new PurchaseService(getContext(), callback);
    }

    @Override
    public final void acknowledgePurchase(String receipt, IAcknowledgeCallback callback)
    {
        mService.acknowledgePurchase(receipt, callback);
    }

    @Override
    public final void connect(String rsaKey, IConnectionCallback callback)
    {
        mService.connect(rsaKey, callback);
    }

    @Override
    public final void consumePurchase(String receipt, IAcknowledgeCallback callback)
    {
        mService.consumePurchase(receipt, callback);
    }

    @Override
    public final void getSubscriptionState(String receipt, IQuerySubscriptionStateCallback callback)
    {
        mService.getSubscriptionState(receipt, callback);
    }

    @Override
    public final boolean isConnected()
    {
        return mService.isConnected();
    }

    @Override
    public final boolean isSubscriptionValid(String productId)
    {
        return mService.isSubscriptionValid(productId);
    }

    @Override
    public final void makeUpOrder(IMakeUpCallback callback)
    {
        mService.makeUpOrder(callback);
    }

    @Override
    public final void purchaseProduct(String productId, boolean isSubscription)
    {
        mService.purchaseProduct(productId, isSubscription);
    }

    @Override
    public final void queryBillingConfig(IBillingConfigQueryCallback callback)
    {
        mService.queryBillingConfig(callback);
    }

    @Override
    public final void queryProductDetails(String[] inventories, String[] subscriptions, IQuerySkuDetailCallback callback)
    {
        mService.queryProductDetails(inventories, subscriptions, callback);
    }

    @Override
    public final void queryPurchases(IQueryPurchaseCallback callback)
    {
        mService.queryPurchases(callback);
    }
}
