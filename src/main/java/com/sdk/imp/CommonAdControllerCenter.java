/*
 * Routes a loaded Ad to a per-type controller chosen from its show type (1 native, 2 banner, 3
 * video). It hosts the view that controller prepares inside a layout inflated once, and relays the
 * controller's events to one callback on the UI thread. The constructor inflates mAdView and finds
 * mAdContainer. commonAdControl then builds a fresh controller whose events return through the
 * inner CommonAdControlInterfaceImp into notifyResult. Pause, resume, destroy, mute and canShow
 * are forwarded to whichever controller is current, while preLoadAds separately walks a list of
 * ads one at a time and reports how many it prepared.
 */
package com.sdk.imp;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sdk.api.AdStatus;
import com.sdk.api.InternalAdError;
import com.sdk.api.R;
import com.sdk.imp.download.FileFetcher;
import com.sdk.imp.internal.ReportFactory;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.Logger;
import com.sdk.utils.ThreadHelper;

import java.util.List;

public class CommonAdControllerCenter {

    /**
     * Event codes passed to notifyResult, which switches on them on the UI thread; any other value
     * is ignored there.
     */
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;
    public static final int WEV_VIEW_READY = 3;
    public static final int SHOW = 4;
    public static final int CLICK = 5;
    private WebViewReadyListener mWebViewReadyListener;
    private Context mContext;
    private View mAdView;
    private CommonAdControlCallBack mCommonAdControlCenterCallBack;
    /**
     * Current per-type controller; replaced on each commonAdControl call and set to null after an
     * unsupported show type.
     */
    private AbstractCommonAdController adController;
    private String mPosid;
    enum AdType {
        Unknown,
        Native,
        Banner,
        Video,
    }
    /**
     * Set by commonAdControl for supported types; notifyResult reads it to give video ads a black
     * container background.
     */
    private AdType adType = AdType.Unknown;
    /**
     * Child of mAdView that receives each prepared ad view; looked up once in the constructor.
     */
    private RelativeLayout mAdContainer = null;
    /**
     * Ads preLoadAds prepared successfully; nothing in this class resets it, so it accumulates
     * across calls on one instance.
     */
    private int mPreLoadCount = 0;
    private PreloadListener mPreloadListener = null;
    /**
     * Copied onto each banner ad in commonAdControl; defaults to true.
     */
    private boolean mBannerNeedPrepareView = true;

    /**
     * False when no controller exists, including after an unsupported show type.
     */
    public boolean canShow() {
        return adController != null && adController.canShow();
    }

    public void setPosid(String posid) {
        this.mPosid = posid;
    }

    public void setBannerNeedPrepareView(boolean flag) {
        mBannerNeedPrepareView = flag;
    }

    public void setListener(CommonAdControlCallBack commonAdControlCallBack) {
        this.mCommonAdControlCenterCallBack = commonAdControlCallBack;
    }
    public void setWebViewReadyListener(WebViewReadyListener mWebViewReadyListener) {
        this.mWebViewReadyListener = mWebViewReadyListener;
    }
    public void onPause() {
        if (adController != null) {
            adController.onPause();
        }
    }

    public void onResume() {
        if (adController != null) {
            adController.onResume();
        }
    }

    /**
     * Dropping the callback makes later notifyResult calls return before posting anything.
     */
    public void onDestroy() {
        if (adController != null) {
            adController.onDestroy();
        }

        if (mCommonAdControlCenterCallBack != null) {
            mCommonAdControlCenterCallBack = null;
        }
    }

    public void setDefaultMute(boolean defaultMute) {
        if (adController != null) {
            adController.setDefaultMute(defaultMute);
        }
    }

    public void setPreloadListener(PreloadListener preloadListener) {
        this.mPreloadListener = preloadListener;
    }

