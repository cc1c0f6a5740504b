// Stand-in for the AppLovin MAX SDK (an ad service, not served and not rebuilt): what its
// full-screen ads share, answering on the main thread as MAX does. A run sets what the next load
// answers (a revenue and a network name, or a failure) and reads back what the plugin handed on.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public abstract class StandInAd {
    // What a load answers and a show does; reset() puts them back.
    public static double revenue;
    public static String networkName;
    public static String failMessage; // set: every load fails with code 204 and this message
    public static boolean userClicks; // set: the user clicks each ad shown
    public static String rewardLabel;
    public static int rewardAmount;

    private static final Map<String, StandInAd> lastByUnit = new HashMap<>();

    static {
        reset();
    }

    public static void reset() {
        revenue = 0.001;
        networkName = "AppLovin";
        failMessage = null;
        userClicks = false;
        rewardLabel = "coins";
        rewardAmount = 1;
    }

    /** The last ad made for a unit id. */
    public static synchronized StandInAd of(String unitId) {
        return lastByUnit.get(unitId);
    }

    protected final String unitId;
    protected MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loaded;
    public final Map<String, String> extras = new HashMap<>();
    public final Map<String, Object> localExtras = new HashMap<>();
    public String shownPlacement;
    public String shownCustomData;

    protected StandInAd(String unitId) {
        this.unitId = unitId;
        synchronized (StandInAd.class) {
            lastByUnit.put(unitId, this);
        }
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public void loadAd() {
        final String fail = failMessage;
        final MaxAd ad = new Ad(unitId, revenue, networkName);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail != null) {
                listener.onAdLoadFailed(unitId, new MaxErrorImpl(204, fail));
            } else {
                loaded = ad;
                listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    /** Displayed, rewarded (rewarded ads), revenue paid, clicked if the user clicks, hidden. */
    public void showAd(String placement, String customData) {
        final MaxAd ad = loaded;
        if (ad == null) {
            return;
        }
        loaded = null;
        shownPlacement = placement;
        shownCustomData = customData;
        final boolean clicks = userClicks;
        final MaxReward reward = new Reward(rewardLabel, rewardAmount);
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onAdDisplayed(ad);
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, reward);
            }
            revenueListener.onAdRevenuePaid(ad);
            if (clicks) {
                listener.onAdClicked(ad);
            }
            listener.onAdHidden(ad);
        });
    }

    public void destroy() {
        loaded = null;
    }

    private static final class Ad implements MaxAd {
        private final String unitId;
        private final double revenue;
        private final String network;

        Ad(String unitId, double revenue, String network) {
            this.unitId = unitId;
            this.revenue = revenue;
            this.network = network;
        }

        @Override
        public double getRevenue() {
            return revenue;
        }

        @Override
        public String getAdUnitId() {
            return unitId;
        }

        @Override
        public String getNetworkName() {
            return network;
        }
    }

    private static final class Reward implements MaxReward {
        private final String label;
        private final int amount;

        Reward(String label, int amount) {
            this.label = label;
            this.amount = amount;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public int getAmount() {
            return amount;
        }
    }
}
