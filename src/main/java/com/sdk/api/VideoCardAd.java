/*
 * Loads one video ad for a placement and hands back a ready-to-show view, or preloads several ads'
 * materials, reporting each step through BrandReport. A load or preload call checks the network
 * and API level, then loadAdList requests up to DEFAULT_REQUEST_NUM ads through
 * AdRequestController. The returned list is filtered and then walked one ad at a time by
 * loadAdMaterial and loadMaterial, falling through to the next ad on failure. mLoadMode decides
 * which listener the results and errors reach, and mLoadState blocks a second request once it has
 * left IDLE. Playback events from the created view come back through the wrapper built by
 * getVideoCardAdListener, which reports each one before forwarding it to the caller's listener.
 */
package com.sdk.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sdk.imp.BrandsConst;
import com.sdk.imp.UIConfig;
import com.sdk.imp.VCAdMaterialLoader;
import com.sdk.imp.VCAdViewBuilder;
import com.sdk.imp.VCViewBase;
import com.sdk.imp.VastAgent;
import com.sdk.imp.VastModel;
import com.sdk.imp.dislrucache.CacheUtil;
import com.sdk.imp.internal.AdRequestController;
import com.sdk.imp.internal.AdResponse;
import com.sdk.imp.internal.BrandReport;
import com.sdk.imp.internal.ReportFactory;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.Logger;
import com.sdk.utils.NetworkUtil;
import com.sdk.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoCardAd {
    private static final String TAG = VideoCardAd.class.getSimpleName();
    /*
    默认广告过期时间（缓存时间）3600s
    */
    private static final long AD_DEFAULT_CACHE_TIME = 3600L;
    /**
     * Default for mAdShowTime; setAdShowTime replaces it only with a positive value.
     */
    private static final int COUNT_DOWN_SECONDS = 5;

    // 视频缩放方式
    public static final int SCALE_CENTER_INSIDE = 1;
    public static final int SCALE_CENTER_CROP = 2;

    private static final int DEFAULT_PRELOAD_AD_COUNT = 1;

    private Context mContext;
    private String mPosId;
    private Ad mAd;
    /**
     * Set by loadMaterial when in LOAD mode; it is also assigned when view creation returns null,
     * so the getters below can return null even after a material success.
     */
    private VCViewBase mSplashView; //开屏视图
    private BrandVideoCardAdListener mSplashAdListener;
    /**
     * Counts every material success in both modes, including a LOAD success whose view could not
     * be built; notifyPreloadSuccess reports this count.
     */
    private int mLoadedAdCount = 0; //preload功能使用，已经加载成功的广告个数
    private int mPreloadCount = DEFAULT_PRELOAD_AD_COUNT; //默认请求DEFAULT_PRELOAD_AD_COUNT个素材
    private VideoCardAdLoadListener mLoadListener;
    private VideoCardAdPreloadListener mPreloadListener;
    private int mAdShowTime = COUNT_DOWN_SECONDS;
    private boolean mVideoOnlyWifi = false;
    private boolean mClientHandleClickThrough = false;
    private boolean mSkipEnabled = true;
    private boolean mIsImpressioned = false;
    private boolean mClickMp4ToLandingPage = false;
    private boolean mIsHorizontalVideoForbidden = false;
    private boolean mIsVerticalVideoForbidden = false;
    private int mVext = 0;
    private UIConfig mUIConfig = new UIConfig();
    /**
     * Number of ads asked for in each request; all of them may be tried in turn as fallbacks.
     */
    private int DEFAULT_REQUEST_NUM = 20;
    private float mWidthHeightRatio = 0f;
    private long loadTime;
    private long picksAdLoadTime;
    private long preloadTime;
    private String mPkgName;
    private Double prefabEcpm;
    private VastModel mVastModel;

    public void setPrefabEcpm(Double prefabEcpm) {
        this.prefabEcpm = prefabEcpm;
    }

    public String getPkgName() {
        return mAd != null ? mAd.getPkg() : "";
    }

    public float getPrice() {
        return mAd != null ? mAd.getPrice() : 0;
    }

    /**
     * Chooses which listener notifyError reaches and how a material result is handled; every
     * public entry point sets it before any check can fail.
     */
    private LoadMode mLoadMode = LoadMode.LOAD;

    /**
     * Moves IDLE to LOADING_AD to AD_LOADED to LOADING_MATERIAL to MATERIAL_LOADED or READY, or to
     * ERROR; loadAdList refuses to start unless it is still IDLE.
     */
    private LoadState mLoadState = LoadState.IDLE;

    private int requestMode = 1;

    private enum LoadMode {
        LOAD,// 普通加载
        PRELOAD, // 预加载，可指定加载几条广告素材
    }

    private enum LoadState {
        IDLE(0), // 空闲状态，未开始加载
        LOADING_AD(1), // 正在请求广告数据
        AD_LOADED(2), // 广告数据请求成功
        LOADING_MATERIAL(3), // 正在请求广告素材物料（图片，视频）
        MATERIAL_LOADED(4), // 广告素材请求成功
        READY(5), // 可以展示广告
        ERROR(6); // 错误状态，请求广告数据或者请求物料失败

        private int mValue;
        LoadState(int mValue) {
            this.mValue = mValue;
        }

        /**
         * A null argument counts as lower than every state, so this returns true. Otherwise it
         * compares the ordinal values, for example LOADING_AD(1) is bigger than IDLE(0).
         */
        private boolean bigThan(LoadState state) {
            if(state == null) {
                return true;
            }

            return mValue > state.mValue;
        }
    }

    public interface ErrorCallback {
        void onFailed(final int errorCode);
    }

    public interface VideoCardAdLoadListener extends ErrorCallback {
        /**
         * load成功并且materials全部下载完成之后，表示可以立即做展示操作
         * @param adView 开屏视图
         * @param appShowType 横屏还是竖屏，0: 横屏，1: 竖屏
         * @param pcache 广告的pcache值
         */
        void onLoadSuccess(final View adView, final int appShowType, final int pcache);
    }

    public interface VideoCardAdPreloadListener extends ErrorCallback {
        /**
         * 预加载成功回调
         * @param successNum 已经加载成功的个数
         */
        void onLoadSuccess(final int successNum);
    }

    public interface BrandVideoCardAdListener {
        void onImpression();
        void onSkip();
        void onLearnMore(String url);
        void onReplay();
        void onFinished();
        void onKeyPercentProgress(float percent);
    }


    /**
     * Registers a default cache expiry for the placement and, if the disk cache is not yet set up,
     * starts its setup on the IO thread without waiting for it.
     */
    public VideoCardAd(Context context, final String posId, final BrandVideoCardAdListener
            brandVideoCardAdListener) {
        mContext = context;
        mPosId = posId;
        mSplashAdListener = brandVideoCardAdListener;
        MarketConfig.updateDefaultExpiredTimeSeconds(posId, AD_DEFAULT_CACHE_TIME);
        if (!CacheUtil.mIsInitialized) {
            BackgroundThread.runOnIOThread(new Runnable() {
                @Override
                public void run() {
                    CacheUtil.initializeDiskCache(mContext);
                }
            });
        }
    }

    /**
     * 加载广告 load最多只能调用一次，否则返回错误，可通过
     * isLoading()接口判断是否处于加载阶段
     *
     * @param listener 加载广告数据回调
     */

    public void load(final VideoCardAdLoadListener listener) {
        // Mode and listener are set before the checks so that notifyError sends even the early
        // failures to this listener and times them against loadTime.
        mLoadMode = LoadMode.LOAD;
        mLoadListener = listener;
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            notifyError(115);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyError(127);
            return;
        }
        Log.d(TAG, "load: ");
        loadTime =  System.currentTimeMillis();
        doReport(Const.Event.BS_LOAD, 0, 0);
        // An invalid parameter is reported inside checkParameter, so a false result needs no
        // further handling here.
        if (checkParameter()) {
            loadAdList();
        }
    }

    /**
     * The package name is kept for filterPkgAdList, which then keeps only ads whose extension
     * lists this package or lists no package at all.
     */
    public void load(final VideoCardAdLoadListener listener, String pkgNme){
        this.mPkgName = pkgNme;
        load(listener);
    }

    /**
     * 预加载广告，需要调用setPreloadCount(int preloadNum)接口对预加载广告个数设置
     *
     * @param preloadListener 预加载广告数据回调
     */
    public void preload(final VideoCardAdPreloadListener preloadListener) {
        // Mirrors load but routes results to the preload listener and marks the request as
        // preload; a later load or preload is refused by loadAdList once the state has left IDLE.
        mLoadMode = LoadMode.PRELOAD;
        mPreloadListener = preloadListener;
        if(!NetworkUtil.isNetworkAvailable(mContext)){
            notifyError(115);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyError(127);
            return;
        }
        Log.d(TAG, "preload: ");
        preloadTime = System.currentTimeMillis();
        doReport(Const.Event.BS_PRELOAD, 0, 0);
        if (checkParameter()) {
            loadAdList();
        }
    }

    public void preload(final VideoCardAdPreloadListener preloadListener, String pkgNme) {
        this.mPkgName = pkgNme;
        preload(preloadListener);
    }

    public void mute() {
        if (mSplashView != null) {
            mSplashView.mute();
        }
    }

    public void unmute() {
        if (mSplashView != null) {
            mSplashView.unmute();
        }
    }
    /**
     * 设置预加载广告数，如果不设置，默认为DEFAULT_PRELOAD_AD_COUNT，该接口需要在
     * preload(final VideoCardAdPreloadListener preloadListener)之前调用，
     * 其中preloadNum不能小于0，否则该接口不生效
     *
     * @param preloadNum 需要预加载广告个数
     */
    public void setPreloadCount(final int preloadNum) {
        // Zero is accepted; the count is only compared after the first material success, so at
        // least one ad's material is still loaded before success is reported.
        if (preloadNum >= 0) {
            mPreloadCount = preloadNum;
        }
    }

    public void setClientHandleClickThrough(final boolean handle) {
        mClientHandleClickThrough = handle;
    }

    public boolean isClientHandleClickThrough() {
        return mClientHandleClickThrough;
    }

    // 是否成功加载了可用的广告并且可以进行展示，如果该接口返回true，表示可以进行show操作
    public boolean canShow() {
        // Becomes false once the view reports an impression, so each loaded ad passes this check
        // for only one showing.
        return (mAd != null && mAd.isAvailAble() && !mIsImpressioned && NetworkUtil.isNetworkAvailable(mContext));
    }

    // 是否处于加载(下载)广告文件阶段
    public boolean isLoading() {
        // True only for LOADING_AD through MATERIAL_LOADED, values 1 to 4; IDLE, READY and ERROR
        // all give false.
        return mLoadState.bigThan(LoadState.IDLE) && LoadState.READY.bigThan(mLoadState);
    }

    public VastModel getVastModel() {
        return mVastModel;
    }

    public void setSplashAdListener(final BrandVideoCardAdListener listener) {
        // Only fills an empty slot, so a listener passed to the constructor is kept unless destroy
        // has cleared it.
        if (mSplashAdListener == null) {
            mSplashAdListener = listener;
        }
    }

    //返回视频view
    public View getSplashView() {
        if (mSplashView == null) {
            return null;
        }

        return mSplashView;
    }

    public VastAgent getVastAgent() {
        if (mSplashView != null) {
            return mSplashView.getVastAgent();
        }
        return null;
    }

    public void setVideoScaleType(final int scaleType) {
        // UIConfig changes take effect only for views built after the call, because mUIConfig is
        // passed in when the view is created.
        mUIConfig.mVideoScaleType = scaleType;
    }

    public void setShowSkipButton(final boolean show) {
        mUIConfig.mSkipConfig.mShouldShow = show;
    }

    public View getSkipView() {
        if (mSplashView != null ) {
            return mSplashView.getSkipView();
        }
        return null;
    }

    public View getCountDownView() {
        if (mSplashView != null ) {
            return mSplashView.getCountDownVIew();
        }

        return null;
    }

    public void setShowMuteButton(final boolean show) {
        mUIConfig.mMuteConfig.mShouldShow = show;
    }

    public View getMuteView() {
        if (mSplashView != null ) {
            return mSplashView.getMuteView();
        }
        return null;
    }

    public void setShowReplayButton(final boolean show) {
        mUIConfig.mReplayConfig.mShouldShow = show;
    }

    public View getReplayView() {
        if (mSplashView != null ) {
            return mSplashView.getReplayView();
        }
        return null;
    }

    public void setShowLearnMoreButton(final boolean show) {
        mUIConfig.mLearnMoreConfig.mShouldShow = show;
    }

    public View getLearnMoreView() {
        if (mSplashView != null ) {
            return mSplashView.getLearnMoreView();
        }

        return null;
    }

    public void setShowProgressBar(final boolean show) {
        mUIConfig.mProgressBarConfig.mShouldShow = show;
    }

    public View getProgressBarView() {
        if (mSplashView != null ) {
            return mSplashView.getProgressBarView();
        }
        return null;
    }

    public void setShowSponsoredView(final boolean show) {
        mUIConfig.mSponsoredConfig.mShouldShow = show;
    }

    public View getSponsoredView() {
        if (mSplashView != null ) {
            return mSplashView.getSponsoredView();
        }
        return null;
    }

    public void setShowCountDownView(final boolean show) {
        mUIConfig.mCountDownViewConfig.mShouldShow = show;
    }

    public int getAppShowType() {
        return mAd != null ? mAd.getAppShowType() : 0;
    }

    /*
     * 设置视频尺寸比例，比如比例为16：9的视频，传入16.0f/9
     */
    public void setVideoAspectRatio(final float ratio) {
        // Stored for views created later and also pushed to a view that already exists.
        mWidthHeightRatio = ratio;
        if (mSplashView != null) {
            mSplashView.setVideoAspectRatio(ratio);
        }
    }

    /*
     * 获得视频尺寸比例
     */
    public float getVideoAspectRatio() {
        return mWidthHeightRatio;
    }

    public String getExtension() {
        if (mAd == null) {
            return "";
        }

        return mAd.getExtension();
    }

    public void onPause() {
        if (mSplashView != null) {
            mSplashView.onPause();
        }
    }

    public void onResume() {
        if (mSplashView != null) {
            mSplashView.onResume();
        }
    }

    private boolean checkParameter() {
        // Sends error code 129 through notifyError, so the listener for the current mode is told.
        if (TextUtils.isEmpty(mPosId) || mContext == null) {
            Log.e(TAG, "checkParameter: invalid parameter");
            notifyError(129);
            return false;
        }

        return true;
    }

    private void loadAdList() {
        Log.d(TAG, "loadAdList: ");

        // The network is checked again here because loadCommonAd does not come through this path
        // and callers of loadAdList may not share the earlier check.
        if(!NetworkUtil.isNetworkAvailable(mContext)){
            Log.e(TAG, "loadAdList: network unavailable");
            notifyError(115);
            return;
        }

        // A second load or preload on the same instance fails with code 119, and because the
        // caller has already replaced the listener, the new listener receives that error.
        if (mLoadState.bigThan(LoadState.IDLE)) {
            Log.e(TAG, "loadAdList: load/preload can only be called one time");
            notifyError(119);
            return;
        }

        mLoadState = LoadState.LOADING_AD;
        // Start time for the request stage alone; loadTime and preloadTime time the whole call.
        picksAdLoadTime = System.currentTimeMillis();
        doReport(Const.Event.LOAD_PICKS_AD_START, 0, 0);
        final AdRequestController adRequestController = new AdRequestController(mPosId);
        adRequestController.setRequestModel(requestMode);
        adRequestController.setRequestNum(DEFAULT_REQUEST_NUM);
        // Only when mVext equals 3000 is the extra parameter reward=1 sent.
        if(mVext == 3000){
            Map<String,String> exMap = new HashMap<>();
            exMap.put("reward","1");
            adRequestController.setExtraParams(exMap);
        }
        if(prefabEcpm != null){
            Map<String, String> exMap = new HashMap<>();
            exMap.put("bidf", String.valueOf(prefabEcpm));
            adRequestController.setExtraParams(exMap);
        }
        if (mLoadMode == LoadMode.PRELOAD) {
            adRequestController.setPreload(true);
        }
        adRequestController.setListener(new AdRequestController.UsAdListener() {
            public void onAdLoaded(AdResponse response) {
                Log.d(TAG, "onAdLoaded: ");
                mLoadState = LoadState.AD_LOADED;
                // Copying into a new ArrayList lets the filters below remove entries without
                // touching the list held by the response.
                ArrayList<Ad> adList = new ArrayList<>(response.getAds());

                // An empty response is error 124; ads that arrive but are all filtered out give
                // error 120 instead, with a separate fail report carrying 108.
                if (adList.isEmpty()) {
                    mLoadState = LoadState.ERROR;
                    notifyError(124);
                } else {
                    doReport(Const.Event.LOAD_PICKS_AD_SUCCESS, 0,System.currentTimeMillis() - picksAdLoadTime);
                    Log.d(TAG, "onAdLoaded: loaded ad count = " + adList.size());
                    adList = filterAdList(adList);
                    // The package filter runs only after the validity filter and only when a
                    // package name was given, so it narrows ads that are already valid.
                    if (mPkgName != null && !mPkgName.isEmpty()) {
                        adList = filterPkgAdList(adList);
                    }
                    if (adList.isEmpty()) {
                        doReport(Const.Event.LOAD_PICKS_AD_FAIL, 108,System.currentTimeMillis() - picksAdLoadTime);
                        Log.e(TAG, "onAdLoaded: no valid ad after filtered(adList == null)");
                        mLoadState = LoadState.ERROR;
                        notifyError(120);
                    } else {
                        loadAdMaterial(adList);
                    }
                }
            }

            // The request's own error code goes both to the report and to the caller unchanged.
            public void onFailed(AdResponse response) {
                Log.e(TAG, "onFailed: loadAdList error = " + response.getErrorCode());
                mLoadState = LoadState.ERROR;
                doReport(Const.Event.LOAD_PICKS_AD_FAIL, response.getErrorCode(),System.currentTimeMillis() - picksAdLoadTime);
                notifyError(response.getErrorCode());
            }
        });

        adRequestController.load();
    }

    /**
     * Each ad removed here is also marked ABANDON on the IO thread by setAdShown; the list passed
     * in is changed in place and returned.
     */
    private ArrayList<Ad> filterAdList(ArrayList<Ad> adList) {
        for (Iterator<Ad> iterator = adList.iterator(); iterator.hasNext(); ) {
            Ad ad = iterator.next();
            if(!checkAdIsValid(ad)) {
                Log.d(TAG, "filterAdList: filter invalid ad, title = " + ad.getTitle());
                setAdShown(ad);
                iterator.remove();
            }
        }
        return adList;
    }

    /**
     * Removes ads for which checkAppStr returns false; ads whose extension names no package stay.
     */
    private ArrayList<Ad> filterPkgAdList(ArrayList<Ad> adList) {
        for (Iterator<Ad> iterator = adList.iterator(); iterator.hasNext(); ) {
            Ad ad = iterator.next();
            Logger.d(TAG, "app locker get ad:" + ad.getPkg());
            if (!checkAppStr(ad.getExtension(), mPkgName)) {
                iterator.remove();
            }
        }

        return adList;
    }


    /**
     * The status update is posted to the IO thread and not awaited, so filtering and fallback go
     * on at once.
     */
    private void setAdShown(final Ad ad) {
        BackgroundThread.postOnIOThread(new Runnable() {
            @Override
            public void run() {
                ReportFactory.updateAdStatus(ad.getPosid(), ad, AdStatus.ABANDON);
            }
        });
    }

    /**
     * Only video ads, appShowType 3, can pass. A square video such as 720x720 goes to the
     * horizontal check because width >= height.
     */
    private boolean checkAdIsValid(final Ad ad) {
        if(ad == null){
            Log.e(TAG,"checkAdIsValid: ad == null");
            return false;
        }

        // 3: 视频广告
        if (ad.getAppShowType() == 3) {
            if (ad.getWidth() >= ad.getHeight()) { // 横屏视频
                return checkHorizontalVideoAd(ad);
            }
            return checkVerticalVideoAd(ad);
        }

        return false;
    }

    public void setVext(final int vext) {
        mVext = vext;
    }

    public void setVerticalVideoForbidden(boolean isForbidden) {
        mIsVerticalVideoForbidden = isForbidden;
    }

    public void setHorizontalVideoForbidden(boolean isForbidden) {
        mIsHorizontalVideoForbidden = isForbidden;
    }

    private boolean checkHorizontalVideoAd(final Ad ad) {
       // Both orientation checks need non-empty HTML and an orientation not turned off by the
       // matching setter.
       return !TextUtils.isEmpty(ad.getHtml()) && !mIsHorizontalVideoForbidden;
    }

    private boolean checkVerticalVideoAd(final Ad ad) {
        return !TextUtils.isEmpty(ad.getHtml()) && !mIsVerticalVideoForbidden;
    }

    public void setVideoOnlyWifi(boolean isVideoOnlyForWifi) {
        mVideoOnlyWifi = isVideoOnlyForWifi;
    }

    public boolean getVideoOnlyWifi() {
        return mVideoOnlyWifi;
    }

    public void setRequestMode(int mode) {
        requestMode = mode;
    }

    public void setClickMp4ToLandingPage(boolean clickToLandingPage) {
        mClickMp4ToLandingPage = clickToLandingPage;
    }

    public boolean ismClickMp4ToLandingPage() {
        return mClickMp4ToLandingPage;
    }

    /**
     * Takes the first remaining ad off the shared list and loads it, so each retry works on a
     * shorter list. A null or empty list ends the chain with error 124.
     */
    private void loadAdMaterial(final List<Ad> adList) {
        Log.d(TAG, "loadAdMaterial: ");
        mLoadState = LoadState.LOADING_MATERIAL;
        if (adList == null || adList.isEmpty()) {
            notifyError(124);
            return;
        }
        Ad ad = adList.remove(0);
        loadMaterial(ad, adList);
    }

    /**
     * Material load callback; adList holds the ads not yet tried and is null when called from
     * loadCommonAd.
     */
    private void loadMaterial(final Ad  ad, final List<Ad> adList) {
        VCAdMaterialLoader.VCAdMaterialLoadListener listener = new VCAdMaterialLoader.VCAdMaterialLoadListener() {

            @Override
            public void onSuccess(final HashMap<String, String> materials, final VastModel vastModel) {
                ++mLoadedAdCount;
                switch (mLoadMode) {
                    case LOAD:
                        // The view is built with this instance, the wrapped event listener, the
                        // current UI config and the package name.
                        VCViewBase splashView = VCAdViewBuilder.createSplashView(mContext,
                                VideoCardAd.this,
                                ad,
                                materials,
                                vastModel,
                                getVideoCardAdListener(),
                                mUIConfig,
                                mPkgName);
                        mSplashView = splashView;
                        mVastModel = vastModel;
                        if (splashView == null) {
                            Log.d(TAG, "onSuccess: create splash view failed, will try to load next ad");
                            // When the view cannot be built and no ads remain, the error is 124. A
                            // null adList also falls through to loadAdMaterial, which reports the
                            // same code.
                            if (adList != null && adList.isEmpty()) {
                                notifyError(124);
                            } else {
                                loadAdMaterial(adList);
                            }

                        } else {
                            mLoadState = LoadState.MATERIAL_LOADED;
                            mAd = ad;
                            // Strictly wider than tall gives 0, horizontal; otherwise 1, so a
                            // square video such as 720x720 reports 1.
                            int showType = ad.getWidth() > ad.getHeight() ? 0 : 1;
                            notifyLoadSuccess(splashView, showType, mAd.getPcache());
                        }
                        break;
                    case PRELOAD:
                        // Example with mPreloadCount 2 and three ads: the first success gives
                        // count 1 and loads the next, the second gives 2 and reports success. If
                        // the list runs out first, success is reported with whatever count was
                        // reached.
                        if (adList != null && adList.isEmpty()) {
                            notifyPreloadSuccess();
                        } else {
                            if (mLoadedAdCount >= mPreloadCount) {
                                notifyPreloadSuccess();
                            } else {
                                loadAdMaterial(adList);
                            }
                        }
                        break;
                    default: break;
                }

            }

            @Override
            public void onFailed(InternalAdError error) {
                // An ad is abandoned only while Wi-Fi is active, where the failure is put down to
                // the ad data; on other networks it is not marked.
                if (NetworkUtil.isWiFiActive(mContext)) {
                    Log.d(TAG, "onFailed: network is ok, so we consider that the ad data has error");
                    setAdShown(ad);
                }
                switch (mLoadMode) {
                    case LOAD:
                        // In LOAD mode only the last ad's material error code reaches the caller;
                        // earlier failures just move on to the next ad.
                        if (adList == null || adList.isEmpty()) {
                            Log.e(TAG, "onFailed: load material failed");
                            mLoadState = LoadState.ERROR;
                            notifyError(error.getErrorCode());
                        } else {
                            Log.e(TAG, "onFailed: last ad failed to load material, try to load next, errorcode=" + error.getErrorCode());
                            loadAdMaterial(adList);
                        }
                        break;
                    case PRELOAD:
                        // Reaching the end of the list counts as success if any earlier ad loaded.
                        // For example, a success then two failures still reports success with
                        // count 1.
                        if (adList != null && adList.isEmpty()) {
                            if (mLoadedAdCount > 0) { //部分或者全部预加载成功需要调用onLoadSuccess
                                notifyPreloadSuccess();
                            } else {
                                notifyError(error.getErrorCode());
                            }
                        } else {
                            loadAdMaterial(adList);
                        }
                        break;
                    default: break;
                }
            }
        };

        VCAdMaterialLoader.loadMaterialInternal(this, mContext, ad, listener);
    }

    /**
     * Returns true when no package filter is set or the extension names no package. Otherwise the
     * value of "app" is read as text, parsed as a JSON array and compared exactly. For example,
     * with mPkgName com.b and an "app" array of com.a and com.b, the result is true; a parse
     * failure gives false.
     */
    private  boolean checkAppStr(final String exStr, final String appName) {
        if (TextUtils.isEmpty(appName) || checkExAppStrIsNull(exStr)) {
            return true;
        }

        try {
            JSONObject exObj = new JSONObject(exStr);
            String appS = exObj.optString("app", "");
            JSONArray jsonArray = new JSONArray(appS);
            for (int i = 0; i < jsonArray.length(); i++) {

                Log.d(TAG, "check app pkgName:" + appName + ",app str:" + jsonArray.get(i));
                if (appName.equals(jsonArray.get(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns true for empty text, a missing or empty "app", an empty array, or an array whose
     * entries are all empty strings. Any non-empty entry gives false. A non-string entry makes the
     * cast throw, which is caught and gives false.
     */
    private  boolean checkExAppStrIsNull(final String exStr) {
        if (TextUtils.isEmpty(exStr)) {
            return true;
        }
        try {
            JSONObject exObj = new JSONObject(exStr);
            String appS = exObj.optString("app", "");
            Log.d(TAG, "extension app:" + appS);
            if (TextUtils.isEmpty(appS)) {
                return true;
            }

            JSONArray jsonArray = new JSONArray(appS);

            if (jsonArray.length() <= 0) {
                return true;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                String tmp = (String) jsonArray.get(i);
                if (!TextUtils.isEmpty(tmp)) {
                    return false;
                }
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Built once for each created view. Each callback reports its event, except
     * onKeyPercentProgress, and then forwards to the caller's listener if destroy has not cleared
     * it.
     */
    private BrandVideoCardAdListener getVideoCardAdListener() {
        return new BrandVideoCardAdListener() {
            @Override
            public void onImpression() {
                Log.d(TAG, "onImpression: ");
                // Setting this makes canShow return false from now on.
                mIsImpressioned = true;
                doReport(Const.Event.BS_IMPRESSION, BrandsConst.SUCCESS_IMPRESSION, 0);
                if (mSplashAdListener != null) {
                    mSplashAdListener.onImpression();
                }
            }

            @Override
            public void onSkip() {
                Log.d(TAG, "splash ad view on skip clicked");
                doReport(Const.Event.BS_SKIP, BrandsConst.SPLASH_CLICK_SKIP, 0);
                if (mSplashAdListener != null) {
                    mSplashAdListener.onSkip();
                }
            }

            @Override
            public void onLearnMore(String url) {
                Log.d(TAG, "splash ad view on clicked: url = " + url);
                doReport(Const.Event.BS_LEARN_MORE, BrandsConst.CLICK_VIEW, 0);
                if (mSplashAdListener != null) {
                    mSplashAdListener.onLearnMore(url);
                }
            }

            @Override
            public void onReplay() {
                Log.d(TAG, "splash ad view on replay");
                doReport(Const.Event.BS_REPLAY, BrandsConst.VIDEO_REPLAY, 0);
                if (mSplashAdListener != null) {
                    mSplashAdListener.onReplay();
                }
            }

            @Override
            public void onFinished() {
                Log.d(TAG, "splash ad view end impression");
                doReport(Const.Event.BS_FINISHED, BrandsConst.SUCCESS_IMPRESSION_END, 0);
                if (mSplashAdListener != null) {
                    mSplashAdListener.onFinished();
                }
            }

            @Override
            public void onKeyPercentProgress(final float percent) {
                Log.d(TAG, "splash ad view onKeyPercentProgress");
                if (mSplashAdListener != null) {
                    mSplashAdListener.onKeyPercentProgress(percent);
                }
            }
        };
    }

    /**
     * The state becomes READY before the caller is told. The listener is checked again inside the
     * posted task because destroy may clear it before the UI thread runs it.
     */
    private void notifyLoadSuccess(final View splashView,
                                  final int appShowType,
                                  final int pcache) {
        mLoadState = LoadState.READY;
        doReport(Const.Event.BS_LOAD_SUCCESS, 0,System.currentTimeMillis() - loadTime);
        if (mLoadListener != null) {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoadListener != null) {
                        mLoadListener.onLoadSuccess(splashView, appShowType, pcache);
                    }
                }
            });
        }
    }

    /**
     * Reads mLoadedAdCount when the UI task runs, not when it is posted.
     */
    private void notifyPreloadSuccess() {
        mLoadState = LoadState.READY;
        doReport(Const.Event.BS_PRELOAD_SUCCESS, 0,System.currentTimeMillis() - preloadTime);
        if (mPreloadListener != null) {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPreloadListener != null) {
                        mPreloadListener.onLoadSuccess(mLoadedAdCount);
                    }
                }
            });
        }
    }

    /**
     * The error report and the callback both follow mLoadMode, so the mode must be set before any
     * path can fail. The callback is posted to the UI thread.
     */
    private void notifyError(final int errorCode) {
        ErrorCallback errorCallback = null;
        Const.Event event = null;
        switch (mLoadMode) {
            case LOAD:
                errorCallback = mLoadListener;
                event = Const.Event.BS_LOAD_FAIL;
                doReport(event, errorCode,System.currentTimeMillis() - loadTime);
                break;
            case PRELOAD:
                errorCallback = mPreloadListener;
                event = Const.Event.BS_PRELOAD_FAIL;
                doReport(event, errorCode,System.currentTimeMillis() - preloadTime);
                break;
            default: break;
        }

        final ErrorCallback finalErrorCallback = errorCallback;
        if (finalErrorCallback != null) {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalErrorCallback != null) {
                        finalErrorCallback.onFailed(errorCode);
                    }
                }
            });
        }
    }

    public String getPosId() {
        return mPosId;
    }

    /**
     * Returns this so the call can be chained; values of zero or less are ignored.
     */
    public VideoCardAd setAdShowTime(final int seconds) {
        if (seconds > 0) {
            mAdShowTime = seconds;
        }
        return this;
    }

    public void setSkipEnabled(boolean enabled) {
        mSkipEnabled = enabled;
    }

    public boolean isSkipEnabled() {
        return mSkipEnabled;
    }

    /**
     * Sends empty video length and URL fields. mAd is still null at the request stage, so those
     * reports carry no ad.
     */
    public void doReport(Const.Event event,int errcode,long duration) {
        Map<String, String> baseExt = new HashMap<>();
        baseExt.put("video_length", "");
        baseExt.put("video_url", "");
        BrandReport.report(event, mAd, mPosId, errcode,duration, baseExt);
    }

    /**
     * Same as the overload above, but fills the video length and URL fields from the caller.
     */
    public void doReport(Const.Event event,int errcode,long duration,long videoLength,String videoUrl) {
        Map<String, String> baseExt = new HashMap<>();
        baseExt.put("video_length", String.valueOf(videoLength));
        baseExt.put("video_url", videoUrl);
        BrandReport.report(event, mAd, mPosId, errcode,duration, baseExt);
    }

    public int getAdShowTime() {
        return mAdShowTime;
    }

    /**
     * Clearing the listeners makes any success or error task already posted to the UI thread skip
     * its callback.
     */
    public void destroy() {
        Log.d(TAG, "destroy: ");
        mSplashAdListener = null;
        mLoadListener = null;
        mPreloadListener = null;

        if (mSplashView != null) {
            mSplashView.destroy();
            mSplashView = null;
        }
    }

    /*
     * 加载普通广告，和load接口功能类似只是加了一个 ad,直接加载广告素材，不加载广告数据，
     *
     */
    public void loadCommonAd(Ad ad, VideoCardAdLoadListener listener) {
        // mAd is set before any check, so canShow and the getters reflect this ad even if loading
        // then fails. The placement id is also taken from the ad.
        mAd = ad;
        mLoadMode = LoadMode.LOAD;
        mLoadListener = listener;
        mPosId = ad.getPosid();
        loadTime = System.currentTimeMillis();
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            notifyError(115);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyError(127);
            return;
        }
        Log.d(TAG, "load: ");
        doReport(Const.Event.BS_LOAD, 0, 0);
        if (checkParameter()) {
            // Skips the request stage and the one-call guard in loadAdList. The state stays IDLE
            // until the material succeeds, and the null list means a failure ends the load with no
            // fallback.
            loadMaterial(ad, null);
        }
    }

}
