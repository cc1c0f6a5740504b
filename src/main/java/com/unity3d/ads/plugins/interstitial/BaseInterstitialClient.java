package com.unity3d.ads.plugins.interstitial;

import com.unity3d.ads.plugins.base.BaseAdClient;
import com.unity3d.ads.plugins.transform.UnityInterstitialCallback2;

/** What the game calls for interstitial ads of one platform (see BaseAdClient). */
public abstract class BaseInterstitialClient extends BaseAdClient<UnityInterstitialCallback2> {
    public BaseInterstitialClient(String platform, UnityInterstitialCallback2 callback) {
        super(platform, "interstitial", callback);
    }
}
