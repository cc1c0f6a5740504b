/*
 * Reads the installed app's version code and reports version changes to Firebase Analytics.
 * getAppVersionCode returns -1 when no context is available or the package lookup fails.
 * initialized compares the current version code with the one stored by PreferenceDataStore. When
 * no code is stored it sets a first-open user property, and whenever the codes differ it logs a
 * version_update event and stores the new code.
 */
package com.dorrinex.analysis.appusage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorrinex.bi.NetUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AppVersion {
    private static final String TAG = "AppVersion";

    public static int getAppVersionCode() {
        final Context context = UnityAppContext.getAppContext();
        if (context == null) {
            return -1;
        }

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * A negative stored code is treated as a first launch. A first launch therefore sets the user
     * property and also logs an update event, because -1 differs from any valid code.
     */
    static void initialized(Context context) {
        int curVersion;
        try {
            curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "get app version code failed!");
            return;
        }

        if (curVersion < 0) {
            throw new IllegalArgumentException("The version number cannot be less than 0");
        }
        final int lastVersion = PreferenceDataStore.getLastInstallVersionCode();

        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        if (lastVersion < 0) {
            //first open
            firebaseAnalytics.setUserProperty("first_open_version", String.valueOf(curVersion));
        }

        // For example, with 12 stored and 13 current, it logs version_update with version 13 and
        // saves 13, so a later call that still sees 13 logs nothing.
        if (lastVersion != curVersion) {
            //update
            final Bundle bundle = new Bundle();
            bundle.putInt("version", curVersion);
            bundle.putString("lib_net_status", NetUtil.getNetTypeName(context));
            bundle.putLong("lib_event_timestamp", System.currentTimeMillis());
            firebaseAnalytics.logEvent("version_update", bundle);
            PreferenceDataStore.saveInstallVersionCode(curVersion);
        }
    }
}
