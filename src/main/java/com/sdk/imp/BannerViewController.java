/*
 * Loads banner ads for one placement. A request fetches up to ten ads into a queue. Each queued ad
 * is then tried in turn: its HTML is Base64-decoded and passed to a CustomEventBannerAdapter on
 * the UI thread, and ads that fail are dropped and marked abandoned until one parses. The
 * mBannerLoading flag marks one active load cycle. loadAd or loadFromAdList sets it, and
 * notifyLoaded, notifyPrepareFailed or notifyFailed clears it, so only the first outcome of a
 * cycle reaches the UsControllCallBack. A Timer started by loadAd reports failure 128 after
 * mLoadTimeout unless a result stops it first.
 */
package com.sdk.imp;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.sdk.api.AdSdk;
import com.sdk.api.AdStatus;
import com.sdk.api.Const;
import com.sdk.imp.base.HtmlBannerWebView;
import com.sdk.imp.base.mraid.MraidBridge;
import com.sdk.imp.internal.AdRequestController;
import com.sdk.imp.internal.AdResponse;
import com.sdk.imp.internal.BrandReport;
import com.sdk.imp.internal.ReportFactory;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.market.MarketUtils;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.DeviceUtils;
import com.sdk.utils.Logger;
import com.sdk.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * control bannerAds preload and prepared statement
 * call back single ad which is already prepared if config is not loadWebview
 *
 */
public class BannerViewController {

    /**
     * Receives results from the AdRequestController. On success it appends the ads to the queue,
     * reports them as prepared and, when webview preparation is enabled, starts building the first
     * banner. A null response is sent to onFailed.
     */
    private AdRequestController.UsAdListener mListener;
    /**
     * 加载超时时间
     */
    private static final int DEFAULT_TIME_OUT = 1000 * 60 * 10;


    private static final String AD_EXTENSION_H5 = "1";
    private static final String AD_EXTENSION_MRAID = "2";
    /**
     * Passed to setRequestNum, so each request asks for this many ads.
     */
    private static final int AD_NUMBER = 10;

    /**
     * Queue of candidate ads. issueNextLoadBanner removes from the head, and notifyAdPrepared
     * reads the head without removing it.
     */
    private List<Ad> mListAd = new ArrayList<Ad>();
    private String mPosId;
    private AdRequestController mRequestController;
    private Context mContext;
    private BannerControllerListener mBannerControllerListener;
    private UsControllCallBack mUsControllCallBack;
    private Double prefabEcpm;
    private int requestMode = 1;
    /**
     * Set only when notifyLoaded accepts a view that setViewSize could size.
     */
    private boolean mIsWebViewPrepared = false;
    /**
     * True from the start of a load cycle until its first success or failure notice. Any load call
     * made while it is true is ignored.
     */
    private boolean mBannerLoading = false;
    private MraidBridge.MraidWebView mMraidWebView;
    private HtmlBannerWebView htmlBannerWebView;
    /**
     * Milliseconds, because Timer.schedule takes a delay in milliseconds; the default is 600000,
     * which is ten minutes.
     */
    private int mLoadTimeout = DEFAULT_TIME_OUT;
    private int mIABType = 1;
    private Timer mTimeoutTask;
    /**
     * When true, fetched or cached ads go straight on to building a banner view. When false,
     * callers only get onAdPrepared, and the view is built later through preparedWebview.
     */
    private boolean mNeedPrepareWebView = true;
    /**
     * Makes the first preparedWebview call always build a view; later calls build one only when
     * mNeedPrepareWebView is false.
     */
    private boolean amberForcePrepare = false;
    /**
     * Written by parseHtmlData and read when the posted UI runnable runs, together with isMraidAd.
     */
    private String adHtmlStr = "";
    private boolean isMraidAd = false;

