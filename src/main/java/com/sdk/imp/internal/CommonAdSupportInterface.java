package com.sdk.imp.internal;

import com.sdk.imp.internal.loader.Ad;

/**
 * An ad view that can show an ad already loaded elsewhere (CommonAdView's controllers).
 */
public interface CommonAdSupportInterface {
    void setCommonRawAd(Ad ad);

    void loadCommonAd();
}
