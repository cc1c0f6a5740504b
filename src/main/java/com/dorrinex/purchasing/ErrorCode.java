/*
 * Declares the integer error codes reported to the purchasing callbacks, grouped by an IntDef so
 * that parameters annotated @ErrorCode are checked against these values.
 */
package com.dorrinex.purchasing;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention means lint enforces the check at build time only, and any int passes at
 * runtime.
 */
@IntDef({
        ErrorCode.USER_CANCELLED,
        ErrorCode.SERVICE_TIMEOUT,
        ErrorCode.SERVICE_DISCONNECTED,
        ErrorCode.FEATURE_NOT_SUPPORTED,
        ErrorCode.SERVICE_UNAVAILABLE,
        ErrorCode.CONFIGURATION_ERROR,
        ErrorCode.NOT_VERIFIED,
        ErrorCode.BILLING_UNAVAILABLE,
        ErrorCode.ITEM_UNAVAILABLE,
        ErrorCode.DeveloperError,
        ErrorCode.ITEM_ALREADY_OWNED,
        ErrorCode.ITEM_NOT_OWNED,
        ErrorCode.UNKNOWN,
        ErrorCode.NetworkError,
        ErrorCode.ProductNotFound,
        ErrorCode.FetchProductDetailFailed
})
@Retention(RetentionPolicy.SOURCE)
public @interface ErrorCode
{
    // The values are not in declaration order, and billingCodeToErrorCode never yields
    // CONFIGURATION_ERROR, NOT_VERIFIED, ProductNotFound or FetchProductDetailFailed.
    int SERVICE_TIMEOUT = 1000;
    int SERVICE_DISCONNECTED = 1002;
    int FEATURE_NOT_SUPPORTED = 1001;
    int SERVICE_UNAVAILABLE = 1003;
    int USER_CANCELLED = 3000;
    int CONFIGURATION_ERROR = 3001;
    int NOT_VERIFIED = 3002;
    int BILLING_UNAVAILABLE = 3003;
    int ITEM_UNAVAILABLE = 3004;
    int ITEM_ALREADY_OWNED = 3005;
    int ITEM_NOT_OWNED = 3006;
    int NetworkError = 3010;
    int DeveloperError = 3009;
    int ProductNotFound = 1006;
    int FetchProductDetailFailed = 1008;
    // billingCodeToErrorCode returns this for any response code it does not recognize.
    int UNKNOWN = -1;
}
