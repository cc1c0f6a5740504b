/*
 * Adapts AppLovin MAX rewarded ads to the plugin's single-reward client. Every call fetches the ad
 * through MaxRewardedAd.getInstance for the placement id rather than keeping it in a field.
 * loadImpl attaches the shared callback, copies extra parameters, and either asks Amazon APS for a
 * video bid first or loads at once; showImpl shows only a ready ad. The callback forwards each MAX
 * event to mUnityHandler without any first-result flag. It also remembers the last ad whose
 * impression it reported, so a repeated Facebook impression can be skipped.
 */
package com.unity3d.ads.plugins.max;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.ads.plugins.base.AdValue;
import com.unity3d.ads.plugins.base.ErrorClient;
import com.unity3d.ads.plugins.base.Reward;
import com.unity3d.ads.plugins.reward.BaseSingleRewardClient;
import com.unity3d.ads.plugins.transform.UnityRewardCallback2;
import com.unity3d.ads.plugins.utils.L;

import java.util.Arrays;

public class MaxRewardClient extends BaseSingleRewardClient {
    public MaxRewardClient(UnityRewardCallback2 unityRewardCallback) {
        super(ApplovinCfg.sPlatform, unityRewardCallback);
    }

    @Override
    protected void loadImpl(Activity activity, String placementId) {
        // A null instance is reported as a load failure and loading stops.
        final MaxRewardedAd ad = getAd(activity, placementId);
        if (ad == null) {
            mUnityHandler.OnAdFailedToLoad(placementId, ErrorClient.create(-1, "Max reward ad retrieve null."));
            return;
        }
        // Listeners and the test-mode flag are set again on every load, since the instance is
        // looked up here rather than created.
        ad.setListener(mCallback);
        ad.setRevenueListener(mCallback);
        if (PluginManager.isTestMode()) {
            ad.setLocalExtraParameter("pm_test_mode", true);
        }
        String apsUnitId = null;

        Bundle extraParams = mExtraParameters.get(placementId);
        if (extraParams != null) {
            // aps_unit_id is kept for the bid, show_scene and custom_data are left for showImpl,
            // and every other key becomes a string extra parameter on the ad.
            for (String key : extraParams.keySet()) {
                if ("aps_unit_id".equals(key)) {
                    apsUnitId = extraParams.getString("aps_unit_id");
                } else if (!Arrays.asList(new String[]{"show_scene", "custom_data"}).contains(key)) {
                    ad.setExtraParameter(key, extraParams.getString(key));
                }
            }
        }

        //
        // If the APS Unit is set, Load the APS SDK Bid
        //
        L.i("MAX->APS get aps unit id: " + apsUnitId);
        // The bid is requested only with a non-empty APS unit id and an initialized Amazon SDK;
        // otherwise MAX loads straight away.
        if (!TextUtils.isEmpty(apsUnitId)
                && AdRegistration.isInitialized()) {
            L.i("MAX->APS reward start load aps bid response");
            // The bid size follows the activity's orientation. Portrait asks for 320x480, and any
            // other value, including landscape or undefined, asks for 480x320.
            int currentOrientation = activity.getResources().getConfiguration().orientation;
            final DTBAdSize adSize = currentOrientation == Configuration.ORIENTATION_PORTRAIT
                    ? new DTBAdSize.DTBVideo(320, 480, apsUnitId)
                    : new DTBAdSize.DTBVideo(480, 320, apsUnitId);
            // Either outcome still loads the MAX ad, with the response or the error attached under
            // its own key.
            ApsHelper.loadApsBid(adSize, new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    L.i("MAX->APS reward bid failed. " + adError.getCode() + " " + adError.getMessage());
                    loadMaxAd(ad, placementId, "amazon_ad_error", adError);
                }

                @Override
                public void onSuccess(DTBAdResponse adResponse) {
                    L.i("MAX->APS reward bid success.");
                    loadMaxAd(ad, placementId, "amazon_ad_response", adResponse);
                }
            });
        } else {
            ad.loadAd();
        }
    }

    @Override
    protected void showImpl(Activity activity, String placementId) {
        final MaxRewardedAd ad = getAd(activity, placementId);
        if (ad == null) {
            mUnityHandler.OnAdFailedToShow(placementId, ErrorClient.create(-1, "max reward ad is null."));
            return;
        }
        if (!ad.isReady()) {
            mUnityHandler.OnAdFailedToShow(placementId, ErrorClient.create(-1, "max reward ad is not ready."));
            return;
        }
        // The stored show_scene and custom_data values become the two showAd arguments.
        ad.showAd(findValueForKey(placementId, "show_scene"), findValueForKey(placementId, "custom_data"));
    }

    @Override
    protected void destroyInternalImpl(String placementId) {
        // Looking the instance up needs a live activity. With no current activity, or one that is
        // finishing or destroyed, the ad is left as it is.
        final Activity activity = PluginManager.getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        final MaxRewardedAd ad = getAd(activity, placementId);
        if (ad == null) {
            return;
        }
        ad.destroy();
    }

    private MaxRewardedAd getAd(Activity activity, String placementId) {
        return MaxRewardedAd.getInstance(placementId, activity);
    }

    @Override
    public boolean isReady(String placementId) {
        // The same live-activity check applies here, and readiness is reported false when it
        // fails.
        final Activity activity = PluginManager.getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        final MaxRewardedAd ad = getAd(activity, placementId);
        if (ad == null) {
            return false;
        }
        return ad.isReady();
    }

    //==== max 事件回调监听====================================
    private MaxAd mCurrentDisplayingAd;

    private interface MaxRewardCallback extends MaxRewardedAdListener, MaxAdRevenueListener {
    }

    private final MaxRewardCallback mCallback = new MaxRewardCallback() {
        @Override
        public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
            // The MAX reward's label and amount are passed on unchanged.
            mUnityHandler.OnUserEarnedReward(maxAd.getAdUnitId(), new Reward(maxReward.getLabel(), maxReward.getAmount()));
        }

        @Override
        public void onAdLoaded(MaxAd maxAd) {
            // The MAX per-impression revenue is scaled to a CPM: 0.0025 becomes 2.5.
            final MaxRevenueAd ad = new MaxRevenueAd(maxAd.getRevenue() * 1_000);
            ad.mergeMaxAd(maxAd);
            mUnityHandler.OnAdLoaded(maxAd.getAdUnitId(), ad);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            //
            // Skip a repeated impression of the Facebook ad that is already displaying.
            //
            if (needInterceptImpression(ad)) {
                return;
            }
            // The ad is remembered only after its impression is reported, so the next display of
            // the same object can be compared against it.
            mUnityHandler.OnAdImpression(ad.getAdUnitId(), ApplovinCfg.buildExtraParams(ad));
            mCurrentDisplayingAd = ad;
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            mUnityHandler.OnAdClosed(maxAd.getAdUnitId());
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            mUnityHandler.OnAdClicked(maxAd.getAdUnitId());
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError maxError) {
            mUnityHandler.OnAdFailedToLoad(adUnitId, ApplovinCfg.ToErrorClient(maxError));
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            mUnityHandler.OnAdFailedToShow(maxAd.getAdUnitId(), ApplovinCfg.ToErrorClient(maxError));
        }

        @Override
        public void onAdRevenuePaid(MaxAd maxAd) {
            // Revenue is converted to micros and truncated by the cast: 0.0025 becomes 2500.
            long valueMicros = (long) (maxAd.getRevenue() * 1_000_000);
            mUnityHandler.OnAdPaid(maxAd.getAdUnitId(), new AdValue(valueMicros), ApplovinCfg.buildExtraParams(maxAd));
        }

        // These are required by the rewarded listener interface; video start and completion are
        // not forwarded.
        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd ad) {
        }
    };

    /**
     * True only when the ad's network is Facebook and it is the very same MaxAd object as the last
     * reported impression, compared by reference. The field is not cleared on hide, so it always
     * holds the last reported ad.
     */
    private boolean needInterceptImpression(MaxAd newAd) {
        final boolean facebook = ApplovinCfg.isFacebookNetwork(newAd.getNetworkName());
        return facebook && mCurrentDisplayingAd == newAd;
    }

    private void loadMaxAd(MaxRewardedAd ad, String unitId, String bidsKey, Object bids) {
        // The bid arrives asynchronously. If the client was destroyed meanwhile, a load failure is
        // reported and MAX is not asked to load.
        if (isDestroyed()) {
            mUnityHandler.OnAdFailedToLoad(unitId, ErrorClient.create(-1, "Max reward ad already destroyed when load"));
            return;
        }
        ad.setLocalExtraParameter(bidsKey, bids);
        ad.loadAd();
    }
}
