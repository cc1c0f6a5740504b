/*
 * Loads one video card ad for a position id with its on-screen controls turned off, and plays it
 * by starting IncentiveVideoPlayActivity. load and preLoadAd each build a fresh VideoCardAd, so
 * the latest call replaces the one that getVideoCardAd, canShow and show use. Results come back
 * through mBrandAdLoadListener or an inline preload listener. They are funnelled through
 * notifyResult, which posts to the UI thread and dispatches by type to the load or preload
 * listener. mIsLoading blocks overlapping load calls, and show calls, until the load callback
 * arrives.
 */
package com.sdk.api;

import android.content.Context;
import android.view.View;

import com.sdk.imp.IncentiveVideoPlayActivity;
import com.sdk.utils.ThreadHelper;

public class IncentiveVideoAd {

    private static final int TYPE_LOADED = 2;
    private static final int TYPE_LOAD_FAILED = 1;
    private static final int TYPE_PRELOAD_FAILED = 11;
    private static final int TYPE_PRELOAD_LOADED = 12;
    private Context mContext;
    private IncentiveVideoAdListener mListener;
    private String mPosid;
    private View mAdView;
    /**
     * Set by load and cleared by either load callback; a second load is ignored and show returns
     * false in between.
     */
    private boolean mIsLoading;
    private boolean mIsMuted = false;

    private VideoCardAd mVideoCardAd;

    private IncentiveUserBehaviorListener mUserBehaviorListener;
    private int requestMode;
    private IncentiveVideoPreLoadAdListener mPreloadListener;

    public IncentiveVideoAd(Context context, String posid) {
        // A null context or position id fails at once with a RuntimeException.
        if (context == null || posid == null) {
            throw new RuntimeException("context or posId can not be null.");
        }
        mContext = context;
        mPosid = posid;
        requestMode = 1;
    }

    public void setIncentiveVideoAdListener(IncentiveVideoAdListener listener) {
        mListener = listener;
        // Also handed to IncentiveVideoPlayActivity through its static setter.
        IncentiveVideoPlayActivity.setIncentiveVideoAdListener(listener);
    }

    public void setUserBehaviorListener(IncentiveUserBehaviorListener userBehaviorListener) {
        mUserBehaviorListener = userBehaviorListener;
    }

    public IncentiveUserBehaviorListener getUserBehaviorListener() {
        return mUserBehaviorListener;
    }

    public void setMutedByDefault(boolean muted) {
        mIsMuted = muted;
    }

    public String getPkgName() {
        if (mVideoCardAd != null) {
            return mVideoCardAd.getPkgName();
        }
        return "";
    }

    public float getPrice() {
        if (mVideoCardAd != null) {
            return mVideoCardAd.getPrice();
        }
        return 0.0f;
    }

    public void setRequestMode(int requestMode) {
        this.requestMode = requestMode;
    }

    boolean mVideoOnlyWifi = false;
    public void setVideoOnlyWifi(boolean videoOnlyWifi) {
        this.mVideoOnlyWifi = videoOnlyWifi;
    }

    public void load() {
        if (mIsLoading) {
            return;
        }

        mIsLoading = true;
        // Each load replaces mVideoCardAd, with replay, learn-more, skip and progress controls
        // turned off.
        mVideoCardAd = new VideoCardAd(mContext, mPosid, null);
        mVideoCardAd.setVext(3000);
        mVideoCardAd.setShowReplayButton(false);
        mVideoCardAd.setShowLearnMoreButton(false);
        mVideoCardAd.setShowSkipButton(false);
        mVideoCardAd.setShowProgressBar(false);
        mVideoCardAd.setRequestMode(requestMode);
        mVideoCardAd.setVideoOnlyWifi(mVideoOnlyWifi);
        mVideoCardAd.load(mBrandAdLoadListener);
    }
    public void preLoadAd(int preLoadNum, IncentiveVideoPreLoadAdListener preloadListener) {
        mPreloadListener = preloadListener;
        // Builds its own VideoCardAd with the requested count and replaces mVideoCardAd;
        // mIsLoading and mAdView are left untouched.
        mVideoCardAd = new VideoCardAd(mContext, mPosid, null);
        mVideoCardAd.setPreloadCount(preLoadNum);
        mVideoCardAd.setVext(3000);
        mVideoCardAd.preload(new VideoCardAd.VideoCardAdPreloadListener() {
            @Override
            public void onLoadSuccess(int count) {
                notifyResult(TYPE_PRELOAD_LOADED, count);
            }

            @Override
            public void onFailed(int errorCode) {
                notifyResult(TYPE_PRELOAD_FAILED, errorCode);
            }

        });
    }

