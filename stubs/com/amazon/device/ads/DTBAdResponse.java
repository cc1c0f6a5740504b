// Stand-in for Amazon APS (an ad service, not served and not rebuilt): only what the plugin calls.
// A bid answered for the sizes asked.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize[] sizes;

    DTBAdResponse(DTBAdSize[] sizes) {
        this.sizes = sizes;
    }

    public DTBAdSize[] getSizes() {
        return sizes;
    }
}
