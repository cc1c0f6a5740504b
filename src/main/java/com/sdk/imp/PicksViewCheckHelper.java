/*
 * Watches one native ad view and fires one impression once ViewVisibleHelper finds enough of it on
 * screen. startWork checks at once unless delayed, then mCheckTask rechecks on the main looper
 * every mCheckViewTime ms. Screen off and onPause cancel the task; screen on and onResume post it
 * again. stopWork runs on impression, when the view or listener is released, or when the host
 * calls it; it clears mView, which ends the loop and unregisters the screen listener.
 */
package com.sdk.imp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sdk.api.NativeAd;
import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.utils.DeviceUtils;
import com.sdk.utils.Logger;
import com.sdk.utils.internal.ReceiverUtils;
import com.sdk.utils.internal.ViewVisibleHelper;

import java.lang.ref.WeakReference;

/**
 * Tracks one native ad view and reports a single impression through the listener once
 * ViewVisibleHelper says enough of it is visible: at once when started (unless delayed), then
 * every imp_delay ms (100 by default) on the UI thread, paused while the screen is off or the
 * host is paused. The native twin of BannerPicksViewCheckHelper.
 */
public class PicksViewCheckHelper implements ReceiverUtils.ScreenListener {

    private static final String TAG = "PicksViewCheckHelper";
    private static final int SCHEDULE_CHECK_VIEW_TIME = 100; //ms
    private static final int VIEW_HEIGHT = 50;

    /**
     * Cleared by stopWork; a null here marks the helper as finished, and every entry point checks
     * it.
     */
    private WeakReference<View> mView;
    /**
     * Held weakly like the view; once the listener is collected, checkView stops the helper.
     */
    private final WeakReference<NativeAd.ImpressionListener> mListener;
    private final Context mContext;
    private final boolean mDelay;
    private final int mCheckViewTime;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCheckTask = new Runnable() {
        @Override
        public void run() {
            checkView();
            // checkView may have called stopWork, which clears mView, so the task reposts itself
            // only while tracking continues.
            if (mView != null) {
                mHandler.postDelayed(this, mCheckViewTime);
            }
        }
    };
    private boolean mShowed = false;
    private boolean isPaused = false;

    public PicksViewCheckHelper(Context context, View view, NativeAd.ImpressionListener listener, boolean delay) {
        // The application context, so the helper, which ReceiverUtils keeps registered, holds no
        // activity.
        mContext = context.getApplicationContext();
        mView = new WeakReference<>(view);
        mListener = new WeakReference<>(listener);
        mDelay = delay;
        mCheckViewTime = MarketConfig.getImpressionDelayMillis(SCHEDULE_CHECK_VIEW_TIME);
        ReceiverUtils.addPicksViewCheckHelperObj(this);
    }

    public void startWork() {
        Logger.i(TAG, "start check view");
        if (!mDelay) {
            checkView();
        }
        // If the immediate check already logged the impression or found the view released,
        // stopWork has cleared mView and nothing is scheduled; with the screen off, onScreenOn
        // starts the loop later.
        if (!mShowed && mView != null && DeviceUtils.isScreenOn(mContext)) {
            scheduleCheck();
        }
    }

    public void stopWork(String where) {
        Logger.i(TAG, "stop check view: " + where);
        cancelCheck();
        mView = null;
        ReceiverUtils.removePicksViewCheckHelperObj(this);
    }

    private void checkView() {
        if (mView == null) {
            return;
        }
        View view = mView.get();
        NativeAd.ImpressionListener listener = mListener.get();
        if (view == null || listener == null) {
            stopWork("view.released");
            return;
        }
        if (ViewVisibleHelper.canShow(mContext, view, MarketConfig.getImpressionHeight(VIEW_HEIGHT))) {
            mShowed = true;
            // Stopping before calling the listener unregisters the helper and cancels the task
            // first, so the impression is reported only once.
            stopWork("view.onscreen");
            listener.onLoggingImpression();
        }
    }

    private void scheduleCheck() {
        mHandler.removeCallbacks(mCheckTask);
        // removeCallbacks first keeps at most one task pending; without delay the first recheck
        // runs as soon as the looper is free, with delay it waits one mCheckViewTime interval.
        mHandler.postDelayed(mCheckTask, mDelay ? mCheckViewTime : 0);
    }

    private void cancelCheck() {
        mHandler.removeCallbacks(mCheckTask);
    }

    @Override
    public void onScreenOn() {
        if (mView != null && !isPaused && !mShowed) {
            scheduleCheck();
        }
    }

    @Override
    public void onScreenOff() {
        cancelCheck();
    }

    public void onResume() {
        if (mView == null) {
            return;
        }
        isPaused = false;
        if (!mShowed) {
            scheduleCheck();
        }
    }

    public void onPause() {
        if (mView == null) {
            return;
        }
        isPaused = true;
        cancelCheck();
    }
}
