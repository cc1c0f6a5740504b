/*
 * Loads one ad for a placement id, hands it to the app's listener on the UI thread, then ties it
 * to a view tree for clicks and visibility-based impressions. load() posts the request to an IO
 * thread through a controller made lazily by getLoader; that controller's listener takes the first
 * returned ad and calls callBack. setRawAd or setCommonRawAd followed by loadCommonAd supplies an
 * ad without a request. registerViewForInteraction makes this object the click listener of every
 * collected view and starts a visibility helper whose callback reports the impression.
 * mHasReportShowed is shared by that callback and handleShow, so the "view" report is sent at most
 * once per instance. An ad should be set before registering, since checkViewVisibility reads its
 * resource type.
 */
package com.sdk.api;

import android.view.View;
import android.view.ViewGroup;

import com.sdk.imp.PicksViewCheckHelper;
import com.sdk.imp.internal.AdRequestController;
import com.sdk.imp.internal.AdResponse;
import com.sdk.imp.internal.BrandReport;
import com.sdk.imp.internal.CommonAdSupportInterface;
import com.sdk.imp.internal.ReportFactory;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.market.MarketUtils;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.Logger;
import com.sdk.utils.ThreadHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Display Native Ad
 */

public class NativeAd implements View.OnClickListener, CommonAdSupportInterface {
    /**
     * Log tag used by most of this class's log lines.
     */
    public static final String TAG = "NativeAd";

    /**
     * Event codes passed to notifyEvent, which maps each one to a NativeImpressionListener method.
     */
    private int EVENT_IMPRESSION = 1;
    private int EVENT_CLICK = 2;

    /**
     * Held by getAd while it removes an entry from the response list.
     */
    protected Object mLock = new Object();

    /**
     * Ad data from server
     */
    protected Ad mAd;
    /**
     * posid of ssp
     */
    protected String mPosid;
    /**
     * callback to App the state of the ad
     */
    private NativeListener mListener;
    /**
     * callback to App the action of the ad
     */
    private NativeImpressionListener mActionListener;
    /**
     * request controller
     */
    private AdRequestController mRequest;
    /**
     * avoid load twice.
     */
    private boolean mRequested = false;
    /**
     * Container of this ad
     */
    private View mView;
    /**
     * all the sub view
     */
    private Set<View> mSubViews = new HashSet<>();
    /**
     * extras passed along with the reported events
     */
    private HashMap<String, String> mExtrasMap = new HashMap<>();
    /**
     * Extra request parameters handed whole to the controller; setPkgName is the only writer and
     * sets the "bindapp" key.
     */
    private HashMap<String, String> mParams = new HashMap<>();
    /**
     * time when the request controller was created
     */
    private long picksAdLoadTime;
    /**
     * whether the impression event has been reported
     */
    private boolean mHasReportShowed = false;
    /**
     * passed to the visibility check helper
     */
    private boolean mDelayCheckVisibility = false;

    /**
     * Created anew on each registration, paused and resumed by onPause/onResume, and stopped by
     * unregisterView.
     */
    private PicksViewCheckHelper mPicksViewCheckHelper;
    /**
     * Kept so unregisterView can drop the reference to the current impression callback.
     */
    private ImpressionListener mCheckImpressionListener;
    /**
     * Consulted first in onClick; a false return drops the click with no listener call or report.
     */
    private ClickDelegateListener mClickDelegateListener;
    /**
     * app itself handles the click event
     */
    private boolean isAppHandleClick = false;

    /**
     * Event callbacks for the app, mostly delivered through notifyEvent on the UI thread; the
     * app-handled click path calls onAdClick directly.
     */
    public interface NativeImpressionListener {
        void onAdClick();

        void onAdImpression();
    }

    /**
     * Load results, posted to the UI thread by callBack; codes come from the controller, or 114
     * when no ad is present and 119 on a repeated load.
     */
    public interface NativeListener {
        void onAdLoaded(NativeAd ad);

        void onFailed(int errorCode);
    }

    /**
     * Returning true lets onClick go on with its normal handling.
     */
    public interface ClickDelegateListener {
        boolean handleClick();
    }

    /**
     * Implemented inside checkViewVisibility and handed to the visibility helper.
     */
    public interface ImpressionListener {
        void onLoggingImpression();
    }

    /**
     * Only stores the placement id; the request controller is created later by getLoader.
     */
    public NativeAd(String posid) {
        mPosid = posid;
    }

