/*
 * Static holder for user data attached to ad requests: the advertising ID, latitude and longitude,
 * and a geocoded province and city. Each getter returns a value only when MarketConfig reports
 * personalization enabled, and an empty string otherwise. Location is filled lazily: a getter
 * calls initLocation when its cached value is empty, which reads the last GPS fix if both location
 * permissions are granted and geocodes its first address. All values sit in static fields shared
 * by every caller, without synchronization.
 */
package com.sdk.imp.internal.loader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.sdk.utils.internal.gaid.AdvertisingIdHelper;

import java.util.List;
import java.util.Locale;

public class GDPRDataUtil {
    private static String sAndroidID = "";
    private static final Object sAndroidIDLock = new Object();
    private static String mLon, mLat;
    private static Address mAddress;

    public static String getGAId() {
        if (MarketConfig.isPersonalizationEnabled(true)) {
            return AdvertisingIdHelper.getInstance().getGAId();
        }
        return "";
    }

    /**
     * Coordinates set here take precedence over GPS, because initLocation fills them only when one
     * of them is empty. The parameter order is lon, then lat.
     */
    public static void setLocation(String lon, String lat) {
        GDPRDataUtil.mLat = lat;
        GDPRDataUtil.mLon = lon;
    }

    /**
     * When personalization is on but no coordinate was set and no fix is available, this returns
     * mLat as it stands, which is null until something sets it.
     */
    public static String getLat(Context context) {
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

    /**
     * A cached address is reused; otherwise one initLocation attempt is made, and "" is returned
     * if there is still no address.
     */
    public static String getProvince(Context context) {
        String str = "";
        if (MarketConfig.isPersonalizationEnabled(true)) {
            if (mAddress != null) {
                return mAddress.getAdminArea();
            }
            initLocation(context);
            if (mAddress != null)
                str = mAddress.getAdminArea();

            return str;
        }
        return "";
    }

    public static String getCity(Context context) {
        String str = "";
        if (MarketConfig.isPersonalizationEnabled(true)) {
            if (mAddress != null) {
                return mAddress.getLocality();
            }
            initLocation(context);
            if (mAddress != null)
                str = mAddress.getLocality();

            return str;
        }
        return "";
    }

    public static String getPersonalizationStatus() {
        boolean isPersona = MarketConfig.isPersonalizationEnabled(true);
        return isPersona ? "1" : "0";
    }

    /**
     * Returns "1" or "0" from MarketConfig's EU flag, independent of the personalization setting.
     */
    public static String getEUStatus() {
        boolean isEU = MarketConfig.isEUUser(false);
        return isEU ? "1" : "0";
    }


    /**
     * Requires both the fine and the coarse location permission and reads only the GPS provider's
     * last known fix. Any exception is swallowed, which leaves the fields unchanged.
     */
    public static void initLocation(Context context) {
        try {
            if ((context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    // A location set from outside keeps its priority.
                    if (TextUtils.isEmpty(mLat) || TextUtils.isEmpty(mLon)) {
                        mLat = "" + location.getLatitude();
                        mLon = "" + location.getLongitude();
                    }
                    // Geocodes the GPS fix even when the stored coordinates were set externally,
                    // so the address may not match mLat and mLon.
                    initAddress(location, context);
                }
            }
        } catch (Exception e) {
        }

    }

    private static void initAddress(Location location, Context context) {
        if (location != null) {
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Requests at most one address; Geocoder.getFromLocation blocks the calling thread
                // until it returns.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (!addresses.isEmpty())
                    mAddress = addresses.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
