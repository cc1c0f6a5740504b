/*
 * Carries a MAX ad's estimated CPM, and adds an id built from the ad's hash code plus the ad's
 * extra params.
 */
package com.unity3d.ads.plugins.max;

import com.applovin.mediation.MaxAd;
import com.unity3d.ads.plugins.ad.RevenueAd;

public class MaxRevenueAd extends RevenueAd {
    public MaxRevenueAd(double estimatedCPM) {
        super(estimatedCPM);
    }

    public void mergeMaxAd(MaxAd maxAd) {
        mExtraParams.put("id", "max_" + maxAd.hashCode());
        mExtraParams.merge(ApplovinCfg.buildExtraParams(maxAd));
    }
}
