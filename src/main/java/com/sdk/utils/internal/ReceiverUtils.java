package com.sdk.utils.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.sdk.utils.Commons;

import java.util.ArrayList;
import java.util.List;

/**
 * One runtime receiver for screen on/off (handed on to the impression checkers) and the battery
 * level (kept in Commons).
 */
public class ReceiverUtils {

    public interface ScreenListener {
        void onScreenOn();

        void onScreenOff();
    }

    private static final List<ScreenListener> sListeners = new ArrayList<>();
    private static BroadcastReceiver sReceiver;

    public static synchronized void regist(Context context) {
        if (sReceiver != null || context == null) return;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
                    boolean on = Intent.ACTION_SCREEN_ON.equals(action);
                    for (ScreenListener l : snapshot()) {
                        if (on) {
                            l.onScreenOn();
                        } else {
                            l.onScreenOff();
                        }
                    }
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    if (level >= 0 && scale > 0) {
                        Commons.setBatteryPercent(level * 100 / scale);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.getApplicationContext().registerReceiver(sReceiver, filter);
    }

    private static List<ScreenListener> snapshot() {
        synchronized (sListeners) {
            return new ArrayList<>(sListeners);
        }
    }

    public static void addPicksViewCheckHelperObj(ScreenListener listener) {
        synchronized (sListeners) {
            if (listener != null && !sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void removePicksViewCheckHelperObj(ScreenListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }
}
