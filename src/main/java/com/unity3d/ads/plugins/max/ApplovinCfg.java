package com.unity3d.ads.plugins.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.unity3d.ads.plugins.ad.ExtraParams;
import com.unity3d.ads.plugins.base.ErrorClient;

import java.util.Locale;

/** The MAX platform's name and the conversions of MAX objects for the game. */
public class ApplovinCfg {
    public static final String sPlatform = "max";

    public static ErrorClient ToErrorClient(MaxError error) {
        return ErrorClient.create(error.getCode(), error.getMessage());
    }

    /** The ad's platform, unit and network, as the game reads them with each event. */
    public static ExtraParams buildExtraParams(MaxAd ad) {
        ExtraParams params = new ExtraParams();
        params.put("platform", sPlatform);
        params.put("unit_id", ad.getAdUnitId());
        params.put("network_name", ad.getNetworkName());
        return params;
    }

    /** MAX names Meta Audience Network "Facebook". */
    public static boolean isFacebookNetwork(String networkName) {
        return networkName != null && networkName.toLowerCase(Locale.ROOT).contains("facebook");
    }
}
