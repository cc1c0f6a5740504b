/*
 * Translates billing-library response codes into this package's ErrorCode values and decides
 * whether a Purchase should be treated as invalid. Both purchase checks pass signature
 * verification to Security.verifyPurchase with the caller's public key.
 */
package com.dorrinex.purchasing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

public class BillingUtility
{
    /**
     * Maps each listed response code to its ErrorCode. OK becomes 0, which is not an ErrorCode
     * constant, and any other code not listed becomes UNKNOWN (-1).
     */
    public static int billingCodeToErrorCode(int responseCode)
    {
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return ErrorCode.SERVICE_TIMEOUT;

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return ErrorCode.FEATURE_NOT_SUPPORTED;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return ErrorCode.SERVICE_DISCONNECTED;

            case BillingClient.BillingResponseCode.OK:
                return 0;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                return ErrorCode.USER_CANCELLED;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return ErrorCode.SERVICE_UNAVAILABLE;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return ErrorCode.BILLING_UNAVAILABLE;

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return ErrorCode.ITEM_UNAVAILABLE;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return ErrorCode.DeveloperError;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return ErrorCode.ITEM_ALREADY_OWNED;

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return ErrorCode.ITEM_NOT_OWNED;

            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return ErrorCode.NetworkError;

            default:
                return ErrorCode.UNKNOWN;
        }
    }

    /**
     * Returns true, meaning reject, for a null purchase, for any state other than PURCHASED
     * (PENDING, for example), for a purchase with no products, or when the signature check fails;
     * only a signed, completed purchase with products returns false.
     */
    public static boolean isPurchaseInvalidTransaction(Purchase purchase, String publicKey)
    {
        if (purchase == null) return true;
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return true;
        if (purchase.getProducts().isEmpty()) return true;
        return !Security.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Skips the state and product checks and has no null check, so purchase must be non-null.
     */
    public static boolean isSignatureInvalid(Purchase purchase, String publicKey)
    {
        return !Security.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature());
    }
}
