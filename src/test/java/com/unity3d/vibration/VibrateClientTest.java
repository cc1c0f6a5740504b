/*
 * Checks that each VibrateClient entry point reaches the Android Vibrator of the current engine
 * activity, through Robolectric's ShadowVibrator. It also checks the haptic modes with and without
 * amplitude control, and that the calls return false when there is no activity or no vibrator.
 * VibrateClient caches the vibrator in the static sVibrator, so both it and
 * UnityPlayer.currentActivity are cleared before and after each test.
 */
package com.unity3d.vibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VibrateClientTest {
    @Before
    @After
    public void forgetCachedVibrator() throws Exception {
        // The field is static, so the reflection sets it on a null instance.
        Field f = VibrateClient.class.getDeclaredField("sVibrator");
        f.setAccessible(true);
        f.set(null, null);
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void everyCallReachesTheVibrator() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));

        assertTrue(VibrateClient.Vibrate(200));
        assertEquals(200, vibrator.getMilliseconds());
        long[] pattern = {0, 100, 50, 100};
        // A repeat index of -1 plays the pattern once. The pattern alternates off and on times in
        // ms.
        assertTrue(VibrateClient.VibratePattern(pattern, -1));
        assertArrayEquals(pattern, vibrator.getPattern());
        // The amplitudes array matches the pattern in length, and 2 is the repeat index that the
        // shadow reports.
        assertTrue(VibrateClient.VibratePattern(pattern, new int[]{0, 255, 0, 80}, 2));
        assertEquals(2, vibrator.getRepeat());
        // A repeat index below -1 is rejected, and the call returns false.
        assertFalse(VibrateClient.VibratePattern(pattern, -2));
        assertTrue(VibrateClient.VibrateOneShot(300, 128));
        assertEquals(300, vibrator.getMilliseconds());
        assertTrue(VibrateClient.VibratePredefined(VibrationEffect.EFFECT_DOUBLE_CLICK));

        // The shadow reports no amplitude control by default, which picks the fixed-pattern branch
        // of HapticFeedback.
        assertFalse(VibrateClient.hasAmplitudeControl());
        assertTrue(VibrateClient.HapticFeedback(1)); // medium: the fixed 100 ms pulse
        // That is 50 ms off, then 100 ms on.
        assertArrayEquals(new long[]{50, 100}, vibrator.getPattern());
        vibrator.setHasAmplitudeControl(true);
        assertTrue(VibrateClient.hasAmplitudeControl());
        assertTrue(VibrateClient.HapticFeedback(2)); // heavy: the short pulse at amplitude 70
        // With amplitude control, heavy plays 10 ms on with no delay.
        assertArrayEquals(new long[]{0, 10}, vibrator.getPattern());
        assertTrue(VibrateClient.HapticFeedback(9)); // unknown mode: the view's own haptic instead

        // Cancel goes through the same cached vibrator.
        VibrateClient.Cancel();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void nothingWithoutActivityOrVibrator() {
        // With no current activity there is no vibrator to use, so both calls return false.
        assertFalse(VibrateClient.Vibrate(100));
        assertFalse(VibrateClient.HapticFeedback(0));
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        vibrator.setHasVibrator(false);
        assertFalse(VibrateClient.Vibrate(100));
        assertFalse(VibrateClient.Vibrate(777)); // a later call checks again
        assertFalse(VibrateClient.VibrateOneShot(300, 128));
        // A duration of 0 shows that none of the refused calls reached the vibrator.
        assertEquals(0, vibrator.getMilliseconds());
    }
}
