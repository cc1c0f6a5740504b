/*
 * Tracks the device's network type as a description string and pushes it to registered observers.
 * Register reports the current value to the new observer at once, then adds it; the first observer
 * starts the connectivity callback and the last one to leave stops it. Callback events are
 * coalesced on a dedicated handler thread, and observers are notified only when the description
 * differs from lastNetwork.
 */
package com.dorrinex.bi;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorrinex.analysis.appusage.UnityAppContext;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkMonitor
{
    private NetworkMonitor()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * A concurrent set, so the handler thread can iterate it while other threads register or
     * unregister.
     */
    private static final Set<INetworkObserver> sObservers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * The last description delivered, which the handler thread compares against so that events
     * leaving the description unchanged notify nobody.
     */
    private static String lastNetwork = null;

    public static String GetNetworkDescription()
    {
        return NetUtil.getNetTypeName(UnityAppContext.getAppContext());
    }

    public static synchronized void Register(INetworkObserver observer)
    {
        if (observer == null) return;
        String network = GetNetworkDescription();
        // Only the first observer sets lastNetwork: the others still have to be told of a change
        // that the pending check has not delivered yet.
        if (sObservers.isEmpty())
        {
            lastNetwork = network;
        }
        observer.OnNetworkChanged(network);
        sObservers.add(observer);
        onObserveChanged();
    }

    public static synchronized void Unregister(INetworkObserver observer)
    {
        if (observer == null) return;
        if (sObservers.size() <= 0) return;
        sObservers.remove(observer);
        onObserveChanged();
    }

    private static void onObserveChanged()
    {
        if (sObservers.size() <= 0)
        {
            stopListening();
        }
        else
        {
            startListening();
        }
    }

    private static void stopListening()
    {
        if (!_listening) return;
        _listening = false;
        ConnectivityNetworkCallback.unregister(UnityAppContext.getAppContext());
    }

    private static void startListening()
    {
        if (_listening) return;
        _listening = true;
        ConnectivityNetworkCallback.register(UnityAppContext.getAppContext(), sHandler);
    }

    private static final int MSG_CALLBACK = 1;
    private static boolean _listening = false;

    /**
     * Each event cancels any pending message and reschedules it 1000 ms out, so onAvailable
     * followed by onCapabilitiesChanged 200 ms later produces a single check 1 s after the second
     * one.
     */
    static void onNetworkChanged()
    {
        sHandler.removeMessages(MSG_CALLBACK);
        sHandler.sendEmptyMessageDelayed(MSG_CALLBACK, 1000);
    }

    private static final Handler sHandler;

    // Network changes are debounced and reported to observers on a dedicated thread
    static
    {
        HandlerThread handlerThread = new HandlerThread("network-thread");
        handlerThread.start();
        sHandler = new Handler(handlerThread.getLooper(), message -> {
            if (message.what == MSG_CALLBACK) synchronized (NetworkMonitor.class)
            {
                String network = GetNetworkDescription();
                // Returning true marks the message as handled.
                if (TextUtils.equals(lastNetwork, network)) return true;
                lastNetwork = network;
                for (INetworkObserver observer : sObservers)
                {
                    observer.OnNetworkChanged(network);
                }
            }
            return true;
        });
    }
}
