/*
 * An Application subclass that stores itself in a static field for code without a Context. Only in
 * the main process does it then set up preferences, the Firebase analytics identity, version
 * tracking and the daily alive reporter. The main process is the one whose name equals the package
 * name. That name comes from Application.getProcessName on API 28 and later, otherwise from
 * ActivityThread reflection, /proc/self/cmdline and ActivityManager in turn. AnalyticsDefault sets
 * the DeviceId value as the Firebase Analytics and Crashlytics user id and logs a first-open
 * event.
 */
package com.dorrinex.analysis.appusage;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorrinex.bi.MD5Util;
import com.dorrinex.bi.NetUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class UnityAppContext extends Application {

    private static UnityAppContext sContext;

    private static final String AmazonPrefix = "amazon.";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because DeviceId.getDeviceId() and the Reporter handler fetch the context
        // through getAppContext.
        sContext = this;
        if (isMainProcess()) {
            // 应用最后一次安装信息
            PreferenceDataStore.initialized(this);

            // Runs after PreferenceDataStore.initialized; both this method and Reporter read
            // values from PreferenceDataStore.
            AnalyticsDefault();

            AppVersion.initialized(this);
            Reporter.init(this);
            Reporter.startObserveTimeChanged(this);
        }
    }

    private boolean isMainProcess() {
        // Defaults to the main process: an unknown name or any exception leaves initialization
        // enabled.
        boolean currentInMainProcess = true;
        try {
            String currentProcessName = getProcessNameCompat(this);
            if (!TextUtils.isEmpty(currentProcessName)) {
                if (!TextUtils.equals(currentProcessName, getPackageName())) {
                    currentInMainProcess = false;
                }
            }
        } catch (Exception e) {
        }
        return currentInMainProcess;
    }

    private static String getProcessNameByReflect() {
        try {
            // currentProcessName is static, hence invoke(null). Any Throwable, such as a missing
            // method, gives null.
            Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod("currentProcessName");
            method.setAccessible(true);
            return (String) method.invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String getProcessNameCompat(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return android.app.Application.getProcessName();
        }
        // Using the same technique as Application.getProcessName() for older devices
        // Using reflection since ActivityThread is an internal API
        String processName = getProcessNameByReflect();
        if (processName != null && !TextUtils.isEmpty(processName)) {
            return processName;
        }

        processName = getProcessNameByLinux();
        if (processName != null && !TextUtils.isEmpty(processName)) {
            return processName;
        }

        processName = getProcessNameByAM(context);
        return processName;
    }

    private static String getProcessNameByLinux() {
        String processName = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            processName = reader.readLine();
            // cmdline pads the name with NUL characters. trim removes them because it strips every
            // character at or below U+0020.
            processName = processName.trim();
        } catch (IOException e) {
            return null;
        }
        return processName;
    }

    private static String getProcessNameByAM(Context context) {
        String processName = null;
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        int pid = android.os.Process.myPid();
        if (am == null) {
            return null;
        }
        // Scans the running processes for the entry whose pid matches this process. No match gives
        // null.
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null || processes.isEmpty()) {
            return null;
        }
        for (final ActivityManager.RunningAppProcessInfo info : processes) {
            if (info != null && info.pid == pid) {
                processName = info.processName;
                break;
            }
        }
        return processName;
    }

    @Override
    public void onTerminate() {
        // Drops the TIME_SET receiver registered in onCreate.
        Reporter.stopObserveTimeChanged(this);
        super.onTerminate();
    }

    /**
     * Null until onCreate has run.
     */
    public static UnityAppContext getAppContext() {
        return sContext;
    }

    private void AnalyticsDefault() {
        // FirebaseApp is initialized explicitly before the Analytics instance is requested.
        FirebaseApp.initializeApp(this);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // 设置User ID
        String userId = DeviceId.getDeviceId();
        if (!TextUtils.isEmpty(userId)) {
            // 设置用户ID，谷歌报告
            firebaseAnalytics.setUserId(userId);
            try {
                // Any Error from Crashlytics is swallowed so analytics setup continues.
                FirebaseCrashlytics.getInstance().setUserId(userId);
            } catch (Error ignored) {
            }
        }

        String packageName = getPackageName();
        // Only for packages starting with "amazon.". The Amazon ad id is hashed with MD5 and set
        // as a user property; the fixed zero string is sent when the id is empty or hashing
        // throws.
        if (packageName != null && packageName.startsWith(AmazonPrefix)) {
            String amazonAdId = DeviceId.getAmazonAdId(this);
            String md5Amazon;
            if (TextUtils.isEmpty(amazonAdId)) {
                md5Amazon = "00000000-0000-0000-0000-000000000000";
            } else {
                try {
                    md5Amazon = MD5Util.MD5(amazonAdId);
                } catch (Exception e) {
                    md5Amazon = "00000000-0000-0000-0000-000000000000";
                }
            }
            firebaseAnalytics.setUserProperty("lib_md5_userid", md5Amazon);
        }

        if (PreferenceDataStore.getLastInstallVersionCode() < 0) { // 第一次启动，上报一次
            // The bundle uses the same keys as the alive event in Reporter.
            Bundle firstOpenBundle = new Bundle();
            firstOpenBundle.putString("lib_net_status", NetUtil.getNetTypeName(this));
            firstOpenBundle.putLong("lib_event_timestamp", System.currentTimeMillis());
            firebaseAnalytics.logEvent("lib_app_first_open", firstOpenBundle);
        }
    }


}
