package com.dorrinex.purchasing;

/**
 * Describes a store product, with its price both as localized text and as a micros amount.
 */
public interface IStoreProduct
{
    String getId();

    String getIsoCurrencyCode();

    String getLocalizedDescription();

    String getLocalizedPriceString();

    String getLocalizedTitle();

    long getPriceAmountMicros();
}
