/*
 * Sends one tracking event as an HTTP GET. The query string carries the event name, timestamp,
 * duration, position id, app package name, device model, OS level and SDK version, plus an error
 * code and extra pairs when given. Nothing is sent when MarketConfig disallows reporting for the
 * position, when that check throws, or when the report host is empty.
 */
package com.sdk.imp.internal;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sdk.api.AdSdk;
import com.sdk.api.Const;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.utils.Commons;
import com.sdk.utils.Networking;

import java.net.URLEncoder;
import java.util.Map;

/**
 * 投放平台统计
 */
public class BrandReport {


    /**
     * Same as the six-argument report, with no extras.
     */
    public static void report(final Const.Event event, final Ad ad, final String adPosId, final int errorCode, final long time) {
        report(event, ad, adPosId, errorCode, time, null);
    }

    /**
     * Report.
     *
     * @param event        the event
     * @param ad the ad info
     * @param time - for some type Event, need report
     * @param extras       extra parmas
     */
    public static void report(final Const.Event event, final Ad ad, final String adPosId, final int errorCode, final long time, final Map<String, String> extras) {

        try {
            if (!MarketConfig.canReport(adPosId)) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("at=" + System.currentTimeMillis());
        sb.append("&e=" + event.name());

        //Duration
        sb.append("&lt=" + String.valueOf(time));

        //AdPosId
        sb.append("&pos=" + adPosId);

        //pkgId
        try { //应用的pkgId而不是sdk的pkgID
            sb.append("&bud=");
            // Encoded as UTF-8. If getting or encoding the name throws, the key is still sent with
            // an empty value.
            sb.append(URLEncoder.encode(Commons.getPackageName(AdSdk.getContext()), "UTF-8"));
        } catch (Exception e) {
        }

        //model
        sb.append("&mod=");
        sb.append(Commons.getSystemPropertyOrModel("ro.product.model", "unknow"));

        // osVersion
        sb.append("&osv=");
        sb.append(Build.VERSION.SDK_INT);

        // sv
        sb.append("&sv=");
        sb.append("1.0.20");

        // error code
        if (errorCode != 0) {
            // A code of zero means no error, so the key is left out entirely.
            sb.append("&error=" + errorCode);
        }

        // Extra pairs are appended as given, without URL encoding; entries with null or empty
        // values are skipped.
        if (extras != null && !extras.isEmpty()) {
            for (String key : extras.keySet()) {
                String value = extras.get(key);
                if (!TextUtils.isEmpty(value)) {
                    sb.append("&");
                    sb.append(key);
                    sb.append("=");
                    sb.append(value);
                }
            }
        }



        String prefix, host = getReportHost();
       if (TextUtils.isEmpty(host)) {
            return;
        }

            // Adds '?' when the host has none; a host that already has a query gets '&'.
            prefix = host.contains("?") ? host + "&" : host + "?";


        String url = prefix + sb.toString();

        Log.d("XXX_BrandReport", "" + url);
        Networking.get(url);
    }

    private static  String getReportHost() {
        return MarketConfig.getKeyRp();
    }

    private static final boolean DEBUG =
            false;
}
