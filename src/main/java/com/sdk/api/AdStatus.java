package com.sdk.api;

/**
 * Status of a stored ad (column ad_status); only NORMAL ads are served from the cache.
 */
public enum AdStatus {
    NORMAL(0),
    ABANDON(1);

    public final int mValue;

    AdStatus(int value) {
        mValue = value;
    }
}
