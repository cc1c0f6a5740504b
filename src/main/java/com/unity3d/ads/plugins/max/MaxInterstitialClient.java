/*
 * Adapts an AppLovin MAX interstitial to the plugin's base interstitial client. loadImpl prepares
 * one lazily created ad object, may fetch an Amazon APS bid first, and then starts the MAX load;
 * showImpl shows the ad once it is ready. A single anonymous callback object receives every MAX
 * event for the ad and forwards each one to mUnityHandler. A static LoadingManager, shared by all
 * instances, keeps one timed record per unit id, so a second load for the same unit inside the
 * window is refused until a result clears the record. loadImpl sets mUnitId and
 * hasLoadResultCallback, and the callback reads both, so the callback always acts on the most
 * recent load.
 */
package com.unity3d.ads.plugins.max;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.ads.plugins.base.AdValue;
import com.unity3d.ads.plugins.base.ErrorClient;
import com.unity3d.ads.plugins.interstitial.BaseInterstitialClient;
import com.unity3d.ads.plugins.transform.UnityInterstitialCallback2;
import com.unity3d.ads.plugins.utils.L;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MaxInterstitialClient extends BaseInterstitialClient {
    /**
     * Unit id of the most recent load. The callback uses it to clear the LoadingManager record,
     * even though it reports events under the id that MAX supplies.
     */
    private String mUnitId;

    private MaxInterstitialAd interstitialAd;

    // Set by the first result of a load, cleared when the next load starts.
    private boolean hasLoadResultCallback;

    public MaxInterstitialClient(UnityInterstitialCallback2 unityInterstitialCallback2) {
        super(ApplovinCfg.sPlatform, unityInterstitialCallback2);
    }

    /**
     * Creates the MAX ad only on the first call and reuses it afterwards, so a different adUnitId
     * is ignored until destroyInternalImpl clears the field. The same mCallback object serves as
     * both the event listener and the revenue listener.
     */
    private MaxInterstitialAd getMaxInterstitialAd(Activity activity, String adUnitId) {
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(adUnitId, activity);
            interstitialAd.setListener(mCallback);
            interstitialAd.setRevenueListener(mCallback);
            if (PluginManager.isTestMode()) {
                interstitialAd.setLocalExtraParameter("pm_test_mode", true);
            }
        }
        return interstitialAd;
    }

    @Override
    protected void loadImpl(Activity activity, String unitId) {
        // This is stored before the in-loading check, so even a refused load changes which unit
        // the callback later clears.
        mUnitId = unitId;
        // A LoadingManager record younger than its window means an earlier load for this unit has
        // no result yet. This load then fails at once, and no record, flag or ad changes.
        if (LoadingManager.inLoading(mUnitId)) {
            mUnityHandler.OnAdFailedToLoad(mUnitId, ErrorClient.create(-1, "Loading multiple ads at the same time is not supported"));
            return;
        }
        // This must run before the flag reset below. addRecord may send a timeout failure to an
        // older callback, which can be this same mCallback, and that sets hasLoadResultCallback.
        // Resetting the flag afterwards keeps the new load's first result from being dropped.
        LoadingManager.addRecord(mUnitId, mCallback);
        hasLoadResultCallback = false;

        final MaxInterstitialAd ad = getMaxInterstitialAd(activity, mUnitId);

        String apsUnitId = null;

        Bundle extraParams = mExtraParameters.get(unitId);
        if (extraParams != null) {
            // Keys are sorted three ways. aps_unit_id is kept for the bid request, show_scene and
            // custom_data are left for showImpl, and every other key is passed to MAX as a string
            // extra parameter.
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
        // The APS bid is requested only when the APS unit id is non-empty and the Amazon SDK is
        // initialized. Otherwise MAX loads at once without a bid.
        if (!TextUtils.isEmpty(apsUnitId)
                && AdRegistration.isInitialized()) {
            L.i("MAX->APS interstitial start load aps bid response");
            final DTBAdSize adSize = new DTBAdSize.DTBInterstitialAdSize(apsUnitId);
            // On success or failure the MAX load still runs, with either the bid response or the
            // error attached under its own local parameter key.
            ApsHelper.loadApsBid(adSize, new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    L.i("MAX->APS interstitial bid failed. " + adError.getCode() + " " + adError.getMessage());
                    loadMaxAd(ad, unitId, "amazon_ad_error", adError);
                }

                @Override
                public void onSuccess(DTBAdResponse adResponse) {
                    L.i("MAX->APS interstitial bid success.");
                    loadMaxAd(ad, unitId, "amazon_ad_response", adResponse);
                }
            });
        } else {
            ad.loadAd();
        }
    }

    @Override
    protected void showImpl(Activity activity, String unitId) {
        if (interstitialAd == null) {
            mUnityHandler.OnAdFailedToShow(unitId, ErrorClient.create(-1, "max interstitial ad is null."));
            return;
        }
        if (!interstitialAd.isReady()) {
            mUnityHandler.OnAdFailedToShow(unitId, ErrorClient.create(-1, "max interstitial ad is not ready yet."));
            return;
        }
        // The stored show_scene and custom_data values become the two showAd arguments.
        interstitialAd.showAd(findValueForKey(unitId, "show_scene"), findValueForKey(unitId, "custom_data"));
    }

    @Override
    protected void destroyInternalImpl(String unitId) {
        // Clearing the field makes the next load build a new ad with fresh listeners and test-mode
        // setting.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public boolean isReady(String unitId) {
        // unitId is ignored; readiness is that of the single held ad.
        return interstitialAd != null && interstitialAd.isReady();
    }

    /**
     * Static, so one unit's pending-load record is shared by every client instance in the process.
     * Each method is synchronized, so the check, replace and remove steps do not interleave.
     */
    private static class LoadingManager {
        private static final Map<String, LoadingRecord> mLoadingRecordMap = new ConcurrentHashMap<>();

        static synchronized boolean inLoading(String unitId) {
            LoadingRecord record = mLoadingRecordMap.get(unitId);
            if (record == null) {
                return false;
            }
            // elapsedRealtime is monotonic, so wall-clock changes do not alter the age. toSeconds
            // truncates: a record 30,900 ms old gives 30 and still counts as loading, while 31,000
            // ms gives 31 and does not.
            long durationMillis = SystemClock.elapsedRealtime() - record.lastLoadTime;
            long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis);
            return durationSeconds <= 30;
        }

        static synchronized void addRecord(String unitId, MaxInterstitialCallback lastLoadCallback) {
            // If a record is replaced, its callback gets a failure so the caller of the earlier
            // load is not left waiting. That callback removes the unit's record, so it runs before
            // the new record is put.
            LoadingRecord preRecord = mLoadingRecordMap.remove(unitId);
            if (preRecord != null) {
                // 回调之前的loading一个错误，避免游戏侧不知道发生的事情
                preRecord.lastLoadCallback.onAdLoadFailed(unitId, new MaxErrorImpl(-1, "loading timeout"));
            }
            mLoadingRecordMap.put(unitId, new LoadingRecord(lastLoadCallback));
        }

        static synchronized void removeRecord(String unitId) {
            mLoadingRecordMap.remove(unitId);
        }

        private static class LoadingRecord {
            public final long lastLoadTime;
            public final MaxInterstitialCallback lastLoadCallback;

            public LoadingRecord(MaxInterstitialCallback lastLoadCallback) {
                this.lastLoadTime = SystemClock.elapsedRealtime();
                this.lastLoadCallback = lastLoadCallback;
            }
        }
    }

    private final MaxInterstitialCallback mCallback = new MaxInterstitialCallback() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            // Only the first result of each load is forwarded. A later result for the same load,
            // such as the timeout failure sent by addRecord, is dropped.
            if (hasLoadResultCallback) {
                return;
            }
            hasLoadResultCallback = true;
            LoadingManager.removeRecord(mUnitId);

            // MAX revenue is per impression, so multiplying by 1000 gives a CPM figure: 0.0025
            // becomes 2.5.
            final MaxRevenueAd revenueAd = new MaxRevenueAd(ad.getRevenue() * 1_000);
            revenueAd.mergeMaxAd(ad);
            mUnityHandler.OnAdLoaded(ad.getAdUnitId(), revenueAd);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            if (hasLoadResultCallback) {
                return;
            }
            hasLoadResultCallback = true;
            LoadingManager.removeRecord(mUnitId);
            mUnityHandler.OnAdFailedToLoad(adUnitId, ApplovinCfg.ToErrorClient(error));
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            mUnityHandler.OnAdImpression(ad.getAdUnitId(), ApplovinCfg.buildExtraParams(ad));
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            mUnityHandler.OnAdClosed(ad.getAdUnitId());
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            mUnityHandler.OnAdClicked(ad.getAdUnitId());
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            mUnityHandler.OnAdFailedToShow(ad.getAdUnitId(), ApplovinCfg.ToErrorClient(error));
        }

        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            // Revenue is converted to micros and truncated by the cast: 0.0025 becomes 2500.
            long valueMicros = (long) (ad.getRevenue() * 1_000_000);
            mUnityHandler.OnAdPaid(ad.getAdUnitId(), new AdValue(valueMicros), ApplovinCfg.buildExtraParams(ad));
        }
    };

    /**
     * Lets one object act as both the ad listener and the revenue listener.
     */
    private interface MaxInterstitialCallback extends MaxAdListener, MaxAdRevenueListener {
    }

    private void loadMaxAd(MaxInterstitialAd ad, String unitId, String bidsKey, Object bids) {
        // The bid callback arrives later, so the client may have been destroyed in the meantime.
        // In that case a load failure is reported and MAX is not asked to load.
        if (isDestroyed()) {
            mUnityHandler.OnAdFailedToLoad(unitId, ErrorClient.create(-1, "Max interstitial ad already destroyed when load"));
            return;
        }
        ad.setLocalExtraParameter(bidsKey, bids);
        ad.loadAd();
    }
}