    /**
     * Preloads ads one after another: it removes the head of adlist, which changes the caller's
     * list, starts that ad's work, and recurses from the completion callback so only one ad is in
     * flight. Video ads count when their separate controller prepares a view, and native ads count
     * when their background file is fetched. Other types, and natives without a background, are
     * passed over uncounted. For example, a list of video (prepared), native (fetch fails) and
     * banner ends with the listener receiving 1.
     */
    public void preLoadAds(List<Ad> adlist) {

        // End of the chain, also reached at once for a null or empty list; reports the running
        // total.
        if (adlist == null || adlist.isEmpty()) {
            Logger.d("CommonAdView", "CommonAdControllerCenter preLoadAds adlist is empty:" + mPreLoadCount);
            if (mPreloadListener != null) {
                mPreloadListener.preloadListener(mPreLoadCount);
            }
            return;
        }
        Ad ad = adlist.remove(0);
        final List<Ad> ads = adlist;
        if (isVideo(ad)) {
            Logger.d("CommonAdView", "CommonAdControllerCenter preLoadAds:" + ad.getPkg());
            // The prepared view is discarded; the chain moves on only when this controller reports
            // prepared or failed.
            CommonVideoAdController videoAdController = new CommonVideoAdController(mContext, mPosid, new AbstractCommonAdController.CommonAdControlInterface() {
                @Override
                public void onViewPrepared(View adview) {
                    Logger.d("CommonAdView", "CommonAdControllerCenter preLoadAds success:" + ad.getPkg());
                    mPreLoadCount++;
                    preLoadAds(ads);
                }

                @Override
                public void onViewPrepareFailed(int errorCode) {
                    Logger.d("CommonAdView", "CommonAdControllerCenter preLoadAds failed:" + ad.getPkg());
                    preLoadAds(ads);
                }

                @Override
                public void onImpresssion() {

                }

                @Override
                public void onAdClick() {

                }

                @Override
                public void onWebViewReady() {

                }
            });
            videoAdController.adControl(ad);
        } else if (isNative(ad)) {
            // For native ads only the background file is fetched through FileFetcher; the result
            // is not kept here.
            String iconUrl = ad.getBackground();
            if (!TextUtils.isEmpty(iconUrl)) {
                FileFetcher.fetch(mContext, iconUrl, false, new FileFetcher.FetchListener() {
                    @Override
                    public void onComplete(String url, String filePath, boolean isCache) {
                        mPreLoadCount++;
                        preLoadAds(ads);
                    }

                    @Override
                    public void onFailed(String url, InternalAdError reason) {
                        preLoadAds(ads);
                    }
                });
            } else {
                // No background to fetch, so move on without counting this ad.
                preLoadAds(ads);
            }
        } else {
            Logger.d("CommonAdView", "CommonAdControllerCenter preLoadAds:" + ad.getPkg() + " donnt need preload");
            preLoadAds(ads);
        }
    }

    /**
     * Picks the controller from the ad's show type (1 native, 2 banner, 3 video). An unsupported
     * type reports failure code 108 and marks the ad abandoned; the previous controller is dropped,
     * so it neither receives this ad nor answers canShow for it.
     */
    public void commonAdControl(Ad ad) {
        if (isNative(ad)) {
            Logger.d("CommonAdView", "CommonAdControllerCenter commonAdControl isNative");
            adType = AdType.Native;
            adController = new CommonNativeAdController(mContext, mPosid, new CommonAdControlInterfaceImp());
        } else if (isIabBanner(ad)) {
            Logger.d("CommonAdView", "CommonAdControllerCenter commonAdControl isIabBanner");
            adType = AdType.Banner;
            // Set before adControl below hands the ad to the banner controller.
            ad.setNeedPrepareWebView(mBannerNeedPrepareView);
            adController = new CommonBannerAdController(mContext, mPosid, new CommonAdControlInterfaceImp());
            ((CommonBannerAdController)adController).setAdContainer(mAdView);
        } else if (isVideo(ad)) {
            Logger.d("CommonAdView", "CommonAdControllerCenter commonAdControl isVideo");
            adType = AdType.Video;
            adController = new CommonVideoAdController(mContext, mPosid, new CommonAdControlInterfaceImp());
        } else {
            Logger.d("CommonAdView", "CommonAdControllerCenter commonAdControl not support appshowtype:" + ad.getAppShowType());
            notifyResult(FAILED, null, 108);
            setAdAbandon(ad);
            adController = null;
        }
        if (adController != null) {
            adController.adControl(ad);
        }
    }

    /**
     * Only banner controllers have this step; with any other controller, or none, it does nothing.
     */
    public void prepareLoad() {
        if (adController == null) {
            return;
        }

        if (adController instanceof CommonBannerAdController) {
            ((CommonBannerAdController)adController).prepareLoad();
        }
    }

