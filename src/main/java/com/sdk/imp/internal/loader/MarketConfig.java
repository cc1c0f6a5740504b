/*
 * Stores the SDK's settings in one SharedPreferences file reached through AdSdk's context, and
 * each method that touches the store throws IllegalStateException until that context is set. putRp
 * stores the server's sdk_point object as text, and it is parsed again on every read, so its
 * fields come back as the caller's default until putRp has run. Cache times fall back from the
 * server's cache_time to a per-position default and then to one hour. Shown counters are keyed by
 * app id and eday.
 */
package com.sdk.imp.internal.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.sdk.api.AdSdk;

import org.json.JSONObject;

/**
 * The SDK's settings, kept in SharedPreferences of AdSdk's context: the user's privacy choices,
 * the server's "sdk_point" settings (rp: the report address; imp_delay: ms between impression
 * checks; imp_h: visible percent for an impression; cache_time: seconds an ad list stays fresh),
 * cache times and shown counters.
 */
public class MarketConfig {
    private static final String PREFS = "sdk_market_config";
    private static final String KEY_PERSONALIZATION = "personalization";
    private static final String KEY_EU = "eu_user";
    private static final String KEY_CCPA = "ccpa";
    private static final String KEY_GDPR_SHOWED = "gdpr_dialog_showed";
    private static final String KEY_RP = "sdk_point";
    private static final String KEY_UA = "user_agent";
    /**
     * One hour, the last fallback of getCacheTimeMillisByPosid.
     */
    private static final long DEFAULT_CACHE_SECONDS = 3600L;

    private static SharedPreferences prefs() {
        Context context = AdSdk.getContext();
        if (context == null) {
            throw new IllegalStateException("AdSdk has no context");
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void setPersonalizationEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_PERSONALIZATION, enabled).apply();
    }

    public static boolean isPersonalizationEnabled(boolean def) {
        return prefs().getBoolean(KEY_PERSONALIZATION, def);
    }

    public static void setIsEUUser(boolean isEU) {
        prefs().edit().putBoolean(KEY_EU, isEU).apply();
    }

    public static boolean isEUUser(boolean def) {
        return prefs().getBoolean(KEY_EU, def);
    }

    public static void setCCPACodeStr(String code) {
        prefs().edit().putString(KEY_CCPA, code).apply();
    }

    public static String getCCPACodeStr() {
        return prefs().getString(KEY_CCPA, "1---");
    }

    public static void setGdprDialogShowed(boolean showed) {
        prefs().edit().putBoolean(KEY_GDPR_SHOWED, showed).apply();
    }

    public static boolean isGdprDialogShowed(boolean def) {
        return prefs().getBoolean(KEY_GDPR_SHOWED, def);
    }

    /** Keeps the server's "sdk_point" object. */
    public static void putRp(JSONObject sdkPoint) {
        putString(KEY_RP, sdkPoint.toString());
    }

    /**
     * Stored text that is missing or not JSON gives an empty object, so each rp reader then
     * returns its default.
     */
    private static JSONObject rp() {
        try {
            return new JSONObject(getString(KEY_RP, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The report address the server gave, "" before any. */
    public static String getKeyRp() {
        return rp().optString("rp", "");
    }

    /**
     * Depends only on the position id: any non-empty posId passes.
     */
    public static boolean canReport(String posId) {
        return !TextUtils.isEmpty(posId);
    }

    public static int getImpressionDelayMillis(int def) {
        return rp().optInt("imp_delay", def);
    }

    public static int getImpressionHeight(int def) {
        return rp().optInt("imp_h", def);
    }

    /** Sets the cache time of a position's ads, used unless the server gave one. */
    public static void updateDefaultExpiredTimeSeconds(String posId, long seconds) {
        putLong(posId + "_default_expired", seconds);
    }

    public static long getCacheTimeMillisByPosid(String posId) {
        // Example: with no cache_time from the server and an earlier
        // updateDefaultExpiredTimeSeconds("123", 600), position 123 gets 600,000 ms; with neither
        // it gets 3600 s, or 3,600,000 ms. A server cache_time overrides the default of every
        // position.
        long seconds = rp().optLong("cache_time", getLong(posId + "_default_expired", DEFAULT_CACHE_SECONDS));
        return seconds * 1000L;
    }

    /** The WebView user agent, kept after the first read. */
    public static String getCacheUserAgent() {
        String ua = getString(KEY_UA, "");
        // An empty stored value counts as none, so the default user agent is read and stored
        // again.
        if (TextUtils.isEmpty(ua)) {
            try {
                ua = WebSettings.getDefaultUserAgent(AdSdk.getContext());
                putString(KEY_UA, ua);
            } catch (Exception e) {
                // Returns null, not "", when the default user agent can't be read; nothing is
                // stored, so the next call tries again.
                return null;
            }
        }
        return ua;
    }

    private static String shownKey(int appId, int eday) {
        return "shown_" + appId + "_" + eday;
    }

    /**
     * synchronized keeps two calls from reading the same old count, so both increments count, and
     * commit writes to disk before returning.
     */
    public static synchronized void increaseShownNumber(int appId, int eday) {
        prefs().edit().putInt(shownKey(appId, eday), getShownNumber(appId, eday) + 1).commit();
    }

    public static int getShownNumber(int appId, int eday) {
        return prefs().getInt(shownKey(appId, eday), 0);
    }

    /**
     * apply sets the in-memory value to 0 at once and writes it to disk later.
     */
    public static void resetShownNumber(int appId, int eday) {
        prefs().edit().putInt(shownKey(appId, eday), 0).apply();
    }
}
