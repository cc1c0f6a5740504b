/*
 * Turns the active network reported by ConnectivityManager into a short type-name string.
 */
package com.dorrinex.bi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtil
{
    /**
     * Only static helpers, so no instances are made.
     */
    private NetUtil()
    {
    }

    /**
     * The type name of the active network ("WIFI", "MOBILE", ...), "NONE" when not connected and
     * "UNKNOWN" without a context.
     */
    public static String getNetTypeName(Context context)
    {
        if (context == null) return "UNKNOWN";
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, or one that is not yet connected, the result is "NONE".
        if (info == null || !info.isConnected()) return "NONE";
        switch (info.getType())
        {
            case ConnectivityManager.TYPE_WIFI: return "WIFI";
            case ConnectivityManager.TYPE_MOBILE: return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET: return "ETHERNET";
            // Other types, such as Bluetooth or VPN, return the platform's own type name
            // unchanged.
            default: return info.getTypeName();
        }
    }
}
