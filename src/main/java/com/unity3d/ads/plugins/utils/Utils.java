/*
 * Static helpers for the ads plugin: dp and pixel conversion using the system display density,
 * manifest meta-data and package-info lookups, activity validity checks, and banner sizing.
 * transformAdSize decides whether a requested banner size is replaced by an adaptive one.
 * getAdaptiveAdSize takes that size first from a provider retrieved through PluginManager, and
 * otherwise from the Google Mobile Ads AdSize class reached by reflection. Install and update
 * times are read together once and kept in two static fields, which later calls return directly.
 */
package com.unity3d.ads.plugins.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.ads.plugins.banner.AdSize;
import com.unity3d.ads.plugins.ext.IAdaptiveSizeProvider;

import java.lang.reflect.Method;

public class Utils {

    /**
     * Both times start at -1 and are filled together by InitFirstInstallTimeAndLastUpdateTime; -1
     * means not yet read or the lookup failed.
     */
    private static long s_nFirstInstallTime = -1;
    private static long s_nLastUpdateTime = -1;

    /**
     * Throws so the class cannot be instantiated; every member is static.
     */
    private Utils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Divides by the system-wide density from Resources.getSystem(), so 300 px at density 3.0
     * gives 100 dp.
     */
    public static float convertPixelsToDp(float px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return px / metrics.density;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * metrics.density;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's ApplicationInfo, which comes from the manifest's
     * debuggable attribute.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns the manifest meta-data Bundle, which may itself be null when none is declared; any
     * Throwable from the package lookup also yields null.
     */
    public static Bundle retrieveMetadata(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData;
        } catch (Throwable e) {

        }
        return null;
    }

    //获取版本号
    public static int getAppVersionCode(Context context) {
        // -1 is returned for a null context, a missing PackageManager or PackageInfo, or any
        // exception during the lookup.
        int versionCode = -1;
        if (context == null) {
            return versionCode;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return versionCode;
            }

            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                return versionCode;
            }

            versionCode = packageInfo.versionCode;
        } catch (Exception ignored) {
        }

        return versionCode;
    }

    /**
     * Returns the cached value once it is positive; otherwise it reads both times from
     * PackageInfo, so after a failed lookup it returns -1 and the next call tries again.
     */
    public static long getAppFirstInstallTime(Context context){
        if(s_nFirstInstallTime > 0){
            return s_nFirstInstallTime;
        }
        InitFirstInstallTimeAndLastUpdateTime(context);
        return s_nFirstInstallTime;
    }

    public static long getAppLastUpdateTime(Context context){
        if(s_nLastUpdateTime > 0){
            return s_nLastUpdateTime;
        }
        InitFirstInstallTimeAndLastUpdateTime(context);
        return s_nLastUpdateTime;
    }
    /**
     * Fills both static times from one PackageInfo lookup; only NameNotFoundException is caught,
     * and it leaves both at their previous values.
     */
    private static void InitFirstInstallTimeAndLastUpdateTime(Context context){
        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 );
            s_nFirstInstallTime = packageInfo.firstInstallTime;
            s_nLastUpdateTime = packageInfo.lastUpdateTime;
        }catch (PackageManager.NameNotFoundException e){

        }
    }

    /**
     * Reads a string from manifest meta-data through the application context of the current plugin
     * activity. It returns null when there is no activity or no meta-data Bundle, and an empty
     * string when the Bundle exists but lacks the key.
     */
    public static String retrieveSdkKey(String key) {
        Activity activity = PluginManager.getCurrentActivity();
        if (activity == null) {
            return null;
        }

        Context context = activity.getApplicationContext();
        Bundle metaData = retrieveMetadata(context);
        if (metaData != null) {
            String sdkKey = metaData.getString(key);
            if (sdkKey == null) {
                sdkKey = "";
            }
            return sdkKey;
        }

        return null;
    }

    /**
     * True for a null activity or one that is finishing or already destroyed, so callers can skip
     * UI work on it.
     */
    public static boolean invalidActivity(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Only the banner and leaderboard sizes are replaced, and only when
     * PluginManager.adaptiveBanner() is true; if no adaptive size is found, the requested width
     * and height are kept.
     */
    public static AdSize transformAdSize(Context context, int width, int height) {
        AdSize size = null;
        if (isBannerOrLeaderBoard(width, height) && PluginManager.adaptiveBanner()) {
            size = getAdaptiveAdSize(context);
        }

        return size == null ? new AdSize(width, height) : size;
    }

    public static AdSize getAdaptiveAdSize(Context context) {
        AdSize adSize = null;

        // A provider retrieved from PluginManager takes precedence, and its non-null result is
        // returned without any display lookup.
        IAdaptiveSizeProvider provider = PluginManager.retrieveProvider(IAdaptiveSizeProvider.class);
        adSize = provider == null ? null : provider.Provide();
        if (adSize != null) {
            return adSize;
        }

        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (window != null) {
            window.getDefaultDisplay().getMetrics(displayMetrics);
        } else {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        // Converts the screen width to dp for the adaptive banner call; for example, 1080 px at
        // density 2.625 gives 411 after truncation.
        int widthPixels = (int) (displayMetrics.widthPixels / displayMetrics.density);

        // Any failure here, including the Google Mobile Ads class being absent, leaves adSize
        // null, so transformAdSize falls back to the requested size.
        try {
            // 通过反射调用，避免直接依赖 Google Ads SDK
            Class<?> adSizeClass = Class.forName("com.google.android.gms.ads.AdSize");
            Method method = adSizeClass.getMethod("getCurrentOrientationAnchoredAdaptiveBannerAdSize", new Class[]{Context.class, int.class});
            Method getWidth = adSizeClass.getMethod("getWidth");
            Method getHeight = adSizeClass.getMethod("getHeight");
            // The sizing method is static, so it is invoked with a null receiver; getWidth and
            // getHeight are then called on the returned instance.
            Object googleAdSize = method.invoke(null, context, widthPixels);
            int width = (int) getWidth.invoke(googleAdSize);
            int height = (int) getHeight.invoke(googleAdSize);

            adSize = new AdSize(width, height);
        } catch (Throwable e) {
        }

        return adSize;
    }

    /**
     * Exact match against the dimensions of AdSize.BANNER or AdSize.LEADERBOARD; any other size,
     * even a near match, is not treated as adaptive.
     */
    public static boolean isBannerOrLeaderBoard(int width, int height) {
        return (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) ||
                width == AdSize.LEADERBOARD.getWidth() && height == AdSize.LEADERBOARD.getHeight();
    }

    public static boolean isMRec(int width, int height) {
        return (width == AdSize.MEDIUM_RECTANGLE.getWidth() && height == AdSize.MEDIUM_RECTANGLE.getHeight());
    }

    /**
     * 根据手机的像素密度的尺寸进行判断，是否为平板
     * @param context 传入上下文对象
     */
    public static boolean isPadDevice(Context context) {
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (window != null) {
            window.getDefaultDisplay().getMetrics(displayMetrics);
        } else {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        // Compares the shorter screen side with 600 dp in pixels, rounded to nearest: at density
        // 2.0 the threshold is 1200, so a 1200 x 1920 screen counts as a tablet and a 1080 x 1920
        // one does not.
        float shortSizePixel = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        //通过像素密度判断当前设备
        float density = displayMetrics.density;
        int realSize = (int) (density * 600 + 0.5f);//根据手机的像素密度 得到 600dp 对应的像素值

        return shortSizePixel >= realSize;
    }
}
