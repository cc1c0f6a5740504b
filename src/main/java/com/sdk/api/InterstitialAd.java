/*
 * Loads an interstitial by building a new CommonAdView per load, asking for 10 ads with the stored
 * settings, and keeps the loaded view in mCommonAdView. showAd passes that view to
 * InterstitialActivity with the display seconds and a delay, then clears it. As a result each
 * loaded view is shown at most once from here, and the next loadAd starts over. A failed load also
 * clears the held view.
 */
package com.sdk.api;

import android.content.Context;

import com.sdk.imp.InterstitialActivity;
import com.sdk.utils.Logger;
import com.sdk.utils.ThreadHelper;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private Context mContext;
    private String mPosId;
    private CommonAdView mCommonAdView;
    private InterstitialAdListener mInterstitialAdListener;

    private boolean mBannerNeedPrepareView;
    /**
     * Seconds given to the activity, 5 unless setShowTimeMills changes it.
     */
    private int mShowSeconds;
    private int requestMode;
    private Double prefabEcpm;

    public InterstitialAd(Context context, String posid) {
        mBannerNeedPrepareView = true;
        mContext = context;
        mPosId = posid;
        mShowSeconds = 5;
        requestMode = 1;
    }

    public void setRequestMode(int requestMode) {
        this.requestMode = requestMode;
    }
    public void setBannerNeedPrepareView(boolean bannerNeedPrepareView) {
        mBannerNeedPrepareView = bannerNeedPrepareView;
    }
    boolean mVideoOnlyWifi = false;
    public void setVideoOnlyWifi(boolean videoOnlyWifi) {
        this.mVideoOnlyWifi = videoOnlyWifi;
    }

    public void setPrefabEcpm(Double prefabEcpm) {
        this.prefabEcpm = prefabEcpm;
    }

    public void loadAd() {
        Logger.i(TAG, mPosId + " loadAd");
        // A held view that can still show answers at once, on the caller's thread, without a new
        // request.
        if (mCommonAdView != null && mCommonAdView.canShow()) {
            notifyOnLoaded();
            return;
        }
        CommonAdView commonAdViewTemp;
        // A fresh view per load, so a load never meets CommonAdView's pending-load guard, code 119.
        commonAdViewTemp = new CommonAdView(mContext);
        commonAdViewTemp.setPosId(mPosId);
        commonAdViewTemp.setAdNum(10);
        commonAdViewTemp.setRequestMode(requestMode);
        commonAdViewTemp.setVideoOnlyWifi(mVideoOnlyWifi);
        commonAdViewTemp.setBannerNeedPrepareView(mBannerNeedPrepareView);
        commonAdViewTemp.setCommonAdLoadListener(new CommonAdView.CommonLoadListener() {
            @Override
            public void onAdLoaded(CommonAdView adView) {
                // The view passed back is the temporary one built above, which now becomes the
                // held ad.
                mCommonAdView = adView;
                if (mCommonAdView != null) {
                    ThreadHelper.assertOnUiThread();
                    notifyOnLoaded();
                } else {
                    // A null view is reported as a load failure with -1.
                    onAdFailed(null, -1);
                }


            }

            @Override
            public void onAdFailed(CommonAdView adView, int errorCode) {
                notifyOnLoadFailed(errorCode);
            }

            // Impressions and clicks are not forwarded from the load listener.
            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdClicked() {
            }
        });
        commonAdViewTemp.setPrefabEcpm(prefabEcpm);
        commonAdViewTemp.loadAd();
    }

    public String getPkgName() {
        return mCommonAdView != null ? mCommonAdView.getPkg() : "";
    }

    public float getPrice() {
        return mCommonAdView != null ? mCommonAdView.getPrice() : 0.0f;
    }

    private void notifyOnLoaded() {
        if (mInterstitialAdListener != null) {
            mInterstitialAdListener.onAdLoaded();
        }
    }

    private void notifyOnLoadFailed(int errorCode) {
        mCommonAdView = null;
        if (mInterstitialAdListener != null) {
            mInterstitialAdListener.onAdLoadFailed(errorCode);
        }
    }

    /**
     * The activity counts whole seconds, so the milliseconds are turned into seconds here.
     */
    public void setShowTimeMills(int mills) {
        // Integer division truncates: 2500 gives 2 seconds, and anything under 1000 gives 0.
        mShowSeconds = mills / 1000;
    }

    public boolean isReady() {
        return mCommonAdView != null && mCommonAdView.canShow();
    }

    public void showAd() {
        // Shows with no delay.
        showAd(0);
    }

    public void showAd(int delay) {
        if (mCommonAdView != null) {
            // The held view is handed to the activity and then cleared, so isReady turns false and
            // the next loadAd builds a new view.
            InterstitialActivity.startActivity(mContext, mCommonAdView, mInterstitialAdListener, mShowSeconds, delay);
            mCommonAdView = null;
        }
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mInterstitialAdListener = listener;
    }

    public void prepareLoad() {
        if(mCommonAdView != null) {
            mCommonAdView.prepareLoad();
        }
    }
}
