/*
 * Gathers static helpers that launch activities, open links and apps, read device facts, encrypt
 * with DES and check time windows taken from JSON. Activity launches all go through startActivity:
 * while the keyguard is up and the SDK's delay setting is on, the intent is wrapped in a
 * PendingIntent, queued, and sent once the user unlocks, through a receiver that registers itself
 * once and unregisters after draining the queue. The queue is guarded by its own lock, and the
 * receiver field by the class lock. SIM, locale, memory, storage, CPU and location facts are
 * cached lazily in unsynchronized static fields, where an empty string or zero means not yet
 * known.
 */
package com.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.sdk.api.AdSdk;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.utils.internal.PackageManagerWrapper;
import com.sdk.utils.internal.PicksTransparentActivity;
import com.sdk.utils.internal.TimeRangeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

public final class Commons {
    public static final String CHROME_PACKAGE = "com.android.chrome";
    private static final String PKG_NAME_SYSTEMPROPERTIES = "android.os.SystemProperties";
    /**
     * Intents waiting for the user to unlock; every access happens inside
     * synchronized(pendingIntents), and the list is emptied after a successful drain on
     * ACTION_USER_PRESENT.
     */
    private static ArrayList<PendingIntent> pendingIntents =
            new ArrayList<PendingIntent>();
    /**
     * Each queued PendingIntent takes a fresh code from addAndGet, so the first one is 666667.
     * Distinct request codes stop PendingIntent.getActivity from returning an existing matching
     * PendingIntent for an equal intent.
     */
    private static AtomicInteger requestCode = new AtomicInteger(666666);
    /**
     * Non-null exactly while the receiver is registered; it is only set and cleared inside the
     * synchronized register and unregister methods.
     */
    private static ScreenReceiver screenReceiver = null;

    public static boolean isHasPackage(Context context, String pkgName) {
        // System apps are included only on API levels above KITKAT_WATCH, that is 21 and up.
        return isHasPackageContainSysApp(context, pkgName, Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH);
    }

    public static boolean isHasPackageContainSysApp(Context context, String pkgName,
                                                    boolean needSystem) {
        boolean isHas = false;
        if (context != null && pkgName != null) {
            // A non-empty cached list from the wrapper gives the final answer, false included, and
            // PackageManager is not asked.
            List<String> pkgNameLists =
                    PackageManagerWrapper.getInstance().getPkgNameList(needSystem);
            if (null != pkgNameLists && pkgNameLists.size() > 0) {
                return pkgNameLists.contains(pkgName);
            }
            // Fallback when the wrapper list is null or empty: getPackageInfo throws for an absent
            // package, the catch swallows it, and the result stays false.
            try {
                context.getPackageManager().getPackageInfo(pkgName,
                        PackageManager.GET_GIDS);
                isHas = true;
            } catch (Exception ex) {
            }
        }
        return isHas;
    }

