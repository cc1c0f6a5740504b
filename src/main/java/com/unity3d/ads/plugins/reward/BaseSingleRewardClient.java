package com.unity3d.ads.plugins.reward;

import com.unity3d.ads.plugins.base.BaseAdClient;
import com.unity3d.ads.plugins.transform.UnityRewardCallback2;

/** What the game calls for rewarded ads of one platform, one ad per unit (see BaseAdClient). */
public abstract class BaseSingleRewardClient extends BaseAdClient<UnityRewardCallback2> {
    public BaseSingleRewardClient(String platform, UnityRewardCallback2 callback) {
        super(platform, "reward", callback);
    }
}
