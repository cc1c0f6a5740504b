/*
 * Defines the store operations offered to the caller: connect with a public key, query products,
 * purchases and billing config, buy, consume, acknowledge, and check subscriptions. Results come
 * back through the callback passed with each call, except purchaseProduct, whose result arrives
 * only through the global purchase callback.
 */
package com.dorrinex.purchasing;

@SuppressWarnings("unused")
public interface IStoreBridge
{
    void connect(String publicKey, IConnectionCallback callback);

    boolean isConnected();

    void queryProductDetails(String[] inAppIds, String[] subscriptionIds, IQuerySkuDetailCallback callback);

    void purchaseProduct(String productSku, boolean isSubscription);

    void queryPurchases(IQueryPurchaseCallback callback);

    void makeUpOrder(IMakeUpCallback callback);

    void consumePurchase(String receipt, IAcknowledgeCallback callback);

    void acknowledgePurchase(String receipt, IAcknowledgeCallback callback);

    void getSubscriptionState(String receipt, IQuerySubscriptionStateCallback callback);

    boolean isSubscriptionValid(String productId);

    void queryBillingConfig(IBillingConfigQueryCallback callback);
}
