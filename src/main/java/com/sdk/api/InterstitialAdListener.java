package com.sdk.api;

/**
 * Events of an {@link InterstitialAd}: the load result from InterstitialAd, and the display, click and
 * dismiss of the full-screen ad from InterstitialActivity.
 */
public interface InterstitialAdListener {

    void onAdLoaded();

    void onAdLoadFailed(int errorCode);

    void onAdDisplayed();

    void onAdClicked();

    void onAdDismissed();
}
