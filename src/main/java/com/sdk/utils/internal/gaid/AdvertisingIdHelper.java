package com.sdk.utils.internal.gaid;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sdk.api.AdSdk;

/**
 * The device's advertising id (GAID), read once from the ad-id service and kept.
 */
public class AdvertisingIdHelper {
    private static final AdvertisingIdHelper sInstance = new AdvertisingIdHelper();
    private volatile String mGAId;

    public static AdvertisingIdHelper getInstance() {
        return sInstance;
    }

    /** The id, or "" when the service cannot be reached. Blocking: call it off the UI thread. */
    public String getGAId() {
        if (mGAId == null && AdSdk.getContext() != null) {
            try {
                mGAId = AdvertisingIdClient.getAdvertisingIdInfo(AdSdk.getContext()).getId();
            } catch (Exception e) {
                return "";
            }
        }
        return mGAId == null ? "" : mGAId;
    }
}
