/*
 * Exercises the app's device id, version tracking and daily alive event under Robolectric, reading
 * results from log lines written under one tag. Device id tests clear the saved preferences and
 * the in-memory static ids before each init, so every fresh id is rebuilt from the Android id, the
 * telephony id or a compound fallback; the version and alive tests reset saved values and static
 * flags, then move Robolectric's clock through the main looper.
 */
package com.dorrinex.analysis.appusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dorrinex.bi.MD5Util;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// instrumented, so that the app's System.currentTimeMillis() is Robolectric's clock, which the looper moves
@Config(instrumentedPackages = "com.dorrinex.analysis.appusage")
public class AppUsageTest {
    private final UnityAppContext app = (UnityAppContext) RuntimeEnvironment.getApplication();

    /**
     * Counts the log lines under the tag that start with the prefix; events and user properties
     * are asserted through these counts.
     */
    static long logged(String prefix) {
        return ShadowLog.getLogsForTag("Firebase").stream().filter(l -> l.msg.startsWith(prefix)).count();
    }

    /** A new process: DeviceId's in-memory ids are gone, what it saved stays. */
    private static void newProcess() throws Exception {
        // Only non-final static String fields are cleared, so constants stay and the saved
        // preferences are read again on the next call.
        for (Field f : DeviceId.class.getDeclaredFields()) {
            if (f.getType() == String.class && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    /** A first launch, with the ad-id service answering only after the other sources are read. */
    private String freshDeviceId() throws Exception {
        // The preferences file where DeviceId keeps its ids; clearing it makes init behave like a
        // first launch.
        SharedPreferences saved = app.getSharedPreferences("_lib_tools_devices", Context.MODE_PRIVATE);
        String id;
        synchronized (AdvertisingIdClient.class) { // the stand-in answers under this lock
            saved.edit().clear().commit();
            newProcess();
            id = DeviceId.init(app);
        }
        // DeviceId's own thread then saves the ad id (bounded wait), so no late write reaches the next run
        for (int i = 0; i < 500 && !saved.contains("device_id_adId"); i++) Thread.sleep(10);
        return id;
    }

    @Test
    public void deviceIdIsBuiltFromTheAndroidIdAndKept() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        String id = freshDeviceId();
        // The id is a Z, the MD5 of the Android id and the suffix 11 that this source gives.
        assertEquals("Z" + MD5Util.MD5("a1b2c3d4") + "11", id);
        assertEquals(id, DeviceId.getDeviceId());
        assertEquals("a1b2c3d4", DeviceId.getDeviceAndroidID(app));
        assertTrue(DeviceId.getDeviceSelfID(app).startsWith(app.getPackageName()));
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        assertEquals(adId, DeviceId.getDeviceAdID(app));

        // After a new Android id and cleared memory, both ids still come back as before, so they
        // are read from the preferences rather than rebuilt.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff0000");
        newProcess();
        assertEquals(id, DeviceId.getDeviceId(app));
        assertEquals(adId, DeviceId.getDeviceAdID(app));

        // This id is read from the secure setting named advertising_id.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amazon-ad-id");
        assertEquals("amazon-ad-id", DeviceId.getAmazonAdId(app));
    }

    @Test
    public void deviceIdFallsBackToTelephonyThenCompound() throws Exception {
        // With no Android id the telephony id is the next source, but reading it needs
        // READ_PHONE_STATE.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertTrue(freshDeviceId().endsWith("13")); // no READ_PHONE_STATE: the compound id
        assertNull(DeviceId.getDeviceTelephonyID(app));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, the telephony id is hashed the same way and ends in 12.
        assertEquals("Z" + MD5Util.MD5("356938035643809") + "12", freshDeviceId());
    }

    @Test
    public void versionCodeAndUpdateEvent() {
        assertEquals(1, AppVersion.getAppVersionCode());
        // the start of this run was a first open of version 1
        assertEquals(1, logged("setUserProperty first_open_version=1"));
        assertEquals(1, logged("logEvent version_update "));

        PreferenceDataStore.saveInstallVersionCode(0); // an update from version 0
        // Two calls add only one version_update event, the event carries version=1, the first-open
        // property stays at one log line, and the stored install version becomes 1.
        AppVersion.initialized(app);
        AppVersion.initialized(app);
        assertEquals(2, logged("logEvent version_update "));
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream().anyMatch(l -> l.msg.endsWith("version=1}")));
        assertEquals(1, logged("setUserProperty first_open_version"));
        assertEquals(1, PreferenceDataStore.getLastInstallVersionCode());
    }

    @Test
    public void aliveEventOncePerGmtDayRearmedAndRecheckedOnTimeChange() throws Exception {
        // Clearing these static flags lets app.onCreate initialize and register again as in a
        // fresh process.
        for (String flag : new String[]{"mInitialized", "sRegistered"}) { // a new process
            Field f = Reporter.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        long start = Instant.parse("2030-01-02T10:00:00Z").toEpochMilli();
        SystemClock.setCurrentTimeMillis(start);
        // A last send time of 0 lies on an earlier day than the start, so onCreate sends at once.
        PreferenceDataStore.saveSendActiveTime(0);
        ShadowLog.clear();
        app.onCreate();
        assertEquals(1, logged("logEvent universal_alive "));

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED)); // same day: nothing
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("logEvent universal_alive "));

        // the app's clock (Robolectric's) at 10:00 GMT: re-armed for next midnight + 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(14));
        // Fourteen hours from 10:00 is exactly midnight, before the armed time; three more seconds
        // reach it and the second event fires.
        assertEquals(1, logged("logEvent universal_alive "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, logged("logEvent universal_alive "));

        // The saved send time is now two days after the clock, and the time change alone sends a
        // third event.
        PreferenceDataStore.saveSendActiveTime(start + TimeUnit.DAYS.toMillis(2)); // clock set back
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, logged("logEvent universal_alive "));
    }
}