    public void setListener(NativeListener mListener) {
        this.mListener = mListener;
    }

    public void setImpressionListener(NativeImpressionListener listener) {
        this.mActionListener = listener;
    }

    /**
     * set the delegate that decides whether a click is handled
     */
    public void setClickDelegateListener(ClickDelegateListener delegate) {
        this.mClickDelegateListener = delegate;
    }

    /**
     * let the app itself handle the click
     */
    public void setAppHandleClick(boolean flag) {
        this.isAppHandleClick = flag;
    }

    /**
     * Creates the controller if needed, so picksAdLoadTime and the start report are taken here
     * rather than in load().
     */
    public void setRequestMode(int model) {
        getLoader().setRequestModel(model);
    }

    /**
     * Marks the instance as requested, so a later load() reports 119 instead of fetching.
     */
    public void setRawAd(Ad mAd) {
        mRequested = true;
        this.mAd = mAd;
    }

    /**
     * Only the first call fetches; every later call, or one after setRawAd, fails with 119. The
     * LOAD event is reported in both cases.
     */
    public void load() {
        Logger.d(TAG, "native ad to load");
        if (!mRequested) {
            requestAd();
        } else {
            Logger.d(TAG, "please new UsNativeAd(posid) every time");
            //Do not allow load twice.
            callBack(119);
        }
        BrandReport.report(Const.Event.LOAD, null, mPosid, 0, 0L);
        mRequested = true;
    }


    /**
     * Does nothing until a view has been registered.
     */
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

    /**
     * Runs the network load off the caller's thread; results come back through the listener
     * installed in getLoader.
     */
    protected void requestAd() {
        BackgroundThread.postOnIOThread(new Runnable() {
            @Override
            public void run() {
                getLoader().load();
            }
        });
    }

    /**
     * Lazily creates the single controller and its listener. Its creation time is the base for the
     * elapsed times callBack reports: created at 1000 ms and called back at 1350 ms reports 350.
     */
    protected AdRequestController getLoader() {
        if (mRequest == null) {
            mRequest = new AdRequestController(mPosid);
            picksAdLoadTime = System.currentTimeMillis();
            BrandReport.report(Const.Event.LOAD_PICKS_AD_START, null, mPosid, 0, 0L);
            mRequest.setListener(new AdRequestController.UsAdListener() {
                @Override
                public void onAdLoaded(AdResponse adResponse) {
                    Logger.d(TAG, "native ad loaded");
                    // Takes the first ad out of the response; an empty or null list leaves mAd
                    // null and turns a successful response into code 114.
                    mAd = getAd(adResponse.getAds());
                    callBack(mAd == null ? 114 : 0);
                }

                @Override
                public void onFailed(AdResponse adResponse) {
                    Logger.d(TAG, "native ad load failed :" + adResponse.getErrorCode());
                    callBack(adResponse.getErrorCode());
                }
            });
        }
        return mRequest;
    }

