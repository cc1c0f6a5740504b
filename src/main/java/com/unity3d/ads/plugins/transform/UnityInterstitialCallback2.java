package com.unity3d.ads.plugins.transform;

import com.unity3d.ads.plugins.ad.ExtraParams;
import com.unity3d.ads.plugins.ad.RevenueAd;
import com.unity3d.ads.plugins.base.AdValue;
import com.unity3d.ads.plugins.base.ErrorClient;

/** Implemented by the game's scripts: the events of its interstitial ads, per unit id. */
public interface UnityInterstitialCallback2 {
    void OnAdLoaded(String unitId, RevenueAd ad);

    void OnAdFailedToLoad(String unitId, ErrorClient error);

    void OnAdFailedToShow(String unitId, ErrorClient error);

    void OnAdImpression(String unitId, ExtraParams extras);

    void OnAdPaid(String unitId, AdValue value, ExtraParams extras);

    void OnAdClosed(String unitId);

    void OnAdClicked(String unitId);
}
