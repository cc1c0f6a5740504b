package com.dorrinex.analysis.appusage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own install and report records, kept in SharedPreferences.
 */
public class PreferenceDataStore {
    private static final String TAB_NAME = "_lib_app_usage";
    private static final String KEY_INSTALL_VERSION_CODE = "install_version_code";
    private static final String KEY_SEND_ACTIVE_TIME = "send_active_time";

    private static SharedPreferences sPreferences;

    public static void initialized(Context context) {
        sPreferences = context.getApplicationContext().getSharedPreferences(TAB_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The version code saved at the last install or update, -1 when none was saved.
     */
    public static int getLastInstallVersionCode() {
        return sPreferences.getInt(KEY_INSTALL_VERSION_CODE, -1);
    }

    public static void saveInstallVersionCode(int versionCode) {
        sPreferences.edit().putInt(KEY_INSTALL_VERSION_CODE, versionCode).apply();
    }

    public static long getLastSendActiveTime() {
        return sPreferences.getLong(KEY_SEND_ACTIVE_TIME, 0L);
    }

    public static void saveSendActiveTime(long time) {
        sPreferences.edit().putLong(KEY_SEND_ACTIVE_TIME, time).apply();
    }
}
