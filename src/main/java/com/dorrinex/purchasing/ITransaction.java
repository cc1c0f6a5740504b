package com.dorrinex.purchasing;

/**
 * Describes a store transaction: order and transaction ids, product ids, price, currency, date,
 * and metadata by key.
 */
public interface ITransaction
{
    String getCurrencyCode();

    String getMetaValue(String key);

    String getOrderId();

    long getPriceAmountMicros();

    String getProductIds();

    long getTransactionDate();

    String getTransactionId();
}
