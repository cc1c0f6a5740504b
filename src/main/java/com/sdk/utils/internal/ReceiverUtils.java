/*
 * Registers a single screen on/off receiver on the application context and passes each broadcast
 * to every listener added here. Listeners can be added before or after regist, but nothing is
 * called until regist has run with a non-null context. Dispatch goes through a copy of the list.
 */
package com.sdk.utils.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * One runtime receiver for screen on/off, handed on to the impression checkers.
 */
public class ReceiverUtils {

    public interface ScreenListener {
        void onScreenOn();

        void onScreenOff();
    }

    /**
     * Guarded by its own monitor, apart from the class lock that regist holds.
     */
    private static final List<ScreenListener> sListeners = new ArrayList<>();
    private static BroadcastReceiver sReceiver;

    public static synchronized void regist(Context context) {
        // Repeat calls do nothing. A null context leaves sReceiver null, so a later call can still
        // register.
        if (sReceiver != null || context == null) return;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Any action other than screen-on counts as off; the filter admits only these two.
                boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                // Iterates a copy, so a listener can add or remove itself during dispatch without
                // a concurrent-modification failure.
                for (ScreenListener l : snapshot()) {
                    if (on) {
                        l.onScreenOn();
                    } else {
                        l.onScreenOff();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.getApplicationContext().registerReceiver(sReceiver, filter);
    }

    private static List<ScreenListener> snapshot() {
        synchronized (sListeners) {
            return new ArrayList<>(sListeners);
        }
    }

    public static void addPicksViewCheckHelperObj(ScreenListener listener) {
        synchronized (sListeners) {
            // Null and duplicate listeners are ignored, so each one is called once per broadcast.
            if (listener != null && !sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void removePicksViewCheckHelperObj(ScreenListener listener) {
        synchronized (sListeners) {
            // Removing a listener that was never added does nothing.
            sListeners.remove(listener);
        }
    }
}
