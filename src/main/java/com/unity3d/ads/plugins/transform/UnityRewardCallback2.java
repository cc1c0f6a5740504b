package com.unity3d.ads.plugins.transform;

import com.unity3d.ads.plugins.base.Reward;

/** Implemented by the game's scripts: the events of its rewarded ads, per unit id, and the reward. */
public interface UnityRewardCallback2 extends UnityInterstitialCallback2 {
    void OnUserEarnedReward(String unitId, Reward reward);
}
