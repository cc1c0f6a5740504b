/*
 * Drives MaxRewardClient the same way as the interstitial tests, with the reward added to the
 * events the game hears. The tests check load and show, the reward's label and amount, the
 * show-before-load and no-fill failures, and the APS video bid size chosen for a portrait screen.
 * StandInAd is reset around each test, and the main looper is idled before events are read.
 */
package com.unity3d.ads.plugins.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.StandInAd;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MaxRewardClientTest {
    private final GameCallback game = new GameCallback();
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        StandInAd.reset();
    }

    @After
    public void tearDown() {
        StandInAd.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsAndShowsAndTheRewardReachesTheGame() {
        MaxRewardClient client = new MaxRewardClient(game);
        // show_scene becomes the placement when the ad is shown, while user is the only key passed
        // into the ad's extras.
        client.setExtraParameter("r1", "show_scene", "shop");
        client.setExtraParameter("r1", "user", "u7");
        // With revenue 0.0015, the CPM is 0.0015 × 1000 = 1.5 and the paid value is 0.0015 ×
        // 1,000,000 = 1500 micros.
        StandInAd.revenue = 0.0015;
        StandInAd.rewardLabel = "gems";
        StandInAd.rewardAmount = 5;

        client.load("r1");
        idle();
        assertEquals(Collections.singletonList("loaded r1 1.5 AppLovin"), game.take());
        assertTrue(client.isReady("r1"));
        assertEquals(Collections.singletonMap("user", "u7"), StandInAd.of("r1").extras);

        client.show("r1");
        idle();
        // For a rewarded ad, the reward event comes before the paid event.
        assertEquals(Arrays.asList("impression r1 AppLovin", "reward r1 gems 5", "paid r1 1500", "closed r1"), game.take());
        assertEquals("shop", StandInAd.of("r1").shownPlacement);
        assertFalse(client.isReady("r1"));

        client.load("r1");
        idle();
        assertTrue(client.isReady("r1"));
        client.destroy();
        assertFalse(client.isReady("r1"));
    }

    @Test
    public void showBeforeLoadAndFailedLoad() {
        MaxRewardClient client = new MaxRewardClient(game);
        // The reward client's message for showing before a load differs from the interstitial's:
        // it says "not ready" rather than "null".
        client.show("r2");
        StandInAd.failMessage = "No fill";
        client.load("r2");
        idle();
        assertEquals(Arrays.asList("showFailed r2 max reward ad is not ready.", "loadFailed r2 204 No fill"), game.take());
    }

    @Test
    @Config(qualifiers = "port")
    public void apsVideoBidFollowsTheOrientation() {
        AdRegistration.getInstance("aps-app-key", activity);
        MaxRewardClient client = new MaxRewardClient(game);
        client.setExtraParameter("r3", "aps_unit_id", "aps-video");
        client.load("r3");
        idle();
        assertEquals(Collections.singletonList("loaded r3 1.0 AppLovin"), game.take());
        DTBAdSize size = ((DTBAdResponse) StandInAd.of("r3").localExtras.get("amazon_ad_response")).getSizes()[0];
        assertEquals(Arrays.asList(320, 480, "aps-video"), Arrays.asList(size.getWidth(), size.getHeight(), size.getSlotUUID()));
    }
}
