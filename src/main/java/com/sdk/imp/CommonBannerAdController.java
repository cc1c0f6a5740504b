package com.sdk.imp;

import android.content.Context;
import android.view.View;

import com.sdk.api.BannerView;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.utils.Logger;

/**
 * Shows a banner-style ad (show type 2) through a BannerView that is given the ad instead of
 * requesting one.
 */
public class CommonBannerAdController extends AbstractCommonAdController {

    private BannerView mBannerView;
    private Ad mAd;
    /**
     * Whether onViewPrepared was sent for the current banner.
     */
    private boolean mViewPrepared;

    public CommonBannerAdController(Context context, String posid, CommonAdControlInterface controlInterface) {
        super(context, posid, controlInterface);
    }

    /**
     * The banner reaches the container through onViewPrepared, so nothing is kept here.
     */
    public void setAdContainer(View container) {
    }

    /**
     * A banner can be shown once its web view holds the rendered ad and the ad is still available.
     */
    @Override
    public boolean canShow() {
        return mBannerView != null && mBannerView.isIsWebViewPrepared() && mAd != null && mAd.isAvailAble();
    }

    /**
     * Renders the web view of an ad that was handed over without it (setNeedPrepareWebView(false)).
     */
    public void prepareLoad() {
        if (mBannerView != null) {
            mBannerView.prepareLoad();
        }
    }

    @Override
    public void adControl(Ad ad) {
        mAd = ad;
        mViewPrepared = false;
        mBannerView = new BannerView(mContext);
        mCommonAdInt = mBannerView;
        mBannerView.setPosId(mPosid);
        mBannerView.setNeedPrepareView(ad.isNeedPrepareWebView());
        mBannerView.setBannerAdListener(new BannerView.BannerListener() {
            @Override
            public void onBannerLoaded(BannerView ban, int pcache) {
                Logger.d("CommonAdView", "CommonBannerAdController onBannerLoaded");
                mViewPrepared = true;
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onViewPrepared(ban);
                }
            }

            @Override
            public void onBannerPrepared(BannerView ban) {
            }

            @Override
            public void onBannerFailed(BannerView ban, int statusCode) {
                Logger.d("CommonAdView", "CommonBannerAdController onBannerFailed:" + statusCode);
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onViewPrepareFailed(statusCode);
                }
            }

            @Override
            public void onBannerClicked(BannerView ban) {
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onAdClick();
                }
            }

            @Override
            public void onBannerImpression(BannerView ban) {
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onImpresssion();
                }
            }
        });
        mBannerView.setPrepareWebviewListener(new BannerView.BannerPrepareWebviewListener() {
            @Override
            public void onWebViewPreparedSuccess() {
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onWebViewReady();
                }
            }

            @Override
            public void onWebViewPreparedFailed(int error) {
                Logger.d("CommonAdView", "CommonBannerAdController onWebViewPreparedFailed:" + error);
                // Before the banner was reported prepared this failure ends its load; after it, the
                // view already handed over just stays empty.
                if (!mViewPrepared && mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onViewPrepareFailed(error);
                }
            }
        });
        mBannerView.setCommonRawAd(ad);
        mBannerView.loadCommonAd();
    }

    @Override
    public void onPause() {
        if (mBannerView != null) {
            mBannerView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mBannerView != null) {
            mBannerView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (mBannerView != null) {
            mBannerView.destroy();
        }
    }
}
