/*
 * Registers one shared callback with the system ConnectivityManager and turns every
 * default-network event into a call to NetworkMonitor.onNetworkChanged, which debounces them.
 * NetworkMonitor calls register when it gains its first observer and unregister when the last one
 * leaves, and the static _impl field makes repeated calls to either harmless.
 */
package com.dorrinex.bi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

class ConnectivityNetworkCallback extends ConnectivityManager.NetworkCallback
{
    /**
     * Non-null exactly while a callback is registered; both static methods are synchronized on the
     * class, so they cannot race on it.
     */
    private static ConnectivityNetworkCallback _impl = null;

    public static synchronized void register(Context context, Handler handler)
    {
        if (_impl != null) return;
        _impl = new ConnectivityNetworkCallback();
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 26 events are delivered on the given handler's thread; on API 24 and 25 the
        // handler is dropped and events arrive on a ConnectivityManager thread; below 24 a plain
        // NetworkRequest is used, which can match networks other than the default one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.registerDefaultNetworkCallback(_impl, handler);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            manager.registerDefaultNetworkCallback(_impl);
        }
        else
        {
            manager.registerNetworkCallback(new NetworkRequest.Builder().build(), _impl);
        }
    }

    public static synchronized void unregister(Context context)
    {
        if (_impl == null) return;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.unregisterNetworkCallback(_impl);
        _impl = null;
    }

    @Override
    public void onAvailable(@NonNull Network network)
    {
        NetworkMonitor.onNetworkChanged();
    }

    @Override
    public void onLost(@NonNull Network network)
    {
        NetworkMonitor.onNetworkChanged();
    }

    @Override
    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities caps)
    {
        NetworkMonitor.onNetworkChanged();
    }

    @Override
    public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties link)
    {
        NetworkMonitor.onNetworkChanged();
    }
}
