/*
 * Wraps a Play Billing ProductDetails as an IStoreProduct by copying its id, title and description
 * and working out a single price when the object is built, so the getters only return stored
 * fields. Subscription products take their price from a pricing phase of an offer, and all other
 * product types take it from the one-time purchase offer. If no offer or phase is available, the
 * price fields keep their Java defaults: null strings and zero micros.
 */
package com.dorrinex.purchasing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class StoreProduct implements IStoreProduct {

    private final String productId;
    /**
     * The price fields are not final because the constructor can return early and leave them
     * unset.
     */
    private String priceCurrencyCode;
    private final String title;
    private final String description;
    private String formattedPrice;
    private long priceAmountMicros;
    public StoreProduct(ProductDetails productDetail) {
        productId = productDetail.getProductId();
        title = productDetail.getTitle();
        description = productDetail.getDescription();
        // TextUtils.equals tolerates a null product type, so any type other than SUBS, null
        // included, takes the one-time branch.
        if(TextUtils.equals(productDetail.getProductType(), BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetail.getSubscriptionOfferDetails();
            // With no offer list, the constructor leaves currency and formatted price null and
            // micros at 0.
            if(offerDetails == null) return;
            // Use the first pricing phase of the first offer that has one
            for(ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                List<ProductDetails.PricingPhase> phaseList = offer.getPricingPhases().getPricingPhaseList();
                for(ProductDetails.PricingPhase pricingPhase : phaseList) {
                    formattedPrice = pricingPhase.getFormattedPrice();
                    priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                    priceAmountMicros = pricingPhase.getPriceAmountMicros();
                    // Returning from the constructor exits both loops at once; an offer with an
                    // empty phase list is passed over, and if every list is empty the price stays
                    // unset.
                    return;
                }
            }
        }
        else {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetail.getOneTimePurchaseOfferDetails();
            if(oneTimePurchaseOfferDetails == null) return;
            formattedPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
            priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            // Micros are millionths of a currency unit, so 1990000 means 1.99.
            priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
        }

    }

    @Override
    public String getId() {
        return productId;
    }

    @Override
    public String getIsoCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String getLocalizedDescription() {
        return description;
    }

    @Override
    public String getLocalizedPriceString() {
        return formattedPrice;
    }

    @Override
    public String getLocalizedTitle() {
        return title;
    }

    @Override
    public long getPriceAmountMicros() {
        // This is 0 when no offer supplied a price.
        return priceAmountMicros;
    }

}
