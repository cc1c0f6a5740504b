/*
 * Requests a batch of ads for a position id and hands them to CommonAdControllerCenter one at a
 * time until one renders a view, which becomes this layout's only child. loadAd and preLoad run
 * checkParams, refuse overlap through isAdLoading, and send the request through a lazily built
 * AdRequestController. Its listener routes the response by mLoadMode: LOAD walks the list with
 * issueNextAd, while PRELOAD passes a copy to the controller's preload. Controller callbacks
 * return through CommonAdControllerListener, and outcomes reach client listeners via notifyResult
 * or notifyPreloadResult on the UI thread. setPosId must come before a load.
 */
package com.sdk.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sdk.imp.CommonAdControllerCenter;
import com.sdk.imp.internal.AdRequestController;
import com.sdk.imp.internal.AdResponse;
import com.sdk.imp.internal.BrandReport;
import com.sdk.imp.internal.ReportFactory;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.Logger;
import com.sdk.utils.NetworkUtil;
import com.sdk.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonAdView extends RelativeLayout {

    public static final String TAG = "CommonAdView";

    /**
     * Event types that notifyResult dispatches on.
     */
    public static final int LOADED = 1;
    public static final int FAILED = 2;
    public static final int SHOW = 4;
    public static final int CLICK = 5;
    public static final int WebViewReady = 3;
    /**
     * Result types read only by notifyPreloadResult; they repeat the values of LOADED and FAILED,
     * but the two methods are never given each other's codes.
     */
    public static final int PRELOAD_SUCCESS = 1;
    public static final int PRELOAD_FAILED = 2;

    /**
     * Ads still waiting to be tried; issueNextAd removes from the front, and each new response is
     * appended after any leftovers.
     */
    private List<Ad> mListAd;
    /**
     * Set when a load or preload starts and cleared when it ends; while set, new loadAd or preLoad
     * calls are refused with 119.
     */
    private boolean isAdLoading;
    /**
     * Number of ads asked for per request, 10 unless setAdNum changes it.
     */
    private int mAdNum;
    /**
     * The ad currently handed to the controller; the getters read it and fall back to fixed values
     * when none has been issued.
     */
    private Ad mAd;
    private String mPosId;
    private CommonAdControllerCenter mCommonAdController;
    private CommonPreLoadListener mCommonPreLoadListener;
    private CommonLoadListener mCommonLoadListener;
    private WebViewReadyListener mWebViewReadyListener;
    private Context mContext;
    /**
     * Chooses what a response does: LOAD renders one ad, PRELOAD passes the batch to the
     * controller's preload.
     */
    private LoadMode mLoadMode;
    private AdRequestController mRequestController;
    private AdRequestController.UsAdListener mUsAdListener;
    private int requestMode;
    /**
     * When non-null, sent with each request as the extra parameter bidf.
     */
    private Double prefabEcpm;

    private enum LoadMode {
        LOAD, PRELOAD
    }

    public void setPrefabEcpm(Double prefabEcpm) {
        this.prefabEcpm = prefabEcpm;
    }

    public CommonAdView(Context context) {
        this(context, null);
    }

    public boolean canShow() {
        if (mCommonAdController != null) {
            return mCommonAdController.canShow();
        } else {
            return false;
        }
    }

    public String getPosId() {
        if (mAd != null) {
            return mAd.getPosid();
        }
        return "0";
    }

    public String getPkg() {
        if (mAd != null) {
            return mAd.getPkg();
        }
        return "";
    }

    public float getPrice() {
        if (mAd != null) {
            return mAd.getPrice();
        }
        return 0.0f;
    }

    public CommonAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mListAd = new ArrayList<>();
        isAdLoading = false;
        mLoadMode = LoadMode.LOAD;
        mAdNum = 10;
        mAd = null;
        requestMode = 1;

        mCommonAdController = new CommonAdControllerCenter(context);

        init();
    }
    private void init() {
        mUsAdListener = new AdRequestController.UsAdListener() {
            @Override
            public void onAdLoaded(AdResponse response) {
                if (response != null) {
                    // Appended rather than assigned, so ads left from an earlier batch are tried
                    // before the new ones.
                    mListAd.addAll(response.getAds());
                    Logger.d(TAG, "CommonAd ad response load success:" + mListAd.size() + " loadmode:" + mLoadMode);

                    if (mListAd.size() > 0) {
                        switch (mLoadMode) {
                            case LOAD:
                                issueNextAd();
                                break;
                            case PRELOAD:
                                preLoadAd();
                                break;
                        }
                    }
                } else {
                    // A null response is passed on, so onFailed reports its default code 124.
                    onFailed(response);
                }
            }

            @Override
            public void onFailed(AdResponse response) {
                isAdLoading = false;
                int code = 124;
                if (response != null) {
                    code = response.getErrorCode();
                    Logger.d(TAG, "CommonAd ad response load error:" + code + " loadmode:" + mLoadMode);
                }

                // The failure goes to the listener that matches the mode the request was started
                // in.
                switch (mLoadMode) {
                    case LOAD:
                        notifyResult(FAILED, null, code);
                        break;
                    case PRELOAD:
                        notifyPreloadResult(PRELOAD_FAILED, code, 0);
                        break;
                }
            }
        };
    }

    /**
     * Skips checkParams and the network request and tries the given ads directly. The caller's
     * list becomes mListAd itself, so issueNextAd removes entries from it. It also registers the
     * web view ready listener, which loadAd does not.
     */
    public void loadAdFromList(ArrayList<Ad> listAd){
        isAdLoading = true;
        mLoadMode = LoadMode.LOAD;
        mCommonAdController.setListener(new CommonAdControllerListener());
        mCommonAdController.setWebViewReadyListener(new CommonAdWebViewReadyListener());
        mListAd = listAd;
        issueNextAd();
    }

    public void prepareLoad() {
        if (mCommonAdController != null) {
            mCommonAdController.prepareLoad();
        }
    }
    boolean mVideoOnlyWifi = false;
    /**
     * Takes the head of the list and hands it to the controller, whose onViewPrepareFailed
     * callback comes back here while ads remain. Example: with three ads where the first two fail
     * to prepare, the third is tried and one LOADED is reported. On an empty list the load ends
     * with FAILED and 124.
     */
    private void issueNextAd() {
        if (mListAd != null && !mListAd.isEmpty()) {
            mAd = mListAd.remove(0);
            // The Wi-Fi-only video setting is applied per ad, so a change takes effect from the
            // next ad issued.
            mAd.setVideoOnlyWifi(mVideoOnlyWifi);
            mCommonAdController.commonAdControl(mAd);
            return;
        }
        isAdLoading = false;
        notifyResult(FAILED, null, 124);
    }

    private void setAdShowed(final Ad ad) {
        // The status update runs on the IO thread; mPosId is read when the task runs, not when it
        // is posted.
        BackgroundThread.postOnIOThread(new Runnable() {
            @Override
            public void run() {
                ReportFactory.updateAdStatus(mPosId, ad);
            }
        });
    }

    private void preLoadAd() {
        if (mListAd == null || mListAd.isEmpty()) {
            notifyPreloadResult(PRELOAD_FAILED, 124, 0);
            return;
        }

        // The preload listener is replaced on every preload, so only the latest call's count is
        // reported.
        mCommonAdController.setPreloadListener(new CommonAdControllerCenter.PreloadListener() {
            @Override
            public void preloadListener(int num) {
                notifyPreloadResult(PRELOAD_SUCCESS, 0, num);
            }
        });
        // A copy is passed, so later changes to mListAd do not alter the list handed over.
        mCommonAdController.preLoadAds(new ArrayList<>(mListAd));
    }

    public void setPosId(String posId) {
        mPosId = posId;
        // The controller gets the id at once, but an AdRequestController that already exists keeps
        // the id it was built with.
        mCommonAdController.setPosid(posId);
    }

    public void setAdNum(int adsNum) {
        mAdNum = adsNum;
    }
    /**
     * Checks, in order, network, an API level below ICE_CREAM_SANDWICH and an empty position id,
     * reporting the first failure with 115, 127 or 129. Failures go through the load listener even
     * when called from preLoad.
     */
    private boolean checkParams() {
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            notifyResult(FAILED, null, 115);
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyResult(FAILED, null, 127);
            return false;
        } else if (TextUtils.isEmpty(mPosId)) {
            notifyResult(FAILED, null, 129);
            return false;
        }
        return true;
    }
    public void setCommonAdPreLoadListener(CommonPreLoadListener listener) {
        mCommonPreLoadListener = listener;
    }

    public void setCommonAdLoadListener(CommonLoadListener listener) {
        mCommonLoadListener = listener;
    }

    public void setWebViewReadyListener(WebViewReadyListener listener) {
        mWebViewReadyListener = listener;
    }

    public void setRequestMode(int requestMode) {
        this.requestMode = requestMode;
    }

    public void setVideoOnlyWifi(boolean videoOnlyWifi) {
        this.mVideoOnlyWifi = videoOnlyWifi;
    }

    public void loadAd() {
        if (!checkParams()) {
            return;
        }

        // A second request while one is pending is refused with 119; the flag is cleared when the
        // load or preload ends.
        if (isAdLoading) {
            notifyResult(FAILED, null, 119);
            return;
        }
        Logger.d(TAG, "CommonAd ad response loadAd start");
        isAdLoading = true;
        mLoadMode = LoadMode.LOAD;
        mCommonAdController.setListener(new CommonAdControllerListener());
        // Reports the load start; notifyResult later reports success or failure for the same
        // position id.
        BrandReport.report(Const.Event.BS_LOAD, null, mPosId, 0, 0);
        requestAd();
    }

    public void preLoad() {
        if (!checkParams()) {
            return;
        }

        // Same refusal with 119 as loadAd, also reported through the load listener.
        if (isAdLoading) {
            notifyResult(FAILED, null, 119);
            return;
        }
        Logger.d(TAG, "CommonAd ad response preLoad start");
        isAdLoading = true;
        mLoadMode = LoadMode.PRELOAD;
        // The controller listener is left as it is; the preload path uses setPreloadListener in
        // preLoadAd instead.
        requestAd();
    }

    public void setDefaultMute(boolean defaultMute){
        if (mCommonAdController != null){
            mCommonAdController.setDefaultMute(defaultMute);
        }
    }

    private void requestAd() {
        // Built once with the position id current at the first request and reused afterwards,
        // keeping mUsAdListener.
        if (mRequestController == null) {
            mRequestController = new AdRequestController(mPosId);
            mRequestController.setListener(mUsAdListener);
        }
        if (prefabEcpm != null){
            Map<String, String> ex = new HashMap<>();
            // The ecpm goes as its decimal string, so 1.5 becomes "1.5".
            ex.put("bidf", String.valueOf(prefabEcpm));
            mRequestController.setExtraParams(ex);
        }
        mRequestController.setRequestNum(mAdNum);
        mRequestController.setRequestModel(requestMode);
        if (mLoadMode == LoadMode.PRELOAD) {
            mRequestController.setPreload(true);
        }

        mRequestController.load();
    }

    public void onPause() {
        if (mCommonAdController != null) {
            mCommonAdController.onPause();
        }
    }

    public void onResume() {
        if (mCommonAdController != null) {
            mCommonAdController.onResume();
        }
    }

    public void onDestroy() {
        if (mCommonAdController != null) {
            mCommonAdController.onDestroy();
        }

        // Dropping the load listener makes already posted notifications skip their callbacks, and
        // later notifyResult calls post nothing.
        if (mCommonLoadListener != null) {
            mCommonLoadListener = null;
        }
    }

    private void notifyPreloadResult(final int type, final int error, final int num) {
        // Cleared at once on the calling thread, before the listener runs, so a new load can start
        // even when no preload listener is set.
        isAdLoading = false;
        if (mCommonPreLoadListener != null) {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == PRELOAD_SUCCESS) {
                        mCommonPreLoadListener.onAdPreLoaded(num);
                        Logger.d(TAG, "CommonAd ad notifyPreloadResult success");

                    } else if (type == PRELOAD_FAILED) {
                        mCommonPreLoadListener.onAdPreloadFailed(error);
                        Logger.d(TAG, "CommonAd ad notifyPreloadResult failed:" + error);
                    }
                }
            });
        }
    }

    private void notifyResult(final int type, final View view, final int code) {
        // Nothing is posted while no load listener is set, not even WebViewReady events meant for
        // mWebViewReadyListener.
        if (mCommonLoadListener != null) {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onDestroy may have dropped the listener after this was posted, so each
                    // branch checks it again.
                    if (type == LOADED) {
                        // Any earlier ad view is removed so the layout holds only the newest one.
                        removeAllViews();
                        addView(view);
                        if (mCommonLoadListener != null) {
                            mCommonLoadListener.onAdLoaded(CommonAdView.this);
                        }
                        BrandReport.report(Const.Event.BS_LOAD_SUCCESS, null, mPosId, code, 0);
                        Logger.d(TAG, "CommonAd ad notifyResult view success");
                    } else if (type == FAILED) {
                        if (mCommonLoadListener != null) {
                            mCommonLoadListener.onAdFailed(CommonAdView.this, code);
                        }
                        // Success and failure are reported even when the listener was dropped
                        // after posting.
                        BrandReport.report(Const.Event.BS_LOAD_FAIL, null, mPosId, code, 0);
                        Logger.d(TAG, "CommonAd ad notifyResult view failed:" + code);
                    } else if (type == WebViewReady) {
                        if (mWebViewReadyListener != null) {
                            mWebViewReadyListener.onWebViewReady();
                        }
                    } else if (type == SHOW) {
                        if (mCommonLoadListener != null) {
                            mCommonLoadListener.onAdImpression();
                        }
                    } else if (type == CLICK) {
                        if (mCommonLoadListener != null) {
                            mCommonLoadListener.onAdClicked();
                        }
                    }
                }
            });
        }
    }

    public void setBannerNeedPrepareView(boolean bannerNeedPrepareView) {
        mCommonAdController.setBannerNeedPrepareView(bannerNeedPrepareView);
    }

    /**
     * Callbacks from CommonAdControllerCenter for the load path; a new instance is set on every
     * loadAd and loadAdFromList.
     */
    private class CommonAdControllerListener implements CommonAdControllerCenter.CommonAdControlCallBack {
        @Override
        public void onViewPrepared(View view) {
            Logger.d(TAG, "CommonAd onViewPrepared");
            isAdLoading = false;
            notifyResult(LOADED, view, 0);
        }

        @Override
        public void onViewPrepareFailed(int code) {
            Logger.d(TAG, "CommonAd onViewPrepareFailed:" + code);
            // While ads remain, the next one is tried and no failure is reported; only the last
            // failure's code reaches the listener.
            if (mListAd != null && !mListAd.isEmpty()) {
                issueNextAd();
            } else {
                isAdLoading = false;
                notifyResult(FAILED, null, code);
            }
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
     * Registered with the controller only by loadAdFromList.
     */
    private class CommonAdWebViewReadyListener implements CommonAdControllerCenter.WebViewReadyListener {

        @Override
        public void onWebViewReady() {
            notifyResult(WebViewReady, null, 0);
        }
    }

    public interface CommonPreLoadListener {
        void onAdPreLoaded(int count);
        void onAdPreloadFailed(int error);
    }

    public interface CommonLoadListener {
        void onAdLoaded(CommonAdView adview);
        void onAdFailed(CommonAdView adview, int code);
        void onAdImpression();
        void onAdClicked();
    }

    public interface WebViewReadyListener {
        void onWebViewReady();
    }
}
