/*
 * Starts the application's launcher activity under Robolectric and checks what start-up leaves
 * behind: the shared app context, the player's current activity, the user id taken from the device
 * id and a single first-open event, which stays single when onCreate runs again.
 */
package com.dorrinex.analysis.appusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static long firstOpenEvents() {
        return ShadowLog.getLogsForTag("Firebase").stream()
                .filter(l -> l.msg.startsWith("logEvent lib_app_first_open ")).count();
    }

    @Test
    public void startsTheAppAndItsLauncher() throws Exception {
        UnityAppContext app = (UnityAppContext) RuntimeEnvironment.getApplication();
        // The launcher class is read from the package manager's launch intent, so the test follows
        // whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertSame(app, UnityAppContext.getAppContext());
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream()
                .anyMatch(l -> l.msg.equals("setUserId " + DeviceId.getDeviceId())));
        assertEquals(1, firstOpenEvents());

        // Running onCreate over the same saved data must not log the first-open event twice.
        app.onCreate(); // a second start over the same data
        assertEquals(1, firstOpenEvents());
    }
}