    public BannerViewController(Context context) {
        this.mContext = context;
        mListener = new AdRequestController.UsAdListener() {

            @Override
            public void onAdLoaded(AdResponse adResponse) {
                // A null response is routed to onFailed so the failure callback still fires.
                if (adResponse != null) {
                    Logger.d("UsBannerView", "banner ad response load success:" + mNeedPrepareWebView);
                    mListAd.addAll(adResponse.getAds());
                    if (mListAd.size() > 0) {
                        adPrepared();
                    }
                    // In this mode the banner view is built right away from the head of the queue.
                    if (mNeedPrepareWebView) {
                        issueNextLoadBanner();
                    }
                    Map map = new HashMap();
                    map.put("need_prepare_webview", mNeedPrepareWebView ? "1" : "0");
                    map.put("ad_count", "" + adResponse.getAds().size());
                    BrandReport.report(Const.Event.BannerViewController_onAdLoaded, null, mPosId, 0, 0, map);
                } else {
                    onFailed(adResponse);
                }
            }

            @Override
            public void onFailed(AdResponse adResponse) {
                // Used when the response carries no error code of its own.
                int errorCode = 124;
                if (adResponse != null) {
                    errorCode = adResponse.getErrorCode();
                    Logger.e("UsBannerView", "banner ad response load error :" + errorCode);
                }
                notifyPrepareFailed(errorCode);
                Map map = new HashMap();
                map.put("need_prepare_webview", mNeedPrepareWebView ? "1" : "0");
                BrandReport.report(Const.Event.BannerViewController_onFailed, null, mPosId, 0, 0, map);
            }
        };
    }

    public boolean needPrepareWebView() {
        return mNeedPrepareWebView;
    }


    public boolean isIsWebViewPrepared() {
        return mIsWebViewPrepared;
    }

    public void setPrefabEcpm(Double prefabEcpm) {
        this.prefabEcpm = prefabEcpm;
    }

    public void setIABType(int IABType) {
        this.mIABType = IABType;
    }

    public void setPosId(String posId) {
        mPosId = posId;
    }


    public void setNeedPrepareView(boolean needPrepareWebview) {
        this.mNeedPrepareWebView = needPrepareWebview;
    }


    public void setBannerControllCallBack(UsControllCallBack callback) {
        mUsControllCallBack = callback;
    }

    public BannerControllerListener getBannerControllerListener() {
        return mBannerControllerListener;
    }

    /**
     * Zero or negative values are ignored and the previous timeout is kept; the value takes effect
     * at the next startTimeoutTask.
     */
    public void setLoadTimeout(int loadTimeout) {
        if (loadTimeout > 0) {
            this.mLoadTimeout = loadTimeout;
        }
    }

    /**
     * Only modes 1, 2 and 3 are accepted; any other value leaves the current mode in place.
     */
    public void setRequestMode(int mode) {
        if (mode == 1 || mode == 3 || mode == 2) {
            this.requestMode = mode;
        }
    }


    /**
     * Serves cached ads if the queue is not empty, otherwise sends a network request. Either way
     * the result arrives later through UsControllCallBack.
     */
    public void loadAd() {
        if (mBannerLoading) {
            return;
        }
        mBannerLoading = true;
        // Starts before the placement check, but notifyPrepareFailed stops the timer again, so an
        // empty placement leaves no timer running.
        startTimeoutTask();
        if (TextUtils.isEmpty(mPosId)) {
            notifyPrepareFailed(129);
            return;
        }
        // Ads left from an earlier response or added through setCommonAd are used without a new
        // request.
        if (!mListAd.isEmpty()) {
            Logger.d("UsBannerView", "banner has cache ad data");
            notifyAdPrepared();
            if (mNeedPrepareWebView) {
                issueNextLoadBanner();
            }

        } else {
            // Created lazily and then reused, so the listener and request count are set only once
            // per controller.
            if (mRequestController == null) {
                mRequestController = new AdRequestController(mPosId);
                mRequestController.setRequestNum(AD_NUMBER);
                mRequestController.setListener(mListener);
            }
            // Sends the preset eCPM as the "bidf" request parameter when one has been set.
            if (prefabEcpm != null) {
                Map map = new HashMap();
                map.put("bidf", String.valueOf(prefabEcpm));
                mRequestController.setExtraParams(map);
            }
            // Applied before every load, so setRequestMode changes affect the next request.
            mRequestController.setRequestModel(requestMode);
            mRequestController.load();
            HashMap<String, String> extra = new HashMap<>();
            BrandReport.report(Const.Event.BannerViewController_loadAd, null, mPosId, 0, 0, extra);
        }
    }

