/*
 * Logs a "universal_alive" Firebase Analytics event at most once per GMT calendar day while the
 * app runs. init triggers the first check, and each check then takes one of two paths. It either
 * sends the event, saves the send time through PreferenceDataStore and checks again, or schedules
 * itself on a main-looper Handler for just after the next GMT midnight. A TIME_SET broadcast
 * receiver reruns the check when the system clock is changed.
 */
package com.dorrinex.analysis.appusage;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorrinex.bi.NetUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Reporter {
    private static final String TAG = "AppUseInfoLog";
    private static final int MSG_UPDATE_ALIVE_EVENT = 1001;
    private static final String SELF_ALIVE_REPORT = "universal_alive";
    /**
     * Day keys are formatted in GMT, which matches the midnight boundary computed with plain
     * modulo arithmetic in getNextWaitTime.
     */
    private static final SimpleDateFormat DaysFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    private static final Handler sHandle;
    private static boolean mInitialized;
    private static boolean sRegistered;

    static {
        DaysFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Delayed messages arrive here and rerun the check with the Application from
        // UnityAppContext.
        sHandle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_UPDATE_ALIVE_EVENT) {
                    startSendNewAliveEvent(UnityAppContext.getAppContext());
                }
            }
        };
    }

    private static final BroadcastReceiver sTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startSendNewAliveEvent(context.getApplicationContext());
        }
    };

    static void startObserveTimeChanged(Application context) {
        // The flag makes repeated calls register the receiver only once, and makes stop unregister
        // only what was registered.
        if (sRegistered)
            return;
        sRegistered = true;
        context.registerReceiver(sTimeChangeReceiver, new IntentFilter("android.intent.action.TIME_SET"));
    }


    static void stopObserveTimeChanged(Application context) {
        if (!sRegistered)
            return;
        sRegistered = false;
        context.unregisterReceiver(sTimeChangeReceiver);
    }

    static void init(Application context) {
        if (mInitialized) {
            Log.d(TAG, "Initialized");
            return;
        }
        mInitialized = true;
        Log.d(TAG, "Init");
        startSendNewAliveEvent(context);
    }

    /**
     * Synchronized so the handler, the time receiver and init cannot send twice for the same day.
     * The recursive call re-enters the same lock.
     */
    private static synchronized void startSendNewAliveEvent(Context context) {
        if (!mInitialized) {
            Log.e(TAG, "Not Init");
            return;
        }
        Log.d(TAG, "Start Send New Alive Event");
        long currentTimeMillis = System.currentTimeMillis();
        long nextTime = getNextWaitTime(currentTimeMillis, PreferenceDataStore.getLastSendActiveTime());
        Log.d(TAG, String.format("Wait Time -> %d", nextTime));
        if (nextTime < 0) {
            // The time is saved before sending, so a failed log still counts as that day's send
            // and is not retried until the next day.
            PreferenceDataStore.saveSendActiveTime(currentTimeMillis);
            try {
                FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("lib_net_status", NetUtil.getNetTypeName(context));
                bundle.putLong("lib_event_timestamp", System.currentTimeMillis());
                instance.logEvent(SELF_ALIVE_REPORT, bundle);
                Log.d(TAG, String.format("Send Event -> %s", SELF_ALIVE_REPORT));
            } catch (Exception e) {
                Log.e(TAG, String.format("Send Event Error -> %s %s", SELF_ALIVE_REPORT, e));
            }
            // Rerunning with the new send time yields a positive wait, which schedules the next
            // day's message.
            startSendNewAliveEvent(context);
        } else {
            // Only one pending message is kept. The extra 3 seconds lands the check just past
            // midnight.
            sHandle.removeMessages(MSG_UPDATE_ALIVE_EVENT);
            sHandle.sendEmptyMessageDelayed(MSG_UPDATE_ALIVE_EVENT, nextTime + TimeUnit.SECONDS.toMillis(3));
        }
    }

    private static long getNextWaitTime(long currentTimeMillis, long lastSendActiveTime) {
        long millis = TimeUnit.DAYS.toMillis(1);
        // A last send in the future (clock moved back) or one at least a day old means send now.
        if (lastSendActiveTime > currentTimeMillis || currentTimeMillis - lastSendActiveTime >= millis) {
            return -1;
        }
        String lastSendLocalDay = DaysFormat.format(new Date(lastSendActiveTime));
        String currentLocalDay = DaysFormat.format(new Date(currentTimeMillis));
        if (!TextUtils.equals(lastSendLocalDay, currentLocalDay)) {
            return -1;
        }
        // Milliseconds until the GMT midnight after the last send. Example: last send at 129600000
        // and now at 151200000 give 129600000 - 43200000 + 86400000 - 151200000 = 21600000, which
        // is six hours.
        return lastSendActiveTime - (lastSendActiveTime % millis) + millis - currentTimeMillis;
    }
}
