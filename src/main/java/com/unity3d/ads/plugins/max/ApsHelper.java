package com.unity3d.ads.plugins.max;

import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdSize;

/** Asks Amazon APS for a bid of one size; the answer goes to the callback. */
public class ApsHelper {
    public static void loadApsBid(DTBAdSize adSize, DTBAdCallback callback) {
        DTBAdRequest request = new DTBAdRequest();
        request.setSizes(adSize);
        request.loadAd(callback);
    }
}
