/*
 * Drives MaxInterstitialClient against the StandInAd settings and checks the events the game
 * hears, in order, through GameCallback. The tests cover load, show and reload, the failures when
 * showing before a load or with no fill, the refusal of a second load of the same unit, and the
 * APS bid and test mode passed as local extras. Load results reach the game through the main
 * looper, so each test idles it before reading the events. StandInAd is reset before and after
 * each test, so settings such as failMessage start from their reset state.
 */
package com.unity3d.ads.plugins.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.ads.StandInAd;
import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MaxInterstitialClientTest {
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
    public void loadsShowsAndLoadsAgain() {
        MaxInterstitialClient client = new MaxInterstitialClient(game);
        client.setExtraParameter("i1", "show_scene", "level_end");
        client.setExtraParameter("i1", "custom_data", "cd");
        client.setExtraParameter("i1", "floor", "2.5");
        // With revenue 0.002, the estimated CPM is 0.002 × 1000 = 2.0 and the paid value is 0.002
        // × 1,000,000 = 2000 micros.
        StandInAd.revenue = 0.002;
        StandInAd.networkName = "Mintegral";
        // This is why "clicked i1" comes between the paid and closed events.
        StandInAd.userClicks = true;

        assertFalse(client.isReady("i1"));
        client.load("i1");
        idle();
        assertEquals(Collections.singletonList("loaded i1 2.0 Mintegral"), game.take());
        assertTrue(client.isReady("i1"));
        assertEquals(Collections.singletonMap("floor", "2.5"), StandInAd.of("i1").extras);

        client.show("i1");
        idle();
        assertEquals(Arrays.asList("impression i1 Mintegral", "paid i1 2000", "clicked i1", "closed i1"), game.take());
        assertEquals("level_end", StandInAd.of("i1").shownPlacement);
        assertEquals("cd", StandInAd.of("i1").shownCustomData);
        // A shown ad is used up, so the unit is not ready until it is loaded again.
        assertFalse(client.isReady("i1"));

        // the next load of the same client is heard too
        client.load("i1");
        idle();
        assertEquals(Collections.singletonList("loaded i1 2.0 Mintegral"), game.take());

        client.destroy();
        assertFalse(client.isReady("i1"));
        client.load("i1");
        // After destroy, the load fails at once with code -1, before any idle, so the event is
        // already there when take is called.
        assertTrue(game.take().get(0).startsWith("loadFailed i1 -1 "));
    }

    @Test
    public void showBeforeLoadAndFailedLoad() {
        MaxInterstitialClient client = new MaxInterstitialClient(game);
        // Showing a unit that was never loaded fails at once, which is why showFailed comes before
        // the load failure.
        client.show("i2");
        // With failMessage set, the load fails with code 204 and that message.
        StandInAd.failMessage = "No fill";
        client.load("i2");
        idle();
        assertEquals(Arrays.asList("showFailed i2 max interstitial ad is null.", "loadFailed i2 204 No fill"), game.take());
        assertFalse(client.isReady("i2"));
    }

    @Test
    public void secondLoadOfAUnitWithin30SecondsIsRejectedAndAfterThatReplacesTheStaleOne() {
        MaxInterstitialClient first = new MaxInterstitialClient(game);
        // The two clients share the loading state for unit i3, so a load from one can refuse or
        // replace a load from the other.
        MaxInterstitialClient second = new MaxInterstitialClient(game);
        first.load("i3");
        second.load("i3");
        idle();
        // The refusal of the second load is reported at once, while the first load's success
        // arrives only on idle, hence this order.
        assertEquals(Arrays.asList("loadFailed i3 -1 Loading multiple ads at the same time is not supported",
                "loaded i3 1.0 AppLovin"), game.take());
        second.load("i3"); // the first load has answered: no longer loading
        idle();
        assertEquals(Collections.singletonList("loaded i3 1.0 AppLovin"), game.take());

        // a load unanswered for over 30 s is stale: the next one replaces it, and it fails
        first.load("i3");
        // Moving the clock 31 s ahead makes the first load's pending request older than 30 s, so
        // it counts as stale.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        second.load("i3");
        second.load("i3"); // the new load is under 30 s old: refused
        idle();
        // Stale first load failing with "loading timeout", second client's repeat refused,
        // replacement load succeeding: the events in that order.
        assertEquals(Arrays.asList("loadFailed i3 -1 loading timeout",
                "loadFailed i3 -1 Loading multiple ads at the same time is not supported", "loaded i3 1.0 AppLovin"), game.take());
    }

    @Test
    public void apsBidAndTestModeAreAttachedAsLocalExtras() {
        // Registering an APS app key makes the load ask for a bid before loading the ad.
        AdRegistration.getInstance("aps-app-key", activity);
        PluginManager.setTestMode(true);
        try {
            MaxInterstitialClient client = new MaxInterstitialClient(game);
            client.setExtraParameter("i4", "aps_unit_id", "aps-slot");
            client.load("i4");
            idle();
        } finally {
            // Test mode is a static setting on PluginManager, so it is switched off in finally for
            // the tests that follow.
            PluginManager.setTestMode(false);
        }
        assertEquals(Collections.singletonList("loaded i4 1.0 AppLovin"), game.take());
        assertTrue(StandInAd.of("i4").localExtras.get("amazon_ad_response") instanceof DTBAdResponse);
        assertEquals(true, StandInAd.of("i4").localExtras.get("pm_test_mode"));
        // aps_unit_id is used for the bid and is not passed on as an ad extra.
        assertTrue(StandInAd.of("i4").extras.isEmpty());
    }
}
