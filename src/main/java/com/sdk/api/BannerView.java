/*
 * A banner ad container that configures a BannerViewController, loads an ad through it and relays
 * the results to app listeners. loadAd copies the position id, ecpm, timeout, prepare flag and
 * request mode onto the controller and installs a fresh IUsViewListener. Each callback on that
 * listener stores the ad where given, hands off to notifyResult, which runs listener calls on the
 * UI thread, and reports a timing event measured from mLoadStartTime. On a successful load the
 * returned view replaces all children, and impression tracking starts on this container. Setters
 * only reach the controller at the next loadAd call.
 */
package com.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewDatabase;
import android.widget.RelativeLayout;

import com.sdk.imp.BannerPicksViewCheckHelper;
import com.sdk.imp.BannerViewController;
import com.sdk.imp.internal.BrandReport;
import com.sdk.imp.internal.CommonAdSupportInterface;
import com.sdk.imp.internal.ReportFactory;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.Logger;
import com.sdk.utils.ThreadHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BannerView extends RelativeLayout implements CommonAdSupportInterface {
    public static final String TAG = "UsBannerView";
    private Context mContext;
    private Ad mAd;
    private ImpressionListener mCheckImpressionListener;
    private BannerPicksViewCheckHelper mPicksViewCheckHelper;

    private BannerListener mListener;
    private BannerPrepareWebviewListener mPrepareWebviewListener;
    private String mPosId;
    private Double prefabEcpm;
    /**
     * Defaults to true and is pushed to the controller in loadAd; while it stays true,
     * preparedWebview does nothing.
     */
    private boolean mNeedPrepareWebView = true;
    /**
     * Set inside the background task so the controller's preparedWebview runs at most once per
     * BannerView.
     */
    private boolean mIsPrepared = false;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private long mLoadStartTime;

    public void setPrefabEcpm(Double prefabEcpm) {
        this.prefabEcpm = prefabEcpm;
    }

    private BannerViewController mBannerController;
    /**
     * Default 15000; setLoadAdTimeout only replaces it with values above 100, and loadAd forwards
     * it to the controller.
     */
    int loadTimeout = 15000;
    int drawTimeout = 15000;
    private int requestMode = 1;
    /**
     * Holds the registered view and all of its descendants, filled by collectAllSubviews and
     * emptied by unregisterView.
     */
    private Set<View> mSubViews = new HashSet<View>();

    public BannerView(Context context) {
        this(context, null);
    }

    /**
     * If WebViewDatabase is unavailable or throws, the constructor returns early and
     * mBannerController stays null. loadAd then reports FAILED with code 129, and the other
     * controller-backed calls do nothing.
     */
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        try {
            if (WebViewDatabase.getInstance(context) == null) {
                Logger.e(TAG, "WebView data base is null");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mBannerController = new BannerViewController(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setPosId(String posId) {
        this.mPosId = posId;
    }

    /**
     * Returns 0 until onLoaded or onAdPrepared has stored an ad.
     */
    public float getPrice() {
        return mAd != null ? mAd.getPrice() : 0f;
    }

    /**
     * For example, 100 is rejected and logged while 101 is accepted.
     */
    public void setLoadAdTimeout(int timeout) {
        if (timeout > 100) {
            this.loadTimeout = timeout;
        } else {
            Logger.e(TAG, "invalid params:" + timeout + " is too short");
        }
    }

    public void setNeedPrepareView(boolean value) {
        this.mNeedPrepareWebView = value;
    }
    /**
     * Only posts the preparation task; it has an effect only after setNeedPrepareView(false).
     */
    public void prepareLoad() {
        Logger.d(TAG, "Banner>>>>>>> AdManager will load this Ad");
        Logger.d(TAG, "prepareLoad");
        preparedWebview();
    }

    public boolean getNeedPrepareView() {
        return mNeedPrepareWebView;
    }

    public void setBannerAdListener(BannerListener listener) {
        this.mListener = listener;
    }

    public void setPrepareWebviewListener(BannerPrepareWebviewListener listener) {
        this.mPrepareWebviewListener = listener;
    }

    public boolean isIsWebViewPrepared() {
        if (mBannerController != null) {
            return mBannerController.isIsWebViewPrepared();
        }
        return false;
    }

    public void setRequestMode(int mode) {
        this.requestMode = mode;
    }
    /**
     * Requires a controller and a non-empty position id; otherwise FAILED with code 129 is sent,
     * which reaches only the prepare-webview listener. mLoadStartTime set here is the base for the
     * cost of every later callback report.
     */
    public void loadAd() {
        if (mBannerController == null || TextUtils.isEmpty(mPosId)) {
            notifyResult(IUsViewListener.FAILED, null, 129);
            return;
        }

        mLoadStartTime = System.currentTimeMillis();
        Logger.d(TAG, "loadAd");
        mBannerController.setPrefabEcpm(prefabEcpm);
        mBannerController.setPosId(mPosId);
        mBannerController.setLoadTimeout(loadTimeout);
        mBannerController.setNeedPrepareView(mNeedPrepareWebView);
        mBannerController.setRequestMode(requestMode);
        mBannerController.setBannerControllCallBack(new IUsViewListener());
        mBannerController.loadAd();

        BrandReport.report(Const.Event.BannerView_loadAd, null, mPosId, 0, 0, new HashMap<>());
    }

    private void preparedWebview() {
        BackgroundThread.postOnIOThread(new Runnable() {

            @Override
            public void run() {
                // Returns early when there is no controller, preparation already ran, or the view
                // still needs the prepare-webview path.
                if (mBannerController == null || mIsPrepared || mNeedPrepareWebView) return;
                Logger.d(TAG, "Banner>>>>>>>preparedWebview()");
                mIsPrepared = true;
                mBannerController.preparedWebview();
            }
        });
    }

    private void notifyResult(int type, View view, int code) {
        notifyResult(type, view, code, 0, null);
    }

    private void notifyResult(int type, View view, int code, Ad ad) {
        notifyResult(type, view, code, 0, ad);
    }

    /**
     * Nothing is delivered when mListener is null, including the prepare-webview listener calls,
     * because the whole dispatch sits behind that check.
     */
    private void notifyResult(int type, View view, int code, int pcache, Ad ad) {
        if (mListener != null) {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Swaps in the loaded view, then fires onBannerLoaded here only when the
                    // controller needs webview preparation; otherwise the PREPARED branch fires
                    // it. Impression tracking is started on the whole container.
                    if (type == IUsViewListener.LOADED) {
                        removeAllViews();
                        addView(view);
                        if(mBannerController!=null && mBannerController.needPrepareWebView()){
                            Logger.d(TAG, "banner notifyResult onBannerLoaded type LOADED");
                            mListener.onBannerLoaded(BannerView.this, pcache);
                        }
                        registerViewForInteraction(BannerView.this, ad);
                        if (mPrepareWebviewListener != null) {
                            mPrepareWebviewListener.onWebViewPreparedSuccess();
                        }
                    } else if (type == IUsViewListener.FAILED) {
                        if (mPrepareWebviewListener != null) {
                            mPrepareWebviewListener.onWebViewPreparedFailed(code);
                        }
                    } else if (type == IUsViewListener.CLICKED) {
                        mListener.onBannerClicked(BannerView.this);
                    }  else if (type == IUsViewListener.PREPARED) {
                        if(mBannerController!=null && !mBannerController.needPrepareWebView()){
                            Logger.d(TAG, "banner notifyResult onBannerPrepared type PREPARED");
                            mListener.onBannerLoaded(BannerView.this, pcache);
                        }
                    } else if (type == IUsViewListener.PREPARE_FAILED) {
                        mListener.onBannerFailed(BannerView.this, code);
                    }
                }
            });
        }
    }

    /**
     * Stops impression checking, clears children and destroys the controller; mAd and the
     * listeners are left in place.
     */
    public void destroy() {
        Logger.d(TAG, "banner destroy");
        unregisterView();
        removeAllViews();
        if (mBannerController != null) {
            mBannerController.destroy();
        }
    }

    /**
     * Its constants select the branch in notifyResult. Each callback reports elapsed milliseconds
     * since the last loadAd, e.g. loadAd at 1000 and onLoaded at 1800 give a cost of 800.
     */
    private class IUsViewListener implements BannerViewController.UsControllCallBack {
        public final static int LOADED = 0;
        public final static int FAILED = 1;
        public final static int CLICKED = 2;
        public final static int PREPARED = 3;
        public final static int PREPARE_FAILED = 4;

        @Override
        public void onLoaded(View view, int pcache, Ad ad) {
            Logger.d(TAG, "banner view onLoaded:" + view);
            mAd = ad;
            notifyResult(LOADED, view, 0, pcache, ad);

            long cost = System.currentTimeMillis() - mLoadStartTime;
            BrandReport.report(Const.Event.BannerView_onLoaded, null, mPosId, 0, cost, new HashMap<>());
        }

        @Override
        public void onFailed(int code) {
            Logger.d(TAG, "banner view onFailed:" + code);
            notifyResult(FAILED, null, code);

            long cost = System.currentTimeMillis() - mLoadStartTime;
            BrandReport.report(Const.Event.BannerView_onFailed, null, mPosId, code, cost, new HashMap<>());
        }

        @Override
        public void onClicked() {
            Logger.d(TAG, "banner view onClicked");
            notifyResult(CLICKED, null, 0);

            long cost = System.currentTimeMillis() - mLoadStartTime;
            BrandReport.report(Const.Event.BannerView_onClicked, null, mPosId, 0, cost, new HashMap<>());
        }

        @Override
        public void onAdPrepared(Ad ad) {
            Logger.d(TAG, "banner view prepared");
            mAd = ad;
            notifyResult(PREPARED, null, 0);

            long cost = System.currentTimeMillis() - mLoadStartTime;
            BrandReport.report(Const.Event.BannerView_onAdPrepared, null, mPosId, 0, cost, new HashMap<>());
        }

        @Override
        public void onAdPrepareFail(int code) {
            Logger.d(TAG, "banner view prepared failed");
            notifyResult(PREPARE_FAILED, null, code);

            long cost = System.currentTimeMillis() - mLoadStartTime;
            BrandReport.report(Const.Event.BannerView_onAdPrepareFail, null, mPosId, code, cost, new HashMap<>());
        }

    }

    public interface BannerPrepareWebviewListener {
        void onWebViewPreparedSuccess();

        void onWebViewPreparedFailed(int error);
    }

    public interface BannerListener {
        void onBannerLoaded(BannerView ban, int pcache);
        void onBannerPrepared(BannerView ban);
        void onBannerFailed(BannerView ban, int statusCode);
        void onBannerClicked(BannerView ban);
        void onBannerImpression(BannerView ban);
    }


    /**
     * Replaces any previous listener and helper; the helper watches this container using the SDK
     * context and invokes the listener when it counts an impression.
     */
    private void checkViewVisibility(final Ad ad) {
        mCheckImpressionListener = new ImpressionListener() {
            @Override
            public void onLoggingImpression() {
                // mHasReportShowed is not cleared by unregisterView or a later load, so only the
                // first impression in this view's lifetime is reported.
                if (ad != null && !mHasReportShowed) {
                    mHasReportShowed = true;
                    Logger.d("UsAppLockerAd", "to report imp pkg:" + ad.getPkg());
                    // Sends the third-party impression URL, marks the ad as shown on the
                    // controller, then notifies the app on the main looper.
                    ReportFactory.reportTracking(ad.getThirdImpUrl());

                    if(mBannerController!=null){
                        mBannerController.setAdShowed(ad);
                    }
                    if (mListener != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onBannerImpression(BannerView.this);
                            }
                        });
                    }
                }
            }
        };
        mPicksViewCheckHelper = new BannerPicksViewCheckHelper(AdSdk.getContext(), this, mCheckImpressionListener);
        mPicksViewCheckHelper.startWork();
    }

    /**
     * Stops the helper but keeps the reference, so onPause and onResume still forward to the
     * stopped helper.
     */
    public void unregisterView() {
        if (mPicksViewCheckHelper != null) {
            mPicksViewCheckHelper.stopWork("unregisterView");
        }
        if (mSubViews != null) {
            mSubViews.clear();
        }
        mCheckImpressionListener = null;
    }

    /**
     * Depth-first walk over the view tree; the set ignores duplicates.
     */
    private void collectAllSubviews(Set<View> subViews, View view) {
        subViews.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                collectAllSubviews(subViews, v);
            }
        }
    }

    public void onPause() {
        if (mPicksViewCheckHelper != null) {
            mPicksViewCheckHelper.onPause();
        }
    }

    public void onResume() {
        if (mPicksViewCheckHelper != null) {
            mPicksViewCheckHelper.onResume();
        }
    }

    private boolean mHasReportShowed = false;

    /**
     * Unregistering first stops the previous helper before a new one starts, so two helpers never
     * watch the same view at once.
     */
    public void registerViewForInteraction(View view, Ad ad) {
        unregisterView();
        collectAllSubviews(mSubViews, view);
        checkViewVisibility(ad);
    }

    public interface ImpressionListener {
        public void onLoggingImpression();
    }

    @Override
    public void setCommonRawAd(Ad ad) {
        if(mBannerController!=null){
            mBannerController.setCommonAd(ad);
        }
    }

    @Override
    public void loadCommonAd() {
        loadAd();
    }
}
