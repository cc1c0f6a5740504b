/*
 * Drives the mediation debugger singleton through its three entry points: broadcasts, the
 * face-down accelerometer gesture, and the debugger screen with its fragments. Every message the
 * debugger sends to the game goes through the IDebuggerMessageProtocol field, which records it in
 * sent. That field answers the config-read command with configJson and any other command with
 * "ok". The singleton keeps its state between tests, so resetDebugger clears its private fields by
 * reflection both before and after each test. Config saves run on a thread named "debugger-write"
 * and report back through the main looper, so awaitWrite joins that thread and then idles the
 * looper.
 */
package com.unity3d.ads.plugins.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.unity3d.ads.plugins.debugger.bridge.Callback;
import com.unity3d.ads.plugins.debugger.bridge.IDebuggerMessageProtocol;
import com.unity3d.ads.plugins.debugger.version.VersionsCollectorCore;
import com.unity3d.ads.plugins.utils.L;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediationDebuggerTest {
    /**
     * Every command the debugger sends to the game, in the order sent, so a test can assert the
     * exact sequence.
     */
    private final List<String> sent = new ArrayList<>();
    private String configJson; // the game's answer to CMD_READ_MEDIATION_CONFIG
    private final IDebuggerMessageProtocol game = new IDebuggerMessageProtocol() {
        @Override
        public void SendMessage(String msg, Callback<String> callback) {
            sent.add(msg);
            if (callback != null) {
                // Commands sent with a null callback are only recorded. A null configJson makes
                // the config read return null, which screenWithoutConfigSaysSoAndCloses relies on.
                callback.onResult(msg.equals(CMD_READ_MEDIATION_CONFIG) ? configJson : "ok");
            }
        }
    };
    private UnityPlayerActivity activity;
    private File configFile;
    /**
     * getInstance is read once per test object, but it returns the shared singleton, so state set
     * in one test stays unless resetDebugger clears it.
     */
    private final MediationDebugger debugger = MediationDebugger.getInstance();

    @Before
    public void setUp() throws Exception {
        // The reset runs before the activity is built, so nothing left from an earlier test sees
        // the new activity.
        resetDebugger();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        configFile = new File(activity.getFilesDir(), "mediation/config.json");
        configJson = "{\"log_on\":true,\"ad_monitor_mode\":0,\"ad_config\":{\"monitor_file_path\":\"" + configFile + "\"}}";
    }

    @After
    public void resetDebugger() throws Exception {
        for (String name : new String[]{"isInit", "mCurActivity", "mConfig", "mListener", "messageBridge"}) {
            Field field = MediationDebugger.class.getDeclaredField(name);
            field.setAccessible(true);
            // Boolean fields are set to false and all others to null, so each name listed must be
            // a boolean or an object field. A primitive field of another type would make field.set
            // throw on null.
            field.set(debugger, field.getType() == boolean.class ? false : null);
        }
        // L.showLog is a static flag that the show_log broadcast and the force-show-log row turn
        // on, so it has to be put back for the next test.
        L.showLog = false;
    }

    /** Waits for the file writer's thread to end, then runs what it posted to the main thread. */
    private static void awaitWrite() throws InterruptedException {
        // Each live thread named "debugger-write" is joined for at most 10 s. If the write has
        // already ended, the loop finds none and goes straight to idling.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("debugger-write")) {
                thread.join(10_000);
            }
        }
        // Idling the main looper runs what the writer posted there, such as the save listener's
        // onSuccess.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String cmd) {
        activity.sendBroadcast(new Intent("com.unity3d.ads.mediation.debugger").putExtra("cmd", cmd));
        // The receiver runs on the main looper, so the broadcast has had its effect only after the
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initAndBroadcastCommands() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before init, so a sensor exists when init runs. The face-down
        // event at the end reaches whatever listener init registered on it.
        shadowOf(sensors).addSensor(accelerometer);
        debugger.init(activity, true, game);

        broadcast("show_log"); // from a sender without DUMP: not heard
        assertFalse(L.showLog);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.DUMP); // as the adb shell holds
        broadcast(null); // no command: ignored
        broadcast("show_log");
        assertTrue(L.showLog);
        broadcast("show_max_debugger");
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().anyMatch(l -> l.msg.equals("showMediationDebugger")));
        broadcast("close_ad_monitor");
        // Only the show_log and close_ad_monitor broadcasts reach the game. The unheard broadcast,
        // the null command and show_max_debugger send nothing, the last only writing a log under
        // the AppLovinSdk tag.
        assertEquals(Arrays.asList(IDebuggerMessageProtocol.CMD_SHOW_LOG, IDebuggerMessageProtocol.CMD_CLOSE_AD_MONITOR), sent);

        // turning the device face down opens the debugger screen
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, -9.8f}).build());
        // The z reading of -9.8 puts gravity along the negative z axis, with the screen facing
        // down, and that alone starts the debugger screen.
        assertEquals(MediationDebuggerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configReadMonitorModesSaveAndReload() throws Exception {
        debugger.init(activity, false, game);
        int[] refreshed = {0};
        debugger.setListener(() -> refreshed[0]++);
        // refreshConfig sends CMD_READ_MEDIATION_CONFIG, parses the answer as the config and calls
        // the listener once.
        debugger.refreshConfig();
        assertEquals(1, refreshed[0]);
        assertTrue(debugger.getConfig().isLog_on());
        assertEquals(configFile.getPath(), debugger.getConfig().getAd_config().getMonitor_file_path());

        // The three mode changes add, in order, CMD_CHANGE_AD_MONITOR_MODE with type=1, then with
        // type=2, then CMD_CLOSE_AD_MONITOR to sent.
        debugger.usePrefabMonitor();
        debugger.useNormalMonitor();
        debugger.closeMonitor();

        boolean[] saved = {false};
        // The JSON is written to the monitor_file_path that the config names, which is configFile
        // here. The debugger then sends CMD_RELOAD_MEDIATION_CONFIG, and onSuccess is reached only
        // after awaitWrite.
        debugger.saveAndReloadConfig("{\"units\":[]}", new MediationDebugger.OnSaveConfigListener() {
            @Override
            public void onSuccess() {
                saved[0] = true;
            }

            @Override
            public void onError() {
            }
        });
        awaitWrite();
        assertTrue(saved[0]);
        assertEquals("{\"units\":[]}", new String(Files.readAllBytes(configFile.toPath()), "UTF-8"));
        assertEquals(Arrays.asList(IDebuggerMessageProtocol.CMD_READ_MEDIATION_CONFIG,
                IDebuggerMessageProtocol.CMD_CHANGE_AD_MONITOR_MODE + "?type=1",
                IDebuggerMessageProtocol.CMD_CHANGE_AD_MONITOR_MODE + "?type=2",
                IDebuggerMessageProtocol.CMD_CLOSE_AD_MONITOR,
                IDebuggerMessageProtocol.CMD_RELOAD_MEDIATION_CONFIG), sent);
    }

    @Test
    public void screenRows() throws Exception {
        VersionsCollectorCore.getInstance().saveVersionFromSdk("Pangle", "6.1.0", "1.2.0");
        configFile.getParentFile().mkdirs();
        // This file is the monitor file the config points to, and its text is what the ad-JSON
        // fragment shows below.
        Files.write(configFile.toPath(), "{\"a\":1}".getBytes("UTF-8"));
        debugger.init(activity, false, game);
        // startDebuggerActivity only records an intent here, so the screen is built from that
        // intent to run its lifecycle.
        debugger.startDebuggerActivity();
        Intent started = shadowOf(activity).getNextStartedActivity();
        MediationDebuggerActivity screen = Robolectric.buildActivity(MediationDebuggerActivity.class, started).setup().get();
        Switch log = screen.findViewById(R.id.switch_log);
        assertTrue(log.isChecked()); // log_on of the config

        log.setChecked(false);
        // Clicking the force-show-log row switches the log back on even after it was unchecked by
        // hand, and sets L.showLog.
        screen.findViewById(R.id.rl_force_show_log).performClick();
        assertTrue(log.isChecked());
        assertTrue(L.showLog);
        screen.findViewById(R.id.rl_show_max_debugger).performClick();
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").stream().anyMatch(l -> l.msg.equals("showMediationDebugger")));

        screen.findViewById(R.id.rl_show_mediation_ver).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediationVersionFragment versions = (MediationVersionFragment) screen.getSupportFragmentManager().findFragmentByTag("MediationVersionFragment");
        assertTrue(versions.isVisible());
        String text = ((TextView) versions.getView().findViewById(R.id.tv_mediation_versions)).getText().toString();
        // The name saved at the top is listed in lower case with SELF_HOST, followed by its sdk
        // and plugin versions.
        assertTrue(text, text.contains("pangle (SELF_HOST)\n  sdk: 6.1.0\n  plugin: 1.2.0"));

        screen.findViewById(R.id.rl_show_ad_json).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AdJsonFragment json = (AdJsonFragment) screen.getSupportFragmentManager().findFragmentByTag("AdJsonFragment");
        assertTrue(json.isVisible());
        // Opening the ad-JSON fragment hides the versions fragment, so only one panel is visible
        // at a time.
        assertFalse(versions.isVisible());
        assertEquals("{\"a\":1}", ((EditText) json.getView().findViewById(R.id.et_ad_json)).getText().toString());

        screen.onBackPressed(); // closes the fragment first
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(json.isVisible());
        assertFalse(screen.isFinishing());
        // With no fragment left, the second back press finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenWithoutConfigSaysSoAndCloses() {
        configJson = null;
        debugger.init(activity, false, game);
        // The screen is built with no intent extras, and because the game's config answer is null,
        // it shows the read-failure toast and finishes at once.
        MediationDebuggerActivity screen = Robolectric.buildActivity(MediationDebuggerActivity.class).setup().get();
        assertNull(debugger.getConfig());
        assertEquals("读取信息失败", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
