/*
 * Builds the ad request address. getServerUrl reads the server's base address from the app's
 * manifest meta-data. MarketRequestBuilder collects a position id and extra parameters, and toURI
 * appends them, after the fixed device, app and privacy parameters, to that base.
 */
package com.sdk.imp.internal.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sdk.api.AdSdk;
import com.sdk.utils.Commons;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ad request. The ad server's address is the app's manifest meta-data
 * "com.sdk.AD_SERVER_URL"; the query carries the position, the app and device, the privacy
 * state and the caller's extra parameters.
 */
public class MarketHttpClient {
    public static final String META_AD_SERVER_URL = "com.sdk.AD_SERVER_URL";

    static String getServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle, a missing key or any lookup failure gives null, and
            // toURI then returns null.
            return info.metaData == null ? null : info.metaData.getString(META_AD_SERVER_URL);
        } catch (Exception e) {
            return null;
        }
    }

    public static class MarketRequestBuilder {
        private String mPosid;
        /**
         * LinkedHashMap keeps the extras in the order they were added, and a key passed again
         * replaces its earlier value.
         */
        private final Map<String, String> mExtraParams = new LinkedHashMap<>();

        public MarketRequestBuilder posid(String posid) {
            mPosid = posid;
            return this;
        }

        public MarketRequestBuilder addExtraParams(Map<String, String> params) {
            mExtraParams.putAll(params);
            return this;
        }

        /** The request's address, null when there is no context or no server address. */
        public URI toURI() {
            Context context = AdSdk.getContext();
            if (context == null) return null;
            String server = getServerUrl(context);
            if (TextUtils.isEmpty(server)) return null;
            // buildUpon keeps the base's own path and query, and appendQueryParameter encodes each
            // value, so callers need not escape values.
            Uri.Builder b = Uri.parse(server).buildUpon();
            b.appendQueryParameter("pos", mPosid);
            b.appendQueryParameter("sv", AdSdk.getSDKVersion());
            b.appendQueryParameter("pkg", Commons.getPackageName(context));
            b.appendQueryParameter("ch", notNull(AdSdk.getChannelId()));
            b.appendQueryParameter("mod", Commons.getSystemPropertyOrModel("ro.product.model", "unknow"));
            b.appendQueryParameter("osv", String.valueOf(Build.VERSION.SDK_INT));
            b.appendQueryParameter("lan", notNull(Commons.getLanguage(context)));
            b.appendQueryParameter("gaid", notNull(GDPRDataUtil.getGAId()));
            b.appendQueryParameter("lat", notNull(GDPRDataUtil.getLat(context)));
            b.appendQueryParameter("lon", notNull(GDPRDataUtil.getLon(context)));
            b.appendQueryParameter("eu", GDPRDataUtil.getEUStatus());
            b.appendQueryParameter("pl", GDPRDataUtil.getPersonalizationStatus());
            b.appendQueryParameter("ccpa", MarketConfig.getCCPACodeStr());
            // Extras go after the fixed parameters, so an extra with the same name as one of them,
            // such as "pos", makes that name appear twice in the query.
            for (Map.Entry<String, String> e : mExtraParams.entrySet()) {
                b.appendQueryParameter(e.getKey(), notNull(e.getValue()));
            }
            try {
                // URI.create throws on text that java.net.URI rejects, and that case returns null
                // like the missing-server cases.
                return URI.create(b.build().toString());
            } catch (Exception e) {
                return null;
            }
        }

        private static String notNull(String s) {
            return s == null ? "" : s;
        }
    }
}