    /**
     * The first call always builds a view and sets amberForcePrepare. Later calls do nothing while
     * mNeedPrepareWebView is true, because in that mode loadAd and onAdLoaded already build the
     * view.
     */
    public void preparedWebview() {
        if (!amberForcePrepare) {
            Logger.d("UsBannerView", "prepareLoad");
            issueNextLoadBanner();
            amberForcePrepare = true;
            return;
        }
        if (mNeedPrepareWebView) {
            return;
        }
        issueNextLoadBanner();

    }

    /**
     * Cancels any pending timer first, so at most one timeout is active. The task runs on the
     * Timer's own thread, and notifyPrepareFailed moves the callback to the UI thread.
     */
    private void startTimeoutTask() {
        stopTimeoutTask();
        Log.d("UsBannerView", "startTimeoutTask: ");
        mTimeoutTask = new Timer();
        mTimeoutTask.schedule(new TimerTask() {
            @Override
            public void run() {
                stopTimeoutTask();
                notifyPrepareFailed(128);
            }
        }, mLoadTimeout);
    }

    private void stopTimeoutTask() {
        Log.d("UsBannerView", "stopTimeoutTask: ");
        if (mTimeoutTask != null) {
            // cancel discards the scheduled task and ends the Timer thread; clearing the field
            // lets startTimeoutTask create a fresh Timer.
            mTimeoutTask.purge();
            mTimeoutTask.cancel();
            mTimeoutTask = null;
        }
    }


    private void adPrepared() {
        if (mListAd != null && !mListAd.isEmpty()) {
            notifyAdPrepared();
        }
    }

    /**
     * Tries queued ads one at a time and recurses after each ad that cannot be parsed, marking it
     * ABANDON. For example, three unusable ads lead to three recursions and then
     * notifyPrepareFailed(124) once the queue is empty. A null entry is removed without going on
     * to the next ad.
     */
    private void issueNextLoadBanner() {
        if (mListAd != null && !mListAd.isEmpty()) {
            Ad ad = mListAd.remove(0);
            if (ad != null && !loadBannerFromAd(ad)) {
                Logger.d("UsBannerView", "banner has cache ad data");
                ReportFactory.updateAdStatus(mPosId, ad, AdStatus.ABANDON);
                issueNextLoadBanner();
            }
        } else {
            notifyPrepareFailed(124);
        }
    }

    /**
     * 装载广告列表,通过加载webview对item进行筛选
     */
    public void loadFromAdList(List<Ad> listAd) {
        // Ignored during an active cycle or for a null or empty list. No timeout timer is started
        // on this path.
        if (!mBannerLoading && listAd != null && !listAd.isEmpty()) {
            mBannerLoading = true;
            mListAd.addAll(listAd);
            issueNextLoadBanner();
        }
    }

    /**
     * Returns true once parseHtmlData has posted the adapter. That does not mean the banner has
     * rendered; the real outcome arrives through BannerControllerListener.
     */
    public boolean loadBannerFromAd(Ad ad) {
        //将广告数据转换为view
        if (ad == null) {
            return false;
        }
        // Ads of the wrong show type, or with empty HTML, are reported with their extension and
        // show type, and the caller then moves on to the next ad.
        if (!isBannerAdData(ad)) {
            Logger.e("UsBannerView", ad.getTitle() + " is not banner ad,ad extension :" +
                    ad.getExtension() + ",showtype:" + ad.getAppShowType());
            Map map = new HashMap();
            map.put("need_prepare_webview", mNeedPrepareWebView ? "1" : "0");
            map.put("ad_extension", ad.getExtension());
            map.put("showType", "" + ad.getAppShowType());
            BrandReport.report(Const.Event.BannerViewController_loadBannerFromAd, null, mPosId, 0, 0, map);
            return false;
        }
        return parseHtmlData(ad);
    }


    /**
     * An ad counts as a banner only with show type 2 and non-empty HTML.
     */
    public boolean isBannerAdData(Ad ad) {
        return ad != null
                && ad.getAppShowType() == 2
                && !ad.getHtml().isEmpty();
    }

