/*
 * Derives one stable device identifier from the first usable of six sources, tried in a fixed
 * order: advertising id, Settings ANDROID_ID, telephony device id, a concatenation of Build
 * fields, the network interface MAC read from sysfs, and a generated per-install value. Source
 * values live in volatile statics, and most of them, along with the final id, are also written to
 * the private SharedPreferences file "_lib_tools_devices". initDevice reloads saved values, fills
 * any source still empty, then derives DEVICE_ID only if it is still empty. Every public getter
 * goes through init, whose lock makes that work run once per process until DEVICE_ID is set.
 */
package com.dorrinex.analysis.appusage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dorrinex.bi.MD5Util;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 设备Id                 1、android gms AdId 2、AndroidID   3、电话器ID 4、混合ID 5、MAC 6、自定义ID
 */
public class DeviceId {
    private static final String TAG = "DeviceIdLog";
    /**
     * Cached final id. Once it is non-empty, init skips initDevice, so the per-source fields are
     * not refreshed again in this process.
     */
    private static volatile String DEVICE_ID;
    private static volatile String DEVICE_ADID;
    private static volatile String DEVICE_ANDROIDID;
    private static volatile String DEVICE_TELEPHONYID;
    private static volatile String DEVICE_COMPOUNDID;
    private static volatile String DEVICE_MACID;
    private static volatile String DEVICE_SELFID;

    private static final String TAB_NAME = "_lib_tools_devices";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_ADID = "device_id_adId";
    private static final String KEY_DEVICE_ANDROIDID = "device_id_androidId";
    private static final String KEY_DEVICE_TELEPHONYID = "device_id_telephonyId";
    private static final String KEY_DEVICE_COMPOUNDID = "device_id_compoundId";
    private static final String KEY_DEVICE_MACID = "device_id_macId";
    private static final String KEY_DEVICE_SELFID = "device_id_selfId";


    /**
     * Prefix and per-source codes passed to buildDeviceID. The code records which source produced
     * DEVICE_ID, for example "3" for the Build-field compound.
     */
    private static final String DEVICE_START = "Z";
    private static final String DEVICE_WAY_ADVERTISINGID = "0";
    private static final String DEVICE_WAY_ANDROID = "1";
    private static final String DEVICE_WAY_TELEPHONY = "2";
    private static final String DEVICE_WAY_COMPOUND = "3";
    private static final String DEVICE_WAY_MAC = "4";
    private static final String DEVICE_WAY_SELF = "5";


    /**
     * Double-checked locking. The volatile read avoids the lock once DEVICE_ID is set, and the
     * second check inside the lock stops two racing callers from both running initDevice.
     */
    public static String init(Context mContext) {
        if (TextUtils.isEmpty(DEVICE_ID)) {
            synchronized (DeviceId.class) {
                if (TextUtils.isEmpty(DEVICE_ID)) {
                    initDevice(mContext);
                }
            }
        }
        return DEVICE_ID;
    }

    public static String getDeviceId(Context mContext) {
        if (!TextUtils.isEmpty(DEVICE_ID)) {
            return DEVICE_ID;
        } else {
            return init(mContext);
        }
    }

    /**
     * Uses the Application stored by UnityAppContext.onCreate. Before that has run, the context
     * passed on is null.
     */
    public static String getDeviceId() {
        return getDeviceId(UnityAppContext.getAppContext());
    }

    /**
     * The per-source getters share this shape. If their field is empty they call init, but init
     * does nothing once DEVICE_ID is set, so a source that could not be read stays empty and may
     * be returned as null.
     */
    public static String getDeviceAdID(Context mContext) {
        if (!TextUtils.isEmpty(DEVICE_ADID)) {
            return DEVICE_ADID;
        } else {
            init(mContext);
        }

        return DEVICE_ADID;
    }

