/*
 * Watches a banner view and reports one impression to its listener once the view passes a
 * visibility check, polling on a Timer and stopping the polling while the screen is off or the
 * host is paused. The constructor registers the helper with ReceiverUtils so screen events reach
 * onScreenOn and onScreenOff, and stopWork unregisters it. startWork begins polling; each timer
 * tick runs checkView, which either fires onLoggingImpression and stops, or stops when the view or
 * listener has been collected. The mImpressionRetryScheduled flag, guarded by the instance lock,
 * says whether polling should run, and a null mView marks the helper as stopped, after which every
 * callback does nothing.
 */
package com.sdk.imp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.sdk.api.AdSdk;
import com.sdk.api.BannerView;
import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.utils.DeviceUtils;
import com.sdk.utils.Logger;
import com.sdk.utils.internal.ReceiverUtils;
import com.sdk.utils.internal.ViewVisibleHelper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ObsoleteSdkInt")
public class BannerPicksViewCheckHelper implements ReceiverUtils.ScreenListener{

    private static final String TAG = "BannerPVCheckHelper";

    private static final int SCHEDULE_CHECK_VIEW_TIME = 100; //ms
    private static final int VIEW_HEIGHT = 50;
    private static final float VIEW_ALPHA_VALUE = .9f;

    private WeakReference<View> mView;
    private WeakReference<BannerView.ImpressionListener> mListener;
    private Context mContext;
    private Timer mCheckTimer;
    private boolean mImpressionRetryScheduled;
    /**
     * Polling period in ms, taken once from MarketConfig with 100 passed in, so it stays fixed for
     * this helper's life.
     */
    private final int mCheckViewTime;
    private boolean mShowed = false;
    /**
     * This flag is always true, so startWork never does an immediate check and
     * relies on the timer alone.
     */
    private boolean mIsYahoo = true;
    private boolean isPaused = false;

    public BannerPicksViewCheckHelper(Context context,View view,
                                      BannerView.ImpressionListener listener){
        mContext = context.getApplicationContext();
        mView = new WeakReference<>(view);
        mListener = new WeakReference<>(listener);
        // Starts true so a scheduleImpressionRetry arriving before startWork, such as from
        // onResume, returns early without starting a timer; only cancelImpressionRetry clears it.
        mImpressionRetryScheduled = true;
        mCheckViewTime = MarketConfig.getImpressionDelayMillis(SCHEDULE_CHECK_VIEW_TIME);
        ReceiverUtils.addPicksViewCheckHelperObj(this);
    }

    public void startWork(){
        Logger.i(TAG,"start check view");
        if(!mIsYahoo){
            Logger.i(TAG,"is no yahoo ad, check view");
            checkView();
        }
        scheduleImpressionCheckTask();
        // The timer was just started, so on a locked screen it is torn down at once and the flag
        // cleared; onScreenOn later restarts polling through scheduleImpressionRetry.
        if(!mShowed && !DeviceUtils.isScreenOn(mContext)){
            Logger.i(TAG,"lock screen,cancel schedule check view");
            cancelImpressionRetry();
        }
    }

    public void stopWork(String where){
        Logger.i(TAG,"stop check view: " + where);
        // Must run before mView is nulled, because cancelImpressionRetry returns early on a null
        // mView and would leave the timer running.
        cancelImpressionRetry();
        // A null mView is the stopped marker that checkView, the scheduling methods and every
        // lifecycle callback test first.
        mView = null;
        ReceiverUtils.removePicksViewCheckHelperObj(this);
    }

    private void checkView(){
        // Read once, as stopWork may clear the field from another thread.
        WeakReference<View> viewRef = mView;
        if(viewRef == null){
            return;
        }
        Logger.i(TAG,"to check view is on screen");
        BannerView.ImpressionListener listener = mListener.get();
        View view = viewRef.get();
        if(view == null || listener == null){
            stopWork("view.released");
            return;
        }
        // The value MarketConfig returns for an impression height of 50 is handed to
        // ViewVisibleHelper as its threshold.
        if(ViewVisibleHelper.canShow(mContext,view, MarketConfig.getImpressionHeight(VIEW_HEIGHT))){
            listener.onLoggingImpression();
            // mShowed is never reset, and it keeps startWork, onScreenOn and onResume from
            // restarting polling after the impression.
            mShowed = true;
            stopWork("view.onscreen");
        }
    }

