// Stand-in for Amazon APS (an ad service, not served and not rebuilt): only what the plugin calls.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse adResponse);
}
