/*
 * Loads ads for one position id through an AppLoader and returns them to a UsAdListener as an
 * AdResponse. Each outcome is also reported, with its elapsed time, through AdSdk.doReportPicks.
 * Loaders run one at a time per position id across all controllers. The static mLoadingTask map
 * holds the running loader, mWaitingTasks queues later ones, and checkHasSameTask starts the
 * queued loaders in order as each running one finishes. load reads the setter fields inside its
 * UI-thread runnable, when it builds the loader.
 */
package com.sdk.imp.internal;

import com.sdk.api.AdSdk;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.internal.loader.AppLoader;
import com.sdk.imp.internal.loader.MarketResponse;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.Commons;
import com.sdk.utils.Logger;
import com.sdk.utils.NetworkUtil;
import com.sdk.utils.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class AdRequestController {

    private static final String TAG = "AdRequestController";

    // Load-model values passed to the reporter. The early failures in load report LOAD_FROM_CACHE
    // with a time of 0.
    public static final int LOAD_FROM_NET = 0;

    public static final int LOAD_FROM_CACHE = 1;

    private UsAdListener mListener;

    private String mPosid;

    private int mAdRequestNum = 10;

    private int mPageNum = 0;

    private boolean mIsPreload = false;

    private int mRequestModel = AppLoader.REQUEST_MODEL_MIX;

    private Map<String, String> mParams;

    // Shared by all controllers and keyed by position id. At most one loader per id runs at a
    // time; later ones wait in a first-in, first-out list.
    private static final Map<String, AppLoader>      mLoadingTask   = new Hashtable<String, AppLoader>();
    private static final Map<String, List<AppLoader>> mWaitingTasks = new Hashtable<String, List<AppLoader>>();

    public interface UsAdListener {
        public void onFailed(AdResponse adResponse);
        void onAdLoaded(AdResponse adResponse);
    }

    public AdRequestController(String posid) {
        mPosid = posid;
    }

    public void setListener(UsAdListener mListener) {
        this.mListener = mListener;
    }

    public void setRequestNum(int requestNum) {
        this.mAdRequestNum = requestNum;

    }

    public void setPageNum(int pageNum) {
        this.mPageNum = pageNum;
    }

    // Copies params into a fresh map, so later changes to the caller's map are not seen. A null or
    // empty argument gives an empty map; if this is never called, the loader receives null.
    public void setExtraParams(Map<String, String> params) {
        mParams = new HashMap<String, String>();
        if (params != null && !params.isEmpty()) {
            mParams.putAll(params);
        }
    }

    // Values other than the three AppLoader models are ignored, and the previous model is kept
    // (mix by default).
    public void setRequestModel(int model) {
        if (AppLoader.REQUEST_MODEL_MIX == model
                || AppLoader.REQUEST_MODEL_ONLY_CACHE == model
                || AppLoader.REQUEST_MODEL_ONLY_NET == model) {
            mRequestModel = model;
        }
    }

    public void setPreload(boolean value) {
        mIsPreload = value;
    }

    // Both checks run on the caller's thread and report failure synchronously. A position id that
    // is not all digits gives code 100, and no network gives 115. Otherwise the loader is built
    // and queued from the UI thread.
    public void load() {
        if (!Commons.isDigitsOnly(mPosid)) {
            Logger.e(TAG, "request controller:posid is not only digits -> posid :"
                    + mPosid);
            onError(100, 0, LOAD_FROM_CACHE);
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(AdSdk.getContext())) {
            onError(115, 0, LOAD_FROM_CACHE);
            return;
        }
        ThreadHelper.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppLoader appLoader = new AppLoader(mPageNum, mAdRequestNum,
                        mPosid, mIsPreload, mRequestModel, mParams) {
                    @Override
                    public void onLoadError(int theErrorCode) {
                        Logger.e(AdRequestController.TAG, "request controller:load failed:" + theErrorCode);
                        // Elapsed time is measured from the loader's mRequstStartTime, and
                        // mIsFromNet picks which load model is reported.
                        AdRequestController.this.onError(theErrorCode, System.currentTimeMillis()
                                - mRequstStartTime, !mIsFromNet ? LOAD_FROM_CACHE : LOAD_FROM_NET);
                        // Frees the position id and starts the next waiting loader, if any.
                        checkHasSameTask(mPosid);
                    }

                    @Override
                    public void onLoadSuccess(MarketResponse response) {
                        super.onLoadSuccess(response);
                        Logger.e(AdRequestController.TAG, "request controller:loaded");
                        // A null response, or one with no ads, is reported as error 114 rather
                        // than as a success.
                        if (response == null || response.ads() == null || response.ads().size() <= 0) {
                            AdRequestController.this.onError(114, System.currentTimeMillis()
                                    - mRequstStartTime, !mIsFromNet ? LOAD_FROM_CACHE : LOAD_FROM_NET);
                            checkHasSameTask(mPosid);
                        } else {
                            // The ads go into a new ArrayList, so the list handed to the listener
                            // is a different object from the response's list.
                            List<Ad> adList = new ArrayList<Ad>();
                            adList.addAll(response.ads());
                            AdRequestController.this.onSuccess(adList, System.currentTimeMillis() - mRequstStartTime,
                                    !mIsFromNet ? LOAD_FROM_CACHE : LOAD_FROM_NET);
                        }
                    }
                };
                executeTask(mPosid, appLoader);
            }
        });
    }

    private void onError(int errorCode, long adLoadedTime, int load_model) {
        Logger.e(TAG, "request controller:cal back error:" + errorCode);
        if (mListener != null) {
            mListener.onFailed(new AdResponse(errorCode));
        }
        AdSdk.doReportPicks(mPosid, errorCode, adLoadedTime, load_model);
    }

    private void onSuccess(List<Ad> ads, long adLoadedTime, int load_model) {
        Logger.e(TAG, "request controller:cal back success");
        if (mListener != null) {
            mListener.onAdLoaded(new AdResponse(ads));
        }
        AdSdk.doReportPicks(mPosid, 0, adLoadedTime, load_model);
        // Both this removal and the one inside checkHasSameTask clear the finished loader before
        // the next one starts.
        mLoadingTask.remove(mPosid);
        checkHasSameTask(mPosid);
    }

    // Runs the loader at once when none is running for posid; otherwise it appends the loader to
    // that id's waiting list. It is synchronized on the class together with checkHasSameTask, so
    // the check and the insert happen as one step.
    private synchronized static void executeTask(String posid, AppLoader appLoader) {
        if (!mLoadingTask.containsKey(posid)) {
            BackgroundThread.executeAsyncTask(appLoader);
            mLoadingTask.put(posid, appLoader);
        } else {
            List<AppLoader> appLoaderList;
            if (mWaitingTasks.get(posid) == null) {
                appLoaderList = new ArrayList<AppLoader>();
            } else {
                appLoaderList = mWaitingTasks.get(posid);
            }
            appLoaderList.add(appLoader);
            mWaitingTasks.put(posid, appLoaderList);
        }
    }

    // Called when a loader for posid finishes. It clears the running entry and, if loaders are
    // waiting, takes the oldest, records it as running and starts it. Example: with A running and
    // [B, C] waiting, A's completion starts B and leaves [C].
    private synchronized static void checkHasSameTask(String posid) {
        List<AppLoader> appLoaderList = mWaitingTasks.get(posid);
        mLoadingTask.remove(posid);
        if (appLoaderList != null && appLoaderList.size() > 0) {
            AppLoader extra_loader = appLoaderList.remove(0);
            mWaitingTasks.put(posid, appLoaderList);
            Logger.i(TAG, "request controller:extra-posid:" + posid + ", task num " + appLoaderList.size()
                    + "\n -loading:" + mLoadingTask.containsKey(posid) + "  hashCode:" + extra_loader.hashCode());
            mLoadingTask.put(posid, extra_loader);
            BackgroundThread.executeAsyncTask(extra_loader);
        }
    }
}