    public boolean canShow() {
        // mAdView is set only by a load success, so a preload alone never makes this true.
        if (mContext != null && mVideoCardAd != null && mVideoCardAd.canShow() && getAdView() != null) {
            return true;
        }
        return false;
    }

    public boolean show() {
        // Returns what IncentiveVideoPlayActivity.startActivity returns, or false while loading or
        // not showable.
        if (!mIsLoading && canShow() && mVideoCardAd != null) {
            return IncentiveVideoPlayActivity.startActivity(mContext, this, mIsMuted);
        }

        return false;
    }

    public VideoCardAd getVideoCardAd() {
        return mVideoCardAd;
    }

    public View getAdView() {
        return mAdView;
    }

    private VideoCardAd.VideoCardAdLoadListener mBrandAdLoadListener = new VideoCardAd.VideoCardAdLoadListener() {
        @Override
        public void onLoadSuccess(View view,int videoCount, int cardCount) {
            mIsLoading = false;
            mAdView = view;
            notifyResult(TYPE_LOADED, 0, cardCount);
        }

        @Override
        public void onFailed(int errorCode) {
            mIsLoading = false;
            notifyResult(TYPE_LOAD_FAILED, errorCode);
        }
    };

    /**
     * codeOrCount carries the error code for failures and the count for preload success. For a load
     * success, the card count is passed separately.
     */
    private void notifyResult(int type, int codeOrCount) {
        notifyResult(type, codeOrCount, 0);
    }

    /**
     * Posts to the UI thread and dispatches by type; a missing listener drops the event. Example:
     * a load success with three cards gives notifyResult(TYPE_LOADED, 0, 3) and onAdLoaded(3),
     * while a preload of two gives notifyResult(TYPE_PRELOAD_LOADED, 2) and onAdPreLoaded(2).
     */
    private void notifyResult(final int type, final int codeOrCount, final int cardCount) {
        ThreadHelper.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case TYPE_LOADED:
                        if (mListener != null) {
                            mListener.onAdLoaded(cardCount);
                        }
                        break;
                    case TYPE_LOAD_FAILED:
                        if (mListener != null) {
                            mListener.onAdLoadFailed(codeOrCount);
                        }
                        break;
                    case TYPE_PRELOAD_LOADED:
                        if (mPreloadListener != null) {
                            mPreloadListener.onAdPreLoaded(codeOrCount);
                        }
                        break;
                    case TYPE_PRELOAD_FAILED:
                        if (mPreloadListener != null) {
                            mPreloadListener.onAdPreLoadFailed(codeOrCount);
                        }
                        break;
                }
            }
        });
    }

    public interface IncentiveVideoAdListener {
        void onAdLoaded(int cardCount);

        void onAdLoadFailed(int errorCode);

        void onFinished();

        void onAdShow();

        void onViewShowFail(String error);
    }

    public interface IncentiveVideoPreLoadAdListener {
        void onAdPreLoaded(int count);

        void onAdPreLoadFailed(int errorCode);
    }

    public interface IncentiveUserBehaviorListener {
        void onVideoClicked();
    }
}
