// Stand-in for the AppLovin MAX SDK (an ad service, not served and not rebuilt): only what the plugin calls.
package com.applovin.mediation;

public interface MaxAd {
    double getRevenue();

    String getAdUnitId();

    String getNetworkName();
}
