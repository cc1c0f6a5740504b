/*
 * Adapts a Play Billing Purchase to ITransaction by pairing it with product ids, a currency and a
 * price that the caller supplies rather than reading them from the purchase. Most getters read the
 * Purchase on each call, and getMetaValue maps a few fixed string keys to purchase fields.
 */
package com.dorrinex.purchasing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

public class Transaction implements ITransaction {
    /**
     * Must be non-null, because every getter except the currency, price and product id getters
     * dereferences it.
     */
    private final Purchase purchase;
    private final String currency;
    private final long priceAmountMicros;
    /**
     * A single string that is stored and returned unchanged, so its format is decided by the
     * caller.
     */
    private final String productIds;
    public Transaction(String productIds, Purchase purchase, String currency, long priceAmountMicros) {
        this.purchase = purchase;
        this.currency = currency;
        this.priceAmountMicros = priceAmountMicros;
        this.productIds = productIds;
    }

    @Override
    public String getCurrencyCode() {
        // A null currency is reported as an empty string.
        return currency == null ? "" : currency;
    }

    @Override
    public String getMetaValue(String key) {
        // Keys are matched exactly and case-sensitively, and a null key matches none of them.
        if(TextUtils.equals(key, "state")) {
            // The integer state becomes its decimal text, so state 1 gives "1".
            return "" + purchase.getPurchaseState();
        }
        else
        if(TextUtils.equals(key, "payload")) {
            return purchase.getDeveloperPayload();
        }
        else
        if(TextUtils.equals(key, "signature")) {
            return purchase.getSignature();
        }
        else
        if(TextUtils.equals(key, "origin")) {
            return purchase.getOriginalJson();
        }
        else
        if(TextUtils.equals(key, "packageName")) {
            return purchase.getPackageName();
        }
        else
        if(TextUtils.equals(key, "quantity")) {
            return "" + purchase.getQuantity();
        }
        // Unrecognised keys yield an empty string.
        return "";
    }

    @Override
    public String getOrderId() {
        return purchase.getOrderId();
    }

    @Override
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public String getProductIds() {
        return productIds;
    }

    @Override
    public long getTransactionDate() {
        // Play Billing reports purchase time in milliseconds since the epoch.
        return purchase.getPurchaseTime();
    }

    @Override
    public String getTransactionId() {
        // The purchase token serves as the transaction id, separate from the order id above.
        return purchase.getPurchaseToken();
    }
}