    /**
     * The status update runs on the IO thread, so it may complete after commonAdControl has
     * returned.
     */
    private void setAdAbandon(final Ad ad) {
        BackgroundThread.postOnIOThread(new Runnable() {
            @Override
            public void run() {
                ReportFactory.updateAdStatus(mPosid, ad, AdStatus.ABANDON);
            }
        });
    }

    /**
     * Posts the event to the UI thread, so view changes and callbacks happen there whatever thread
     * a controller reports on. Nothing is posted while no callback is set, which also drops
     * web-view-ready events even when mWebViewReadyListener exists.
     */
    private void notifyResult(final int type, final View view, final int code) {
        if (mCommonAdControlCenterCallBack == null) {
            return;
        }
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case SUCCESS:
                        // A success with no container is dropped and the callback is not told.
                        if (mAdContainer == null) {
                            return;
                        }
                        if (adType == AdType.Video) {
                            mAdContainer.setBackgroundColor(mContext.getResources().getColor(R.color.common_ad_black_bg));
                        }
                        // Clearing first keeps one ad's view in the container; the callback then
                        // receives the outer mAdView rather than the controller's own view.
                        mAdContainer.removeAllViews();
                        mAdContainer.addView(view);
                        if (mCommonAdControlCenterCallBack != null) {
                            mCommonAdControlCenterCallBack.onViewPrepared(mAdView);
                        }
                        break;
                    case FAILED:
                        if (mCommonAdControlCenterCallBack != null) {
                            mCommonAdControlCenterCallBack.onViewPrepareFailed(code);
                        }
                        break;
                    case WEV_VIEW_READY:
                        if (mWebViewReadyListener != null) {
                            mWebViewReadyListener.onWebViewReady();
                        }
                        break;
                    case SHOW:
                        if (mCommonAdControlCenterCallBack != null) {
                            mCommonAdControlCenterCallBack.onImpresssion();
                        }
                        break;
                    case CLICK:
                        if (mCommonAdControlCenterCallBack != null) {
                            mCommonAdControlCenterCallBack.onAdClick();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Handed to every controller built in commonAdControl; maps each controller event to its event
     * code for notifyResult.
     */
    private class CommonAdControlInterfaceImp implements AbstractCommonAdController.CommonAdControlInterface {

        @Override
        public void onViewPrepared(View view) {
            Logger.d("CommonAdView", "CommonAdControllerCenter CommonAdControlInterfaceImp onViewPrepared:" + view);
            notifyResult(SUCCESS, view, 0);
        }

        @Override
        public void onViewPrepareFailed(int errorCode) {
            Logger.d("CommonAdView", "CommonAdControllerCenter CommonAdControlInterfaceImp onViewPrepareFailed:" + errorCode);
            notifyResult(FAILED, null, errorCode);
        }

        @Override
        public void onWebViewReady() {
            notifyResult(WEV_VIEW_READY, null, 0);
        }

        @Override
        public void onImpresssion() {
            notifyResult(SHOW, null, 0);
        }

        @Override
        public void onAdClick() {
            notifyResult(CLICK, null, 0);
        }
    }

    /**
     * mAdView is what banner controllers get as their container and what onViewPrepared hands to
     * the callback.
     */
    public CommonAdControllerCenter(Context context) {
        this.mContext = context;
        mAdView = LayoutInflater.from(context).inflate(R.layout.common_ad_layout, null);
        mAdContainer = (RelativeLayout) mAdView.findViewById(R.id.common_ad_container);
    }

    public interface CommonAdControlCallBack {
        void onViewPrepared(View adView);
        void onViewPrepareFailed(int code);
        void onImpresssion();
        void onAdClick();
    }

    public interface WebViewReadyListener {
        void onWebViewReady();
    }

    public interface PreloadListener {
        void preloadListener(int num);
    }

    /**
     * The three show-type values here match those documented on commonAdControl.
     */
    private boolean isVideo(Ad ad) {
        return ad.getAppShowType() == 3;
    }
    private boolean isIabBanner(Ad ad) {
        return ad.getAppShowType() == 2;
    }
    private boolean isNative(Ad ad) {
        return ad.getAppShowType() == 1;
    }
}
