// Stand-in for Amazon APS (an ad service, not served and not rebuilt): only what the plugin calls.
// A bid request: answers on the main thread with a bid when APS is initialised, else an error.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        final boolean initialized = AdRegistration.isInitialized();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (initialized) {
                callback.onSuccess(new DTBAdResponse(sizes));
            } else {
                callback.onFailure(new AdError(-1, "APS not initialised"));
            }
        });
    }
}
