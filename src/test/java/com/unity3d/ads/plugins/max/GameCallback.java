/*
 * Records, as one text line per event, what the interstitial and reward clients report to the
 * game. The tests compare those lines with expected lists. take hands back and clears the record,
 * so each assertion sees only the events since the previous one.
 */
package com.unity3d.ads.plugins.max;

import com.unity3d.ads.plugins.ad.ExtraParams;
import com.unity3d.ads.plugins.ad.RevenueAd;
import com.unity3d.ads.plugins.base.AdValue;
import com.unity3d.ads.plugins.base.ErrorClient;
import com.unity3d.ads.plugins.base.Reward;
import com.unity3d.ads.plugins.transform.UnityInterstitialCallback2;
import com.unity3d.ads.plugins.transform.UnityRewardCallback2;

import java.util.ArrayList;
import java.util.List;

/** The game's side: writes down each event it hears, one line each. */
class GameCallback implements UnityInterstitialCallback2, UnityRewardCallback2 {
    /**
     * Events in the order they were heard. The package-private access lets the tests read the
     * record directly as well as through take.
     */
    final List<String> events = new ArrayList<>();

    @Override
    public void OnAdLoaded(String unitId, RevenueAd ad) {
        // The line carries the estimated CPM and the network_name extra. For example, revenue
        // 0.002 in the interstitial test appears here as 2.0.
        events.add("loaded " + unitId + " " + ad.getEstimatedCPM() + " " + ad.getExtraParams().get("network_name"));
    }

    @Override
    public void OnAdFailedToLoad(String unitId, ErrorClient error) {
        // The error code is part of the line, so the tests can tell a no-fill (204) from the
        // client's own refusals (-1).
        events.add("loadFailed " + unitId + " " + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void OnAdFailedToShow(String unitId, ErrorClient error) {
        events.add("showFailed " + unitId + " " + error.getMessage());
    }

    @Override
    public void OnAdImpression(String unitId, ExtraParams extras) {
        events.add("impression " + unitId + " " + extras.get("network_name"));
    }

    @Override
    public void OnAdPaid(String unitId, AdValue value, ExtraParams extras) {
        // Only the value in micros is recorded. For example, revenue 0.0015 appears as 1500.
        events.add("paid " + unitId + " " + value.getValueMicros());
    }

    @Override
    public void OnAdClosed(String unitId) {
        events.add("closed " + unitId);
    }

    @Override
    public void OnAdClicked(String unitId) {
        events.add("clicked " + unitId);
    }

    @Override
    public void OnUserEarnedReward(String unitId, Reward reward) {
        events.add("reward " + unitId + " " + reward.getLabel() + " " + reward.getAmount());
    }

    /** The events heard since the last call. */
    List<String> take() {
        // The events are copied before clearing, so the returned list stays intact while new
        // events are added.
        List<String> heard = new ArrayList<>(events);
        events.clear();
        return heard;
    }
}
