package com.unity3d.ads.plugins.ad;

/** A loaded ad as the game hears of it: its estimated CPM and its details. */
public class RevenueAd {
    private final double mEstimatedCPM;
    protected final ExtraParams mExtraParams = new ExtraParams();

    public RevenueAd(double estimatedCPM) {
        mEstimatedCPM = estimatedCPM;
    }

    public double getEstimatedCPM() {
        return mEstimatedCPM;
    }

    public ExtraParams getExtraParams() {
        return mExtraParams;
    }
}
