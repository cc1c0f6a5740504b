package com.sdk.api;

/**
 * Status of a stored ad (column ad_status); only status 0 is served (Ad.isStatusNormal).
 */
public enum AdStatus {
    ABANDON(1);

    public final int mValue;

    AdStatus(int value) {
        mValue = value;
    }
}