    /**
     * A zero code reports onAdLoaded when the posted runnable finds mAd set; any other code (or no
     * ad) reaches onFailed.
     */
    protected void callBack(final int code) {
        Logger.d(TAG, "native ad callback:" + (mAd == null ? "code:" + code : mAd.getTitle()));
        if (mAd != null) {
            // Ad status is updated before the listener is posted, whether the load succeeded or
            // not.
            ReportFactory.updateAdStatus(mPosid, mAd);
        }
        if (mListener != null) {
            ThreadHelper.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mAd is read again inside the runnable because it runs later on the UI
                    // thread.
                    if (code == 0 && mAd != null) {
                        mListener.onAdLoaded(NativeAd.this);
                        BrandReport.report(Const.Event.LOADED, null, mPosid, 0, System.currentTimeMillis() - picksAdLoadTime);
                    } else {
                        mListener.onFailed(code);
                        BrandReport.report(Const.Event.LOADFAIL, null, mPosid, 0, System.currentTimeMillis() - picksAdLoadTime);
                    }
                }
            });
        }
    }

    /**
     * set the raw ad object
     */
    @Override
    public void setCommonRawAd(Ad raw) {
        setRawAd(raw);
    }

    /**
     * notify the listener with the current raw ad.
     */
    @Override
    public void loadCommonAd() {
        // Reports whatever ad is present now: 0 when setCommonRawAd supplied one, otherwise 114.
        callBack(mAd == null ? 114 : 0);
    }

    /**
     * A null parent throws. Each given view gets this object as click listener, and the parent
     * becomes the container the visibility helper watches.
     */
    private void registerView(View parent, Set<View> views) {
        if (parent == null) {
            throw new IllegalArgumentException(
                    "registerViewForInteraction: must provide a view");
        }
        if (views != null && views.size() > 0) {
            Iterator<View> it = views.iterator();
            while (it.hasNext()) {
                View view = it.next();
                view.setOnClickListener(this);
            }
        }
        mView = parent;
        checkViewVisibility();
    }


    /**
     * only pass the top view.
     */
    public void registerViewForInteraction(View view) {
        // Clears the previous registration first, so listeners and the view set do not accumulate
        // across calls.
        unregisterView();
        // The set includes the top view itself, so a click anywhere in the tree reaches onClick.
        collectAllSubviews(mSubViews, view);
        registerView(view, mSubViews);
    }

    /**
     * Uses the caller's clickable set as given; those views are not added to mSubViews.
     */
    private void registerViewForInteraction(View parent, Set<View> clickableViews) {
        unregisterView();
        registerView(parent, clickableViews);
    }


    /**
     * register the container on which this would be shown. also pass the extra map.
     *
     * @param view      the top parent view
     * @param extrasMap configurable map from app
     */
    public void registerViewForInteraction(View view, Map<String, String> extrasMap) {
        // Extras are merged, not replaced: keys persist across registrations and a repeated key
        // takes the new value.
        if (extrasMap != null && !extrasMap.isEmpty()) {
            mExtrasMap.putAll(extrasMap);
        }
        registerViewForInteraction(view);
    }


    public void setPkgName(String pkgName) {
        // Null or empty names are ignored; otherwise the parameters go to the controller, creating
        // it if needed.
        if (pkgName != null && !pkgName.isEmpty() && mParams != null) {
            mParams.put("bindapp", pkgName);
            getLoader().setExtraParams(mParams);
        }
    }

    /**
     * default is false.
     */
    public void setDelayCheckVisibility(boolean delay) {
        mDelayCheckVisibility = delay;
    }

    /**
     * check this view's visibility
     */
    private void checkViewVisibility() {
        // Fires the impression event on each helper callback, but the "view" report goes out only
        // the first time and only once an ad is set.
        mCheckImpressionListener = new ImpressionListener() {
            @Override
            public void onLoggingImpression() {
                notifyEvent(EVENT_IMPRESSION);
                if (mAd != null && !mHasReportShowed) {// report imp only once
                    mHasReportShowed = true;
                    Logger.d("UsAppLockerAd", "to report imp pkg:" + mAd.getPkg());
                    ReportFactory.report("view", mAd, mPosid, "", mExtrasMap);
                }
            }
        };
        // Delayed checking is forced when the ad's resource type is 56, whatever
        // setDelayCheckVisibility chose.
        mPicksViewCheckHelper = new PicksViewCheckHelper(AdSdk.getContext(), mView, mCheckImpressionListener, mDelayCheckVisibility || mAd.getResType() == 56);
        mPicksViewCheckHelper.startWork();
    }

    /**
     * Manual impression path; it shares mHasReportShowed with the visibility callback, so only the
     * first of the two sends the report.
     */
    public void handleShow() {
        notifyEvent(EVENT_IMPRESSION);
        if (mAd != null && !mHasReportShowed) {// report imp only once
            mHasReportShowed = true;
            Logger.d("UsAppLockerAd", "to report imp pkg:" + mAd.getPkg());
            ReportFactory.report("view", mAd, mPosid, "", mExtrasMap);
        }
    }

    /**
     * Depth-first, adding the parent before its children; a layout holding an image and a button
     * yields three views.
     */
    private void collectAllSubviews(Set<View> views, View parent) {
        views.add(parent);
        if (parent instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) parent;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View child = vp.getChildAt(i);
                collectAllSubviews(views, child);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without a delegate every click is handled.
        boolean flag = true;
        if(mClickDelegateListener != null) {
           flag = mClickDelegateListener.handleClick();
        }
        if(flag) {
            // When the app handles clicks, its listener is told at once; otherwise handleClick
            // opens the ad. Both paths send a "click" report for the current ad.
            if(isAppHandleClick) {
                if(mActionListener != null) {
                    mActionListener.onAdClick();
                }
                Ad raw = getRawAd();
                ReportFactory.report("click",raw,raw.getPosid(),null,null);
            } else {
                handleClick();
                Ad raw = getRawAd();
                ReportFactory.report("click",raw,raw.getPosid(),null,null);
            }
        }
    }


    /**
     * The SDK-handled click event is only sent when MarketUtils calls back onHandleDialogPositive.
     */
    public void handleClick() {
        MarketUtils.openOrDownloadAdNoDialog(AdSdk.getContext(),
                mPosid, mAd, "", mExtrasMap,"", new MarketUtils.DiaLogListener() {

                    @Override
                    public void onHandleDialogPositive() {
                        notifyEvent(EVENT_CLICK);
                    }
                });
    }

    /**
     * The listener is checked when the runnable runs, so one cleared in between gets no call.
     */
    private void notifyEvent(final int event) {
        ThreadHelper.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActionListener != null) {
                    if (event == EVENT_IMPRESSION) {
                        mActionListener.onAdImpression();
                    } else if (event == EVENT_CLICK) {
                        mActionListener.onAdClick();
                    }
                }
            }
        });
    }

    /**
     * cancel to bind container.
     */
    public void unregisterView() {
        // Stops visibility checking and detaches this object from every collected view; registered
        // extras and the impression-reported flag are kept.
        if (mPicksViewCheckHelper != null) {
            mPicksViewCheckHelper.stopWork("unregisterView");
        }
        Iterator<View> it = mSubViews.iterator();
        while (it.hasNext()) {
            View view = it.next();
            view.setOnClickListener(null);
        }
        mSubViews.clear();
        mCheckImpressionListener = null;
    }

    /**
     * destroy.
     */
    public void destroy() {
        Logger.d(TAG, "native ad destroy");
        unregisterView();
        mSubViews.clear();
    }

    /**
     * Removes the taken ad from the response list, so the same ad is not handed out twice from
     * that list.
     */
    protected Ad getAd(List<Ad> adList) {
        synchronized (mLock) {
            if (adList != null && adList.size() > 0) {
                return adList.remove(0);
            }
        }
        return null;
    }

    public boolean isDownloadTypeAds() {
        return mAd.getMtType() == 1;
    }

    /**
     * These getters return "", 0, 0.0 or false when no ad is set, so the app can read them before
     * loading finishes.
     */
    public String getTitle() {
        return mAd == null ? "" : mAd.getTitle();
    }

    public String getAdBody() {
        return mAd == null ? "" : mAd.getDesc();
    }

    public String getIconUrl() {
        return mAd == null ? "" : mAd.getPicUrl();
    }

    public String getCoverImageUrl() {
        return mAd == null ? "" : mAd.getBackground();
    }

    public String getButtonTxt() {
        return mAd == null ? "" : mAd.getButtonTxt();
    }

    public String getPkg() {
        return mAd == null ? "" : mAd.getPkg();
    }

    public String getPkgUrl() {
        return mAd == null ? "" : mAd.getPkgUrl();
    }

    public double getRating() {
        return mAd == null ? 0.0 : mAd.getRating();
    }

    public int getMtType() {
        return mAd == null ? 0 : mAd.getMtType();
    }

    public int getAppShowType() {
        return mAd == null ? 0 : mAd.getAppShowType();
    }

    public boolean isAvailAble() {
        return mAd == null ? false : mAd.isAvailAble();
    }

    public Ad getRawAd() {
        return mAd;
    }

    /**
     * Unlike the text getters, these return null rather than "" when no ad is set.
     */
    public String getDeepLink() {
        return mAd == null ? null : mAd.getDeepLink();
    }

    public String getHtml() {
        return mAd == null ? null : mAd.getHtml();
    }

    public String getClickTrackingUrl() {
        return mAd == null ? null : mAd.getClickTrackingUrl();
    }

    public long getCreateTime() {
        return mAd == null ? 0L : mAd.getCreateTime();
    }

    /**
     * Returns the ad's own placement id, not the one passed to the constructor.
     */
    public String getPosid() {
        return mAd == null ? null : mAd.getPosid();
    }

    public boolean isShowed() {
        return mAd == null ? false : mAd.isShowed();
    }

    public String getMpa() {
        return mAd == null ? null : mAd.getMpa();
    }

    public int getAppId() {
        return mAd.getAppId();
    }

    public float getPrice() {
        return mAd == null ? 0f : mAd.getPrice();
    }
}