    /**
     * 获取亚马逊广告id
     *
     * @param context 上下文
     * @return 亚马逊广告id
     */
    public static String getAmazonAdId(Context context) {
        // Reads the secure setting named "advertising_id". Any exception, including one from a
        // null context, yields null.
        try {
            return Settings.Secure.getString(
                    context.getContentResolver(),
                    "advertising_id");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDeviceAndroidID(Context mContext) {
        if (!TextUtils.isEmpty(DEVICE_ANDROIDID)) {
            return DEVICE_ANDROIDID;
        } else {
            init(mContext);
        }

        return DEVICE_ANDROIDID;
    }

    public static String getDeviceTelephonyID(Context mContext) {
        if (!TextUtils.isEmpty(DEVICE_TELEPHONYID)) {
            return DEVICE_TELEPHONYID;
        } else {
            init(mContext);
        }

        return DEVICE_TELEPHONYID;
    }

    public static String getDeviceCompoundID(Context mContext) {
        if (!TextUtils.isEmpty(DEVICE_COMPOUNDID)) {
            return DEVICE_COMPOUNDID;
        } else {
            init(mContext);
        }

        return DEVICE_COMPOUNDID;
    }

    public static String getDeviceMacID(Context mContext) {
        if (!TextUtils.isEmpty(DEVICE_MACID)) {
            return DEVICE_MACID;
        } else {
            init(mContext);
        }

        return DEVICE_MACID;
    }

    public static String getDeviceSelfID(Context mContext) {
        if (!TextUtils.isEmpty(DEVICE_SELFID)) {
            return DEVICE_SELFID;
        } else {
            init(mContext);
        }

        return DEVICE_SELFID;
    }

    /**
     * 初始化设备ID
     */
    private static void initDevice(final Context mContext) {
        final SharedPreferences mSP = mContext.getSharedPreferences(TAB_NAME, Context.MODE_PRIVATE);
        // Keyed on the final id. The source values are reloaded only when a final id was saved
        // earlier, so a first run starts with every field empty.
        if (mSP.contains(KEY_DEVICE_ID)) {
            DEVICE_ID = mSP.getString(KEY_DEVICE_ID, null);
            DEVICE_ANDROIDID = mSP.getString(KEY_DEVICE_ANDROIDID, null);
            DEVICE_ADID = mSP.getString(KEY_DEVICE_ADID, null);
            DEVICE_TELEPHONYID = mSP.getString(KEY_DEVICE_TELEPHONYID, null);
            DEVICE_COMPOUNDID = mSP.getString(KEY_DEVICE_COMPOUNDID, null);
            DEVICE_MACID = mSP.getString(KEY_DEVICE_MACID, null);
            DEVICE_SELFID = mSP.getString(KEY_DEVICE_SELFID, null);
        }

        // Each source is read only if it is still empty, so stored values win over fresh reads.
        // The order matches the priority setDeviceId uses.
        if (TextUtils.isEmpty(DEVICE_ADID)) {
            setDeviceInfoAdvertisingId(mContext, mSP);
        }
        if (TextUtils.isEmpty(DEVICE_ANDROIDID)) {
            setDeviceInfoAndroid(mContext, mSP);
        }
        if (TextUtils.isEmpty(DEVICE_TELEPHONYID)) {
            setDeviceInfoTelephony(mContext, mSP);
        }
        if (TextUtils.isEmpty(DEVICE_COMPOUNDID)) {
            setDeviceInfoCompoundId(mContext, mSP);
        }
        if (TextUtils.isEmpty(DEVICE_MACID)) {
            setDeviceInfoMAC(mContext, mSP);
        }
        if (TextUtils.isEmpty(DEVICE_SELFID)) {
            setDeviceInfoSelf(mContext, mSP);
        }

        // Skipped when a saved id was loaded, so the winning source stays fixed once stored, even
        // if a higher-priority source becomes readable later.
        if (TextUtils.isEmpty(DEVICE_ID)) {
            setDeviceId(mSP);
        }
    }

    /**
     * 获取googleId
     */
    private static void setDeviceInfoAdvertisingId(Context mContext, SharedPreferences mSP) {
        // getAdvertisingIdInfo blocks, so it runs on a new thread that is not awaited. initDevice
        // therefore usually reaches setDeviceId before DEVICE_ADID is set. A late ad id is still
        // cached and saved, but it does not replace a DEVICE_ID already derived from another
        // source.
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
                if (info != null && !TextUtils.isEmpty(info.getId())) {
                    DEVICE_ADID = info.getId();
                    mSP.edit().putString(KEY_DEVICE_ADID, DEVICE_ADID).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * 获取AndroidID
     */
    private static void setDeviceInfoAndroid(Context mContext, SharedPreferences mSP) {
        try {
            // A null or empty ANDROID_ID leaves the field empty, so a lower-priority source is
            // used.
            String androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidID)) {
                DEVICE_ANDROIDID = androidID;
                mSP.edit().putString(KEY_DEVICE_ANDROIDID, DEVICE_ANDROIDID).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取电话器ID
     */
    @SuppressLint("MissingPermission")
    private static void setDeviceInfoTelephony(Context mContext, SharedPreferences mSP) {
        try {
            // Without READ_PHONE_STATE nothing is read. Any exception from getDeviceId is caught,
            // and the field stays empty.
            if (checkPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String telephonyID = tm.getDeviceId();
                if (!TextUtils.isEmpty(telephonyID)) {
                    DEVICE_TELEPHONYID = telephonyID;
                    mSP.edit().putString(KEY_DEVICE_TELEPHONYID, DEVICE_TELEPHONYID).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean checkPermission(Context context, String permission) {
        // On API 23 and later, checkSelfPermission is called through reflection, and any
        // reflection failure counts as denied. Older levels ask PackageManager about this package
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class<?> clazz = Class.forName("android.content.Context");
                Method method = clazz.getMethod("checkSelfPermission", String.class);
                int result = (Integer) method.invoke(context, permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        } else {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取混合ID
     */
    private static void setDeviceInfoCompoundId(Context mContext, SharedPreferences mSP) {
        try {
            // The concatenation always contains SDK_INT as text, so it is never empty, and this
            // source is set unless building it throws. setDeviceId therefore reaches the MAC or
            // self source only if this step failed.
            String information = Build.BRAND + Build.BOARD + Build.DEVICE + Build.DISPLAY + Build.MANUFACTURER + Build.HARDWARE + Build.MODEL + Build.ID + Build.PRODUCT
                    + Build.ID + Build.VERSION.INCREMENTAL + Build.VERSION.RELEASE + Build.VERSION.SDK_INT + Build.SERIAL + Build.FINGERPRINT;
            if (!TextUtils.isEmpty(information)) {
                DEVICE_COMPOUNDID = information;
                mSP.edit().putString(KEY_DEVICE_COMPOUNDID, DEVICE_COMPOUNDID).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取MAC地址
     */
    private static void setDeviceInfoMAC(Context mContext, SharedPreferences mSP) {
        String powerMAC = null;
        FileReader fstream = null;
        try {
            // Tries wlan0 first and falls back to eth0. If neither file exists, the MAC stays
            // empty.
            fstream = new FileReader("/sys/class/net/wlan0/address");
        } catch (FileNotFoundException e) {
            try {
                fstream = new FileReader("/sys/class/net/eth0/address");
            } catch (FileNotFoundException e2) {
                fstream = null;
            }
        }
        if (fstream != null) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(fstream, 1024);
                // Only the first line of the sysfs file is taken as the address.
                powerMAC = in.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        // The MAC is kept only in the static field and is not saved here, so each new process
        // reads the file again.
        if (!TextUtils.isEmpty(powerMAC)) {
            DEVICE_MACID = powerMAC;
        }
    }

    /**
     * 获取设备自定义ID
     */
    private static void setDeviceInfoSelf(Context mContext, SharedPreferences mSP) {
        String packageName = "";
        if (mContext != null)
            packageName = mContext.getPackageName();
        // Built from the package name, wall-clock millis and nanoTime; for example, package "a.b",
        // millis 5000 and nanoTime 42 give "a.b500042". The value is not tied to hardware, so it
        // is saved to stay the same across launches.
        DEVICE_SELFID = packageName + System.currentTimeMillis() + System.nanoTime();
        mSP.edit().putString(KEY_DEVICE_SELFID, DEVICE_SELFID).apply();
    }

    /**
     * 构建DeviceId
     */
    private static void setDeviceId(SharedPreferences mSP) {
        // Picks the first non-empty source in priority order. Each emptiness check on DEVICE_ID
        // keeps later sources from overwriting an earlier pick.
        if (TextUtils.isEmpty(DEVICE_ID) && !TextUtils.isEmpty(DEVICE_ADID)) {
            DEVICE_ID = buildDeviceID(DEVICE_ADID, DEVICE_WAY_ADVERTISINGID);
        }
        if (TextUtils.isEmpty(DEVICE_ID) && !TextUtils.isEmpty(DEVICE_ANDROIDID)) {
            DEVICE_ID = buildDeviceID(DEVICE_ANDROIDID, DEVICE_WAY_ANDROID);
        }

        if (TextUtils.isEmpty(DEVICE_ID) && !TextUtils.isEmpty(DEVICE_TELEPHONYID)) {
            DEVICE_ID = buildDeviceID(DEVICE_TELEPHONYID, DEVICE_WAY_TELEPHONY);
        }

        if (TextUtils.isEmpty(DEVICE_ID) && !TextUtils.isEmpty(DEVICE_COMPOUNDID)) {
            DEVICE_ID = buildDeviceID(DEVICE_COMPOUNDID, DEVICE_WAY_COMPOUND);
        }

        if (TextUtils.isEmpty(DEVICE_ID) && !TextUtils.isEmpty(DEVICE_MACID)) {
            DEVICE_ID = buildDeviceID(DEVICE_MACID, DEVICE_WAY_MAC);
        }

        if (TextUtils.isEmpty(DEVICE_ID) && !TextUtils.isEmpty(DEVICE_SELFID)) {
            DEVICE_ID = buildDeviceID(DEVICE_SELFID, DEVICE_WAY_SELF);
        }

        // The self id is non-empty by this point, whether loaded or generated, so a non-empty
        // DEVICE_ID is stored.
        mSP.edit().putString(KEY_DEVICE_ID, DEVICE_ID).apply();
    }

    /**
     * Result is "Z" + MD5(sourceId) + way length + way; for way "1" this gives "Z<md5>11". An
     * empty way adds "0" instead.
     */
    private static String buildDeviceID(String sourceId, String way) {
        if (TextUtils.isEmpty(sourceId)) {
            return "";
        }
        // With the single-character way codes used here, the suffix is "1" followed by the code,
        // for example "15" for the self id.
        String waySuffix = "0";
        if (!TextUtils.isEmpty(way)) {
            waySuffix = way.length() + way;
        }
        return DEVICE_START + MD5Util.MD5(sourceId) + waySuffix;
    }
}