    /**
     * 锁屏且开启延迟打开落地页时，先缓存 intent，待用户解锁后再打开
     */
    public static boolean startActivity(Context context, Intent intent) {

        try {
            // A non-Activity context has no task to launch into, so NEW_TASK is required;
            // CLEAR_TASK goes with it to clear any existing task of the target.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            KeyguardManager keyguardManager = (KeyguardManager) context
                    .getSystemService(Context.KEYGUARD_SERVICE);
            // The intent is deferred only when the keyguard restricts input and the SDK's delay
            // flag is on; in every other case it launches immediately.
            if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode() && AdSdk.getDelayOpenLandingPage()) {
                addPendingIntent(context,intent);
                // The transparent activity is started from AdSdk.getContext(), not from the
                // caller's context.
                PicksTransparentActivity.startActivity(AdSdk.getContext());
            } else {
                context.startActivity(intent);
            }
            // True only means that neither launching nor queueing threw. Any Throwable,
            // ActivityNotFoundException among them, yields false.
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * FLAG_ONE_SHOT lets each PendingIntent be sent once. The receiver is requested on every call,
     * but registerScreenReceiver does nothing when one is already registered.
     */
    private static void addPendingIntent(Context context, Intent intent) {
        synchronized (pendingIntents) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode
                    .addAndGet(1), intent, PendingIntent.FLAG_ONE_SHOT);
            pendingIntents.add(pendingIntent);
            registerScreenReceiver(context);
        }
    }

    /**
     * On ACTION_USER_PRESENT it sends the queued intents in insertion order, clears the queue and
     * unregisters itself. If a send throws, the later entries stay unsent, the queue is not
     * cleared and the receiver stays registered for the next unlock.
     */
    private static class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                synchronized (pendingIntents) {
                    try {
                        for (PendingIntent pendingIntent : pendingIntents) {
                            if (pendingIntent != null) {
                                pendingIntent.send();
                            }
                        }
                        pendingIntents.clear();
                        // Called while holding the pendingIntents lock, then taking the class
                        // lock; addPendingIntent takes the same two locks in the same order.
                        unregisterScreenReceiver(context);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        // True for a preinstalled app and for a preinstalled app that has been updated.
        return (info.flags &  ApplicationInfo.FLAG_SYSTEM) != 0 ||
            (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    private static synchronized void registerScreenReceiver(Context context) {
        // The null check under the class lock means at most one receiver is registered, however
        // many intents get queued.
        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(screenReceiver, filter);
        }
    }

    private static synchronized void unregisterScreenReceiver(Context context) {
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * The intent is pinned to pName only when that package is installed, system apps included.
     * True is returned whenever at least one activity resolves, whatever startActivity then
     * reports.
     */
    public static boolean openUriByBrowser(Context ctx, String clickUrl, String pName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
        if (!TextUtils.isEmpty(pName)) {
            if (isHasPackageContainSysApp(ctx, pName, true)) {
                intent.setPackage(pName);
            }
        }
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (null != list && list.size() > 0) {
            Commons.startActivity(ctx, intent);
            return true;
        }
        return false;
    }

    public static boolean openUriByChooseBrowser(Context ctx, String clickUrl) {
        boolean isOpen = false;
        if (TextUtils.isEmpty(clickUrl)) {
            return isOpen;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // With several handlers, CHROME_PACKAGE wins and ends the loop. Otherwise the last system
        // app in list order wins, because sysPackage is overwritten on each match, and failing
        // that the first entry. Example: [A system, B system, C] picks B.
        if (list != null && list.size() > 1) {
            String sysPackage = null;
            String chromePackage = null;
            for (ResolveInfo resolveInfo : list) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (CHROME_PACKAGE.equals(packageName)) {
                    chromePackage = resolveInfo.activityInfo.packageName;
                    break;
                }

                if (isSystemApp(resolveInfo.activityInfo.applicationInfo)) {
                    sysPackage = resolveInfo.activityInfo.packageName;
                }
            }

            if (!TextUtils.isEmpty(chromePackage)) {
                sysPackage = chromePackage;
            } else if (TextUtils.isEmpty(sysPackage)) {
                sysPackage = list.get(0).activityInfo.packageName;
            }
            intent.setPackage(sysPackage);
            Commons.startActivity(ctx, intent);
            isOpen = true;
        } else if (list != null && list.size() == 1) {
            Commons.startActivity(ctx, intent);
            isOpen = true;
        }
        return isOpen;
    }

    /**
     * Case-sensitive prefix test for the http and https store web addresses or the "market:"
     * scheme; null and empty give false.
     */
    public static boolean isGooglePlayUrl(final String redirectUrl) {
        if (TextUtils.isEmpty(redirectUrl)) {
            return false;
        } else if (redirectUrl.startsWith("https://play.google.com")
                || redirectUrl.startsWith("http://play.google.com")
                || redirectUrl.startsWith("market:")) {
            return true;
        }
        return false;
    }

    public static void openGooglePlayByUrl(final String clickUrl, Context ctx,Ad ad) {
        if (TextUtils.isEmpty(clickUrl)) {
            return;
        }
        String ref = "referrer=";

        String finalUrl = clickUrl;
        if (ad != null && !clickUrl.contains(ref)) {
            finalUrl = finalUrl + "&referrer=utm_source%3Dads";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
        Commons.startActivity(ctx, intent);
    }

    public static boolean openApp(Context context, String pName) {
        // The launch intent is looked up through AdSdk's context but started with the caller's
        // context. A package with no launcher activity gives a null intent and so false.
        PackageManager packageManager = AdSdk.getContext().getPackageManager();
        Intent intent = null;
        try {
            intent = packageManager.getLaunchIntentForPackage(pName);
        } catch (Exception e) {
            Log.e("stacktrace_tag", "stackerror:", e);
        }
        if (intent != null) {
            return Commons.startActivity(context, intent);
        }
        return false;
    }

    public static boolean openAppByDeeplink(Context context, String pName, String finalDplUrl) {
        // With no deeplink it falls back to the app's launcher intent. When a deeplink is given,
        // pName is not used.
        if (TextUtils.isEmpty(finalDplUrl)) {
            return openApp(context, pName);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(finalDplUrl));
        return Commons.startActivity(context, intent);
    }

    /**
     * Cached operator name. It is reset to "" before each lookup, and since empty counts as unset,
     * the lookup repeats on every call until a non-empty name is obtained.
     */
    private static String SPN;

    /** 移动运营商 */
    public static String getSPN(Context context, boolean urlencode) {
        if (TextUtils.isEmpty(SPN)) {
            SPN = "";
            if (null != context) {
                TelephonyManager manager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    // A null TelephonyManager raises an exception here that is caught, leaving SPN
                    // as "".
                    SPN = manager.getSimOperatorName();
                } catch (Exception e) {
                }
            }
        }
        // Only the returned value is URL-encoded; the cache keeps the raw name, and an encoding
        // failure falls through to the raw value.
        if (urlencode && !TextUtils.isEmpty(SPN)) {

            try {
                return URLEncoder.encode(SPN, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return SPN;
    }

    /**
     * 移动国家代码（MCC），前三位
     */

    private static String MCC;

    /**
     * 移动网络号码（MNC），后两位
     */
    private static String MNC;


    /**
     * 初始化MCC和MNC号
     */
    @SuppressWarnings("ResourceType")
    public static void initMCC_MNC(Context context) {
        if (context == null) {
            return;
        }
        // getSimOperator gives the operator code: the first three characters become MCC and the
        // next two MNC. Example: "123456" gives MCC "123" and MNC "45".
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imsi = tManager.getSimOperator();
            if (!TextUtils.isEmpty(imsi)) {
                if (imsi.length() >= 3) {
                    MCC = imsi.substring(0, 3);
                }
                if (imsi.length() >= 5) {
                    MNC = imsi.substring(3, 5);
                }
            }
        } catch (Exception e) {
            // Any failure, including a null manager, resets both codes to "".
            MCC = "";
            MNC = "";
        }
    }

    public static String getMCC(Context context) {
        // An empty value counts as uninitialised, so without a SIM code each call runs initMCC_MNC
        // again, and that refreshes MNC too.
        if (TextUtils.isEmpty(MCC)) {
            initMCC_MNC(context);
        }
        return MCC;
    }

    public static String getMNC(Context context) {
        if (TextUtils.isEmpty(MNC)) {
            initMCC_MNC(context);
        }
        return MNC;
    }

    /**
     * 获取IMEI号
     */
    @SuppressWarnings("ResourceType")
    public static String getIMEI(Context context) {
        // Any exception, such as a missing permission or a null context or manager, returns ""
        // instead of propagating.
        try {
            TelephonyManager tManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tManager.getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取当前地区的Language, 取自Resources.getConfiguration().locale.
     *
     * @return String 当前地区Language
     */
    public static String getLanguage(Context context) {
        Locale locale = getLocale(context);
        return (locale != null) ? locale.getLanguage() : null;
    }

    /**
     * 获取当前地区的Country, 取自Resources.getConfiguration().locale.
     *
     * @return String 当前地区Country
     */
    public static String getCountry(Context context) {
        Locale locale = getLocale(context);
        return (locale != null) ? locale.getCountry() : null;
    }

    /**
     * 如果context、Resources或其locale为空, 取系统默认locale.
     *
     * @return Locale
     */
    private static Locale getLocale(Context context) {
        Locale locale = null;
        if (context == null) {
            // 取系统默认locale
            locale = Locale.getDefault();
        } else {
            Resources resources = context.getResources();
            // A missing Resources, Configuration or locale falls through to the JVM default
            // locale, so this path never returns null.
            locale = (resources != null) ? (resources.getConfiguration() != null ? resources.getConfiguration().locale : null) : null;
            if (locale == null) {
                // 取系统默认locale
                locale = Locale.getDefault();
            }
        }
        return locale;
    }

    public static String getSystemPropertyOrModel(String key, String defaultValue) {
        // Order of preference: the system property, then Build.MODEL, then defaultValue; each
        // empty result moves on to the next.
        String value = getSystemProperties(key);
        if (TextUtils.isEmpty(value)) {
            value = Build.MODEL;
        }
        if (TextUtils.isEmpty(value)) {
            value = defaultValue;
        }
        return value;
    }

    private static String getSystemProperties(String key) {
        try {
            // Calls the hidden SystemProperties.get(String) by reflection. Any reflective failure
            // returns "", which the caller treats as missing.
            return (String) Class.forName(PKG_NAME_SYSTEMPROPERTIES).getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isMiui() {
        String key = "ro.miui.ui.version.name";
        // The two-argument get returns the given default for an unset property, so an absent
        // property or a reflection failure both give "UNKNOWN" and so false.
        return !getSystemVariable(key, "UNKNOWN").equals("UNKNOWN");
    }

    private static String getSystemVariable(String key, String defaultValue) {
        try {
            return (String) Class.forName(PKG_NAME_SYSTEMPROPERTIES).getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 获取app当前版本号
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // Returns 0 when the package lookup fails, so 0 cannot be told apart from a real zero
            // version.
            return packageInfo.versionCode;
        } catch (Exception e) {
            Log.e("stacktrace_tag", "stackerror:", e);
            return 0;
        }
    }

    /**
     * ECB with PKCS5 padding always pads to the next multiple of 8 bytes: 10 bytes of input give
     * 16 bytes of ciphertext, and 16 bytes give 24.
     */
    public static final String CIPHER_ALGORITHM = "DES/ECB/PKCS5Padding";

    /**
     * 加密
     */
    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        // The key bytes are read as text and then decoded as hex, so the key must be hex
        // characters. DESKeySpec needs at least 8 decoded bytes, which is 16 hex characters, and
        // uses the first 8.
        Key deskey = keyGenerator(new String(key));
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, deskey);

        return cipher.doFinal(data);
    }

    /**
     * 解密
     */
    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        // The same hex key as for encrypt must be used; with a wrong key or altered data, doFinal
        // usually throws a padding exception.
        Key deskey = keyGenerator(new String(key));
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, deskey);

        return cipher.doFinal(data);
    }

    private static Key keyGenerator(String keyStr) throws Exception {
        DESKeySpec desKey;

        byte input[] = hexString2Bytes(keyStr);
        desKey = new DESKeySpec(input);
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成Key
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(desKey);
    }

    /**
     * Maps one hex digit to its 4-bit value without checking it: 'f' and 'F' give 15 and '7' gives
     * 7, while a non-hex character such as 'g' gives 0 and is not rejected.
     */
    private static int parse(char c) {
        if (c >= 'a') {
            return (c - 'a' + 10) & 0x0f;
        }

        if (c >= 'A') {
            return (c - 'A' + 10) & 0x0f;
        }

        return (c - '0') & 0x0f;
    }

    // 从十六进制字符串到字节数组转换
    public static byte[] hexString2Bytes(String hexstr) {
        // Two characters make one byte, so an odd trailing character is dropped: "abc" gives the
        // single byte 0xab. A null string throws.
        byte[] b = new byte[hexstr.length() / 2];
        int j = 0;
        for (int i = 0; i < b.length; i++) {
            char c0 = hexstr.charAt(j++);
            char c1 = hexstr.charAt(j++);
            b[i] = (byte) ((parse(c0) << 4) | parse(c1));
        }
        return b;
    }

    /**
     * byte转换成hexString
     *
     * @return 十六进制字符串, 输入为空时返回null
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder("");
        if (b != null && b.length > 0) {
            for (int i = 0; i < b.length; i++) {
                // Masking with 0xFF maps negative bytes to 0..255, and single digits get a leading
                // zero: byte 5 becomes "05" and byte -1 becomes "ff".
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
        } else {
            return null;
        }

        return sb.toString();
    }

    /**
     * 判断一个字符串是否全部由数字组成
     *
     * @param str 字符串
     * @return true：全部由数字组成
     */
    public static boolean isDigitsOnly(String str) {
        // Null, empty or whitespace-only input gives false. Otherwise every character must be a
        // digit, so " 12" is false because of the space.
        if (str == null || "".equals(str.trim())) {
            return false;
        }
        return TextUtils.isDigitsOnly(str);
    }

    public static int parseInt(String str) {
        int ret = 0;
        try {
            // Null, non-numeric or out-of-range input all give 0, so a real "0" cannot be told
            // apart from a failure.
            ret = Integer.parseInt(str);
        } catch (Exception e) {
            Log.e("stacktrace_tag", "stackerror:", e);
        }
        return ret;
    }

    /**
     * 判断整型数组tab中是否包含key
     */
    public static boolean containIntKey(int[] tab, int key) {
        // Linear scan of the array; a null tab throws NullPointerException.
        for (int i : tab) {
            if (i == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断结束时间以及有效日期是否为空\无效
     */
    public static boolean checkStEtIsNull(String extension) {
        // True means unusable: empty input, JSON that fails to parse, or an empty or absent "st"
        // or "et".
        if (TextUtils.isEmpty(extension)) {
            return true;
        }
        String st, et;
        try {
            JSONObject extensionJo = new JSONObject(extension);
            //有效日期
            st = extensionJo.optString("st", "");
            //结束时间
            et = extensionJo.optString("et", "");
            return (TextUtils.isEmpty(st) || TextUtils.isEmpty(et));
        } catch (Exception e) {
            Logger.e("extension parse", e.toString());
        }
        return true;
    }

    /**
     * Returns false for an empty extension or a parse failure, but defaultValue when "st" or "et"
     * is missing. The "localtime" key defaults to 1, and only the value 2 passes true to
     * TimeRangeHelper.
     */
    public static boolean checkAdAttributeStEt(String extension, boolean isTimeStamp,
                                               boolean isEndTime, boolean defaultValue) {
        if (TextUtils.isEmpty(extension)) {
            return false;
        }
        String starttime, endtime;
        try {
            JSONObject extensionJo = new JSONObject(extension);
            //开始日期
            starttime = extensionJo.optString("st", "");
            //结束日期
            endtime = extensionJo.optString("et", "");

            //是否为当地时间
            int localTimes = extensionJo.optInt("localtime", 1);

            //st或et为空时返回默认值
            if (TextUtils.isEmpty(starttime) || TextUtils.isEmpty(endtime)) {
                return defaultValue;
            } else {
                long startTime = 0;
                long endTime = 0;

                //时间戳
                if (isTimeStamp) {
                    // Timestamps are in seconds and are scaled to milliseconds: "1600000000"
                    // becomes 1600000000000.
                    startTime = Long.parseLong(starttime) * 1000;
                    endTime = Long.parseLong(endtime) * 1000;
                } else {
                    //相对时间
                    SimpleDateFormat formatter = new SimpleDateFormat(TimeRangeHelper.DATA_FORMAT);
                    startTime = formatter.parse(starttime).getTime();
                    endTime = formatter.parse(endtime).getTime();
                }
                TimeRangeHelper trh =
                        new TimeRangeHelper(startTime, endTime, 2 == localTimes);
                // isEndTime chooses between checking only the end time and checking the whole
                // window.
                if (isEndTime) {
                    return trh.checkEndTime();
                }
                return trh.isAvailble();
            }
        } catch (Exception e) {
            Log.e("stacktrace_tag", "loader stackerror:", e);
        }
        return false;
    }

    public static long s2l(String value) {
        long ret = 0;
        try {
            ret = Long.valueOf(value);
        } catch (Exception e) {
            Log.e("stacktrace_tag", "loader stackerror:", e);
        }
        return ret;
    }

    public static int s2i(String value) {
        int ret = 0;
        try {
            ret = Integer.valueOf(value);
        } catch (Exception e) {
            Log.e("stacktrace_tag", "loader stackerror:", e);
        }
        return ret;
    }

    public static boolean tabIdValid(String tabId) {
        return !TextUtils.isEmpty(tabId) && !"0".equals(tabId);
    }

    /**
     * Unlike the overload above, an empty extension gives defaultValue, and the format is detected
     * rather than passed in; a parse failure still gives false.
     */
    public static boolean checkAdAttributeStEt(String extension, boolean defaultValue,
                                               boolean isEndTime) {
        if (TextUtils.isEmpty(extension)) {
            return defaultValue;
        }
        String starttime, endtime;
        try {
            JSONObject extensionJo = new JSONObject(extension);
            //开始日期
            starttime = extensionJo.optString("st", "");
            //结束日期
            endtime = extensionJo.optString("et", "");
            Logger.d("TimeHelper", "before:st:" + starttime + ";et:" + endtime);
            //是否为当地时间
            int localTimes = extensionJo.optInt("localtime", 1);

            //st或et为空时返回默认值
            if (TextUtils.isEmpty(starttime) || TextUtils.isEmpty(endtime)) {
                return defaultValue;
            } else {
                long startTime = 0;
                long endTime = 0;

                //时间戳
                if ((starttime.length() > 10 && starttime.startsWith("20")) ? false : true) {
                    startTime = Long.parseLong(starttime) * 1000;
                    endTime = Long.parseLong(endtime) * 1000;
                } else {
                    //相对时间
                    SimpleDateFormat formatter =
                            new SimpleDateFormat(starttime.length() == 14 ? TimeRangeHelper.DATA_FORMAT14 :
                                    TimeRangeHelper.DATA_FORMAT);
                    startTime = formatter.parse(starttime).getTime();
                    endTime = formatter.parse(endtime).getTime();
                }
                // A window whose start lies after its end gives defaultValue before any range
                // check runs.
                if (startTime > endTime) {
                    return defaultValue;
                }
                TimeRangeHelper trh =
                        new TimeRangeHelper(startTime, endTime, 2 == localTimes);
                if (isEndTime) {
                    return trh.checkEndTime();
                }
                return trh.isAvailble();
            }
        } catch (Exception e) {
            Logger.e("extension parse", e.toString());
        }
        return false;
    }

    public static String getImageType(String url) {
        String extension = null;
        if (url != null) {
            // Returns the text after the last dot, including any query string. A url with no dot
            // comes back whole. Because split drops trailing empty pieces, "a.png." gives "png",
            // and "..." gives an empty array and so "".
            String[] arr = url.split("\\.");
            extension = arr.length > 0 ? arr[arr.length - 1] : "";
        } else {
            return null;
        }
        return extension;
    }


    public static boolean checkPermissions(Context ctx, String perName) {
        boolean retValue = false;
        try {
            // Below API 23, permissions are granted at install time, so true is returned without
            // asking PackageManager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }

            PackageManager pm = ctx.getPackageManager();
            if (pm.checkPermission(perName, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                retValue = true;
            }
        } catch (Exception e) {
        }

        return retValue;
    }

    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // When the label is a literal string rather than a resource, labelRes is 0; getString
            // then throws, and the method returns "".
            int labelRes = info.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static String getPackageName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // The name of the calling package itself, or "" when the lookup throws.
            return info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Lazy caches where "" or 0 means not yet computed. Totals are cached, while getAvailRAM and
     * getAvailROM measure again on every call.
     */
    private static String TOTAL_RAM = "";
    private static String TOTAL_ROM = "";
    private static String ABIs = "";
    private static String CPU_NAME = "";
    private static int CPU_NUM = 0;
    public static String getTotalRAM(Context ctx) {
        if (TextUtils.isEmpty(TOTAL_RAM)) {
            try {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(meminfo);
                // Total memory in GiB with one decimal place; on failure the cache stays empty and
                // is retried next call.
                TOTAL_RAM = byteToGB(meminfo.totalMem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return TOTAL_RAM;
    }

    public static String getAvailRAM(Context ctx) {
        String availRAM = "";
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(meminfo);
            availRAM = byteToGB(meminfo.availMem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availRAM;
    }

    public static String getTotalROM() {
        if (TextUtils.isEmpty(TOTAL_ROM)) {
            try {
                // The long-returning StatFs methods need API 18, so older devices always get ""
                // and retry on each call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                    // Blocks times block size gives the byte count: 1,000,000 blocks of 4096 bytes
                    // is 4,096,000,000 bytes, shown as "3.8".
                    long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
                    TOTAL_ROM = byteToGB(total);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return TOTAL_ROM;
    }

    @SuppressWarnings("deprecation")
    public static String getAvailROM() {
        String availROM = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                long available = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                availROM = byteToGB(available);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availROM;
    }

    /**
     * Holds whatever setBatteryPercent stored last; it is 0 until something sets it.
     */
    private static int PERCENT;

    public static void setBatteryPercent(int p) {
        PERCENT = p;
    }

    public static int getBattery() {
        return PERCENT;
    }

    public static String getABIs() {
        if (TextUtils.isEmpty(ABIs)) {
            String[] abis = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abis = Build.SUPPORTED_ABIS;
            } else {
                // Before API 21 only the two legacy ABI fields exist. Each entry is followed by a
                // comma, so two ABIs give "a,b," with a trailing comma.
                abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            }
            StringBuilder sb = new StringBuilder();
            for (String abi : abis) {
                sb.append(abi).append(',');
            }
            ABIs = sb.toString();
        }
        return ABIs;
    }

    public static String getCpuName() {
        if (TextUtils.isEmpty(CPU_NAME)) {
            BufferedReader br = null;
            try {
                FileReader fr = new FileReader("/proc/cpuinfo");
                br = new BufferedReader(fr);
                // Only the first line of /proc/cpuinfo is read, keeping what follows the first
                // colon and its whitespace; "Processor\t: X" gives "X". A line with no colon
                // leaves the cache empty, so the file is read again next time.
                String text = br.readLine();
                String[] array = text.split(":\\s+", 2);
                if (array.length >= 2) {
                    CPU_NAME = array[1];
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (Exception e) {

                }
            }
        }
        return CPU_NAME;
    }

    public static int getNumberOfCPUCores() {
        if (CPU_NUM > 0) {
            return CPU_NUM;
        }
        // API 10 and below report a single core without scanning.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            CPU_NUM = 1;
            return CPU_NUM;
        }
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // Counts the directory entries accepted by CPU_FILTER. An unreadable directory makes
            // listFiles return null, which is caught and gives 0; since 0 means not cached, the
            // scan repeats next call.
            File[] files = dir.listFiles(CPU_FILTER);
            CPU_NUM = files.length;
        } catch (SecurityException | NullPointerException e) {
            CPU_NUM = 0;
        }
        return CPU_NUM;
    }

    private static FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            if (name.startsWith("cpu")) {
                // Accepts "cpu" followed only by digits, so "cpu0" and "cpu12" pass while
                // "cpufreq" and "cpuidle" fail. A bare "cpu" passes because the loop never runs.
                for (int i = 3; i < name.length(); i++) {
                    if (name.charAt(i) < '0' || name.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    private static String byteToGB(long value) {
        // Divides by 2^30 and formats with the default locale, so some locales print a comma as
        // the decimal mark; 3221225472 bytes gives "3.0".
        float gb = (float)value / (1024 * 1024 * 1024);
        return String.format("%.1f", gb);
    }


    /* Retrieves and saves the devices location. */
    private static String mLat = "";
    /**
     * Coordinates are kept as strings from the last GPS fix; "" means none has been read yet.
     */
    private static String mLon = "";
    private static Address mAddress = null;


    public static String getLat(Context context) {
        // When personalization is off, "" is returned without reading the location.
        if (MarketConfig.isPersonalizationEnabled(true)) {
            if (TextUtils.isEmpty(mLat)) {
                initLocation(context);
            }
            return mLat;
        }
        return "";
    }

    public static String getLon(Context context) {
        if (MarketConfig.isPersonalizationEnabled(true)) {
            if (TextUtils.isEmpty(mLon)) {
                initLocation(context);
            }
            return mLon;
        }
        return "";

    }

    public static String getProvince(Context ctx) {
        // Unlike getLat and getLon there is no personalization check here. The lookup runs only
        // while no address is cached, and getAdminArea itself may return null.
        if (mAddress == null) {
            initLocation(ctx);
            return mAddress == null ? "" : mAddress.getAdminArea();
        }
        return mAddress.getAdminArea();
    }

    public static String getCity(Context ctx) {
        if (mAddress == null) {
            initLocation(ctx);
            return mAddress == null ? "" : mAddress.getLocality();
        }
        return mAddress.getLocality();
    }

    public static void initLocation(Context ctx) {
        try {
            // True only when both fine and coarse location are granted; if either is denied
            // nothing is read.
            boolean result =
                    !((android.content.pm.PackageManager.PERMISSION_DENIED == ctx
                            .checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) ||
                            (android.content.pm.PackageManager.PERMISSION_DENIED == ctx
                                    .checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)));

            LocationManager locMgr =
                    (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

            if (result) {
                if (locMgr != null) {
                    // Only the last known GPS fix is used and no update is requested. A null fix
                    // leaves the cached fields as they are, so later getters try again.
                    Location location =
                            locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        mLat = location.getLatitude() + "";
                        mLon = location.getLongitude() + "";
                        initAddress(location, ctx);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private static void initAddress(Location location, Context ctx) {
        if (location != null) {
            try {
                // getFromLocation blocks on the caller's thread. An empty result leaves mAddress
                // null, and any exception is printed and swallowed.
                Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
                List<Address> result = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);

                if (!result.isEmpty()) {
                    mAddress = result.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