    /**
     * 解析html返回的是否是空广告
     */
    private boolean parseHtmlData(Ad adData) {
        // This report is sent before any checks, so it includes the raw HTML even when parsing
        // then fails.
        Map map = new HashMap();
        map.put("need_prepare_webview", mNeedPrepareWebView ? "1" : "0");
        map.put("html", adData.getHtml());
        BrandReport.report(Const.Event.BannerViewController_parseHtmlData, null, mPosId, 0, 0, map);
        if (adData == null || mContext == null || TextUtils.isEmpty(adData.getHtml())) {
            return false;
        }
        byte[] decode;
        // Base64.decode throws IllegalArgumentException on bad input. Returning false makes
        // issueNextLoadBanner abandon this ad and try the next one.
        try {
            decode = Base64.decode(adData.getHtml(), Base64.DEFAULT);
        } catch (Exception exception) {
            Logger.d("UsBannerView", "banner Base64 decode html error");
            return false;
        }
        if (decode != null && decode.length != 0) {
            // The test-model switches replace the decoded markup. The forced MRAID test model also
            // sets the MRAID flag regardless of the ad.
            if (AdSdk.isForceUseMraidTestModel()) {
                adHtmlStr = AdSdk.mraidTestModel;
                isMraidAd = true;
            } else {
                adHtmlStr = new String(decode);
                // An fw value of 5 marks the ad as MRAID, which the adapter receives as its
                // isMraidAd argument.
                isMraidAd = (adData.getFw() == 5);

                if (AdSdk.isTestDataEnable() && !TextUtils.isEmpty(MockBannerData.bannerMockData)) {
                    adHtmlStr = MockBannerData.bannerMockData;
                }

            }
            // A new listener is created for each parsed ad and replaces the previous one;
            // setViewSize later reads the ad dimensions from it.
            mBannerControllerListener = new BannerControllerListener(adData);
            // The runnable reads mContext, adHtmlStr, isMraidAd and mPosId when it runs, not when
            // it is posted.
            ThreadHelper.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomEventBannerAdapter customEventBannerAdapter = new CustomEventBannerAdapter(mContext, mBannerControllerListener, adHtmlStr, isMraidAd, mPosId);
                    customEventBannerAdapter.loadAd();
                }
            });
            return true;
        } else {
            Logger.d("UsBannerView", "banner parse html is empty");
            return false;
        }
    }

    /**
     * The timer is stopped here only when no view will be built. Otherwise the cycle, and its
     * timeout, continue until notifyLoaded or a failure.
     */
    private void notifyAdPrepared() {
        if (!mNeedPrepareWebView) {
            stopTimeoutTask();
        }
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the head of the queue when the runnable runs, which can differ from the
                // head at call time, and passes null if the queue is empty by then.
                if (mBannerLoading && mUsControllCallBack != null) {
                    Ad ad = null;
                    if (mListAd != null && !mListAd.isEmpty()) {
                        ad = mListAd.get(0);
                    }
                    mUsControllCallBack.onAdPrepared(ad);
                }
            }
        });
    }

    /**
     * Updates the ad status on the IO thread, keyed by this controller's placement id.
     */
    private void setAdShowedNew(final Ad ad) {
        BackgroundThread.postOnIOThread(new Runnable() {
            public void run() {
                ReportFactory.updateAdStatus(mPosId, ad);
            }
        });
    }

    /**
     * Keys the status update by the ad's own placement id rather than mPosId.
     */
    public void setAdShowed(Ad ad) {
        if (ad != null) {
            Logger.d("UsBannerView", "banner ad to update AdStatus :" + ad.getTitle());
            ReportFactory.updateAdStatus(ad.getPosid(), ad);
        }
    }

    /**
     * Stops the timeout and reports onAdPrepareFail on the UI thread. Because the flag is checked
     * there, only the first failure of a cycle is delivered.
     */
    private void notifyPrepareFailed(int errorCode) {
        stopTimeoutTask();
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mBannerLoading) {
                    mBannerLoading = false;
                    if (mUsControllCallBack != null) {
                        mUsControllCallBack.onAdPrepareFail(errorCode);
                    }
                }
            }
        });
    }


    /**
     * Same guard as notifyPrepareFailed, but reports through onFailed, which is used for failures
     * after an ad was handed to the adapter.
     */
    private void notifyFailed(int errorCode) {
        stopTimeoutTask();
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerLoading) {
                    mBannerLoading = false;
                    if (mUsControllCallBack != null) {
                        mUsControllCallBack.onFailed(errorCode);
                    }
                }
            }
        });

    }

    /**
     * Checks and clears the flag on the caller's thread, not through the UI-thread post the
     * failure notices use.
     */
    private void notifyLoaded(int showType, View view, int pcache, Ad ad) {
        Logger.d("UsBannerView", "banner controller notifyLoaded:" + mBannerLoading);
        stopTimeoutTask();
        if (mBannerLoading) {
            mBannerLoading = false;
            if (mUsControllCallBack != null) {
                boolean canShow = setViewSize(showType, view);
                if (canShow) {
                    mIsWebViewPrepared = true;
                    mUsControllCallBack.onLoaded(view, pcache, ad);
                } else {
                    notifyFailed(125);
                }
            }
        }
    }

    /**
     * Sizes the view from the ad's dip size and scales it down to fit the screen, keeping the
     * aspect ratio. For example, 1200x300 px on a 1080x1920 screen gives 1200*1920 > 300*1080, so
     * the width limits the size: scale 0.9, giving 1080x270. If either dimension is not positive,
     * the view keeps its layout and the method still returns true. A show type of 0, a null view
     * or an exception returns false.
     */
    private boolean setViewSize(int showType, View view) {
        if(showType==0 || view ==null){
            return false;
        }
        try{
            Ad ad = mBannerControllerListener.ad;
            FrameLayout.LayoutParams layoutParams = null;

            Integer validWidth = DeviceUtils.dipsToIntPixels(ad.getWidth(), mContext);
            Integer validHeight = DeviceUtils.dipsToIntPixels(ad.getHeight(), mContext);

            if (validWidth > 0 && validHeight > 0) {
                layoutParams = new FrameLayout.LayoutParams(validWidth, validHeight);
            }

            if (layoutParams != null) {
                int screenWidth = DeviceUtils.getScreenWidth(mContext);
                int screenHeight = DeviceUtils.getScreenHeight(mContext);

                //如果view的尺寸大于屏幕尺寸，则缩放
                if (screenWidth < layoutParams.width || screenHeight < layoutParams.height) {
                    //先计算出全屏可达到的缩放系数，再分别计算宽高的缩放值
                    if (layoutParams.width * screenHeight > layoutParams.height * screenWidth) {
                        // The product comparison above compares the width-to-height ratios of the
                        // ad and the screen without dividing, and picks which side limits the
                        // size.
                        float scale = (float) screenWidth / layoutParams.width;
                        layoutParams.width = screenWidth;
                        layoutParams.height = (int) (validHeight * scale);
                    } else {
                        float scale = (float) screenHeight / layoutParams.height;
                        layoutParams.height = screenHeight;
                        layoutParams.width = (int) (validWidth * scale);
                    }
                }
                //否则按view的尺寸显示
                view.setLayoutParams(layoutParams);
            }
            return true;

        }catch (Exception e){
            Log.e("stacktrace_tag", "stackerror:",e);
            return false;
        }

    }


    /**
     * banner广告view销毁被回收
     */
    public void destroy() {
        Logger.d("UsBannerView", "banner controller destroy");
        stopTimeoutTask();
        if (htmlBannerWebView != null) {
            htmlBannerWebView.destroy();
        }
        if (mMraidWebView != null) {
            mMraidWebView.destroy();
        }
        mListener = null;
        mBannerControllerListener = null;
        mUsControllCallBack = null;
    }

    /**
     * Null ads are skipped. Added ads make the next loadAd use the cache path.
     */
    public void setCommonAd(Ad ad) {
        if (ad != null) {
            mListAd.add(ad);
        }
    }

    /**
     * Binds one parsed ad to the adapter's callbacks and forwards the results to the outer
     * controller.
     */
    public class BannerControllerListener implements CustomEventBannerAdapter.Listener {


        private Ad ad;

        /**
         * Defers to the ad's own isAvailAble check; false when there is no ad.
         */
        public boolean canShow() {
            if (ad != null) {
                return ad.isAvailAble();
            }
            return false;
        }

        public BannerControllerListener(Ad ad) {
            this.ad = ad;
        }

        public void setAdShowed() {
            if (ad != null) {
                Logger.d("UsBannerView", "banner ad to update AdStatus :" + ad.getTitle());
                ReportFactory.updateAdStatus(ad.getPosid(), ad);
            }
        }

        public Ad getAd() {
            return ad;
        }

        /**
         * Report helper that adds this listener's ad and the outer placement id to each event.
         */
        public void logReport(Const.Event event, int status, long timstamp, Map<String, String> extras) {
            BrandReport.report(event, ad, mPosId, status, timstamp, extras);
        }


        /**
         * Keeps the HTML webview, or the MRAID child of a FrameLayout, so that destroy can release
         * it, then sizes and delivers the view. A null view is ignored, which leaves the timeout
         * to end the cycle.
         */
        @Override
        public void onBannerLoaded(View view) {
            Logger.d("UsBannerView", "banner controller onBannerLoaded:" + view);
            if (view != null) {
                if (view instanceof HtmlBannerWebView) {
                    htmlBannerWebView = (HtmlBannerWebView) view;
                } else if (view instanceof FrameLayout) {
                    FrameLayout container = (FrameLayout) view;
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View child = container.getChildAt(i);
                        if (child != null && child instanceof MraidBridge.MraidWebView) {
                            MraidBridge.MraidWebView mraidWebView = (MraidBridge.MraidWebView) child;
                            mMraidWebView = mraidWebView;
                            if (ad != null) {
                                registerMraidViewClick(mraidWebView);
                            }
                        }
                    }

                }

                notifyLoaded(ad.getAppShowType(), view, ad.getPcache(), ad);
            }
        }


        /**
         * A click opens the ad's package URL through the MRAID view; an empty URL makes the click
         * do nothing.
         */
        private void registerMraidViewClick(final MraidBridge.MraidWebView mraidWebView) {
            mraidWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ad != null) {
                        String pkgUrl = ad.getPkgUrl();
                        if (TextUtils.isEmpty(pkgUrl)) {
                            return;
                        }
                        Logger.d("UsBannerView", "banner mraid register perform click");
                        mraidWebView.mraidPerformClick(pkgUrl);
                    }
                }
            });
        }




        @Override
        public void onBannerFailed(int errorCode) {
            // Adapter failures end the cycle through onFailed with the adapter's own code.
            notifyFailed(errorCode);
        }

        /**
         * Click tracking is reported only when a callback is registered.
         */
        @Override
        public void onBannerClicked() {
            if (mUsControllCallBack != null) {
                mUsControllCallBack.onClicked();

                if (ad != null) {
                    Logger.d("UsBannerView", "banner report clicktrackingurl");
                    ReportFactory.reportTracking(ad.getClickTrackingUrl());
                }
            }
        }

        /**
         * Builds a deeplink ad from the pkg, pkg_url and link query parameters and opens it
         * without reporting. Any exception ends the cycle with code 126.
         */
        @Override
        public void handleClick(Uri uri) {
            if (uri != null) {
                Logger.d("UsBannerView", "banner handle deeplink");
                try {
                    String appId = uri.getQueryParameter("pkg");
                    String marketUrl = uri.getQueryParameter("pkg_url");
                    String deepLink = uri.getQueryParameter("link");
                    Ad ad = Ad.createAd(appId);
                    ad.setMtType(Ad.MT_TYPE_DEEPLINK);
                    ad.setPkgUrl(marketUrl);
                    ad.setDeepLink(deepLink);
                    MarketUtils.openOrDownloadAdNoReport(mContext, ad.getPosid(), ad, null);

                } catch (Exception e) {
                    notifyFailed(126);
                }
            }
        }
    }

    /**
     * Host-side callbacks. onAdPrepared means ads are queued. onLoaded delivers a sized view.
     * onAdPrepareFail and onFailed end a load cycle.
     */
    public interface UsControllCallBack {

        void onLoaded(View view, int pcache, Ad ad);

        void onAdPrepared(Ad ad);

        void onAdPrepareFail(int errorCode);


        void onFailed(int errorCode);

        void onClicked();
    }

}