    /**
     * @return true, is view on the screen
     */
    private boolean isViewOnScreen(View view){
        // The view must be visible, attached and nearly opaque before any area is measured;
        // getGlobalVisibleRect returns false when no part of it is on screen.
        if (view == null || view.getVisibility() != View.VISIBLE
                || view.getParent() == null || !isValidAlpha(view)) {
            return false;
        }

        final Rect currentViewRect = new Rect();
        final boolean isVisible = view.getGlobalVisibleRect(currentViewRect);

        if (!isVisible) {
            return false;
        }
        double viewdisplayArea = currentViewRect.width()
                * currentViewRect.height();
        double containerViewArea = 0;
        Context contex = AdSdk.getContext();
        if (contex != null) {
            containerViewArea = DeviceUtils.getScreenWidth(contex)
                    * DeviceUtils.getScreenHeight(contex);
        }

        double viewOriginalArea = view.getWidth() * view.getHeight();

        // The reference area is the smaller of the screen area and the view's full size, so a view
        // larger than the screen can still pass; with no AdSdk context the screen area stays 0 and
        // the view size alone is used.
        double viewArea = containerViewArea != 0 ? Math.min(containerViewArea,
                viewOriginalArea) : viewOriginalArea;
        Logger.i(TAG,"is yahoo?"+mIsYahoo+ " area value :" + getViewAreaValue());
        // Example: with an impression height of 50 the fraction is 0.5, so a 300x250 view (75000
        // px) needs at least 37500 px visible.
        return viewdisplayArea >= viewArea * getViewAreaValue();
    }

    private double getViewAreaValue() {
        // Reads the impression height as a percentage capped at 1, so a setting of 120 demands the
        // whole reference area.
        return Math.min(1, MarketConfig.getImpressionHeight(VIEW_HEIGHT) / 100d);
    }

    private boolean isValidAlpha(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return true;
        }
        // Opacity must exceed 0.9; before Honeycomb View.getAlpha does not exist, so alpha is not
        // checked there.
        return view.getAlpha() > VIEW_ALPHA_VALUE;
    }

    private synchronized void scheduleImpressionCheckTask() {
        try {
            if (mCheckTimer != null) {
                mCheckTimer.cancel();
            }
            // A cancelled timer cannot take new tasks, so always start a fresh one.
            mCheckTimer = new Timer();

            // Runs checkView at once and then every mCheckViewTime ms on the timer's background
            // thread, so the listener's onLoggingImpression is also called on that thread.
            mCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkView();

                    // Runs on the timer thread. Once retries have been cancelled, the timer shuts
                    // itself down after this tick. The lock keeps a reschedule from slipping in
                    // between the check and the cancel.
                    synchronized (BannerPicksViewCheckHelper.this) {
                        if (!mImpressionRetryScheduled) {
                            try {
                                if (mCheckTimer != null) {
                                    mCheckTimer.cancel();
                                    mCheckTimer.purge();
                                    mCheckTimer = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 0, mCheckViewTime);
        } catch (Throwable th) {
            Log.d(TAG, "scheduleImpressionCheckTask: " + th.getMessage());
        }

    }

    private synchronized void scheduleImpressionRetry() {
        // A stopped helper must never restart polling.
        if(mView == null) {
            return;
        }
        Logger.i("ADSDK","scheduleImpressionRetry");
        // Polling is already running or was never cancelled, so a second timer is not started over
        // the live one.
        if (mImpressionRetryScheduled) {
            return;
        }
        mImpressionRetryScheduled = true;
        scheduleImpressionCheckTask();
    }

    private synchronized void cancelImpressionRetry() {
        try {
            if(mView == null) {
                return;
            }
            Logger.i("ADSDK","cancelImpressionRetry");
            // The flag goes false only after the timer here has been cancelled, so a false flag
            // means nothing is left to stop.
            if (mImpressionRetryScheduled) {
                if (mCheckTimer != null) {
                    mCheckTimer.cancel();
                    mCheckTimer.purge();
                    mCheckTimer = null;
                }
                mImpressionRetryScheduled = false;
            }
        } catch (Throwable th) {
            Log.d(TAG, "cancelImpressionRetry: " + th.getMessage());
        }

    }

    @Override
    public void onScreenOn() {
        if (mView != null) {
            // Polling resumes on screen-on only when the host isn't paused and no impression was
            // logged, so after onPause it waits for onResume.
            if (!isPaused && !mShowed) {
                scheduleImpressionRetry();
            }
        }
    }

    @Override
    public void onScreenOff() {
        if (mView == null) {
            return;
        }
        cancelImpressionRetry();
    }

    public void onResume() {
        if (mView == null) {
            return;
        }
        isPaused = false;
        if (!mShowed)
            scheduleImpressionRetry();
    }

    public void onPause() {
        if (mView == null) {
            return;
        }
        // Records the pause so a later screen-on event does not restart polling until onResume.
        isPaused = true;
        cancelImpressionRetry();
    }
}
