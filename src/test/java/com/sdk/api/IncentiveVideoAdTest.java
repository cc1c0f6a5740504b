/*
 * Walks a rewarded video ad from load to close using VideoTestSupport's server and playback
 * helpers. show starts the player activity in portrait. The player ignores back during playback,
 * finishes when the video ends and starts the detail end card. On the end card, the call-to-action
 * fires both the click and the companion-click trackers, and the close button ends the flow.
 */
package com.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sdk.SdkTestServer;
import com.sdk.VideoTestSupport;
import com.sdk.adserver.AdServer;
import com.sdk.imp.IncentiveVideoPlayActivity;
import com.sdk.imp.VCViewP;
import com.sdk.imp.VideoAdDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncentiveVideoAdTest {
    /**
     * The server is assigned inside the test, and tearDown relies on it having been set.
     */
    private AdServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The downloaded video is cleared, so a cached file from this test cannot make another
        // test's load succeed without a download.
        VideoTestSupport.clearCache();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Test
    public void showsThePlayerWithBackDisabledThenTheEndCardReportingShownAndFinished() throws Exception {
        server = VideoTestSupport.startServer();
        IncentiveVideoAd ad = new IncentiveVideoAd(app, "102");
        ad.setIncentiveVideoAdListener(new IncentiveVideoAd.IncentiveVideoAdListener() {
            public void onAdLoaded(int cardCount) { events.add("loaded"); }
            public void onAdLoadFailed(int errorCode) { events.add("failed " + errorCode); }
            public void onFinished() { events.add("finished"); }
            public void onAdShow() { events.add("shown"); }
            public void onViewShowFail(String error) { events.add("showFail " + error); }
        });
        ad.load();
        // Any first event ends the wait. A failed load would make show return false below.
        SdkTestServer.waitFor("load", () -> !events.isEmpty());
        assertTrue(ad.show());

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(IncentiveVideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        // The -1 default makes the assertion fail if the orientation extra is missing.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, intent.getIntExtra("key_orientation", -1));
        Activity player = Robolectric.buildActivity(IncentiveVideoPlayActivity.class, intent).setup().get();
        VideoTestSupport.showWindow(player);
        assertTrue(ad.getVideoCardAd().getSplashView() instanceof VCViewP);
        // The splash view has to be a VCViewP and be given a drawing surface before playback can
        // advance.
        VideoTestSupport.giveSurface(ad.getVideoCardAd().getSplashView());
        // Plays 2000 ms of the video, so the back key below arrives mid-playback.
        VideoTestSupport.play(2000);
        // A full back press, down and then up, must leave the player running.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(player.isFinishing());

        // Playing to the video's full length ends it, which finishes the player and starts the end
        // card.
        VideoTestSupport.play(VideoTestSupport.VIDEO_MS);
        assertTrue(player.isFinishing());
        Intent end = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoAdDetailActivity.class.getName(), end.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(VideoAdDetailActivity.class, end).setup().get();
        assertEquals("Video title", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // Showing the end card sends the companion creativeView tracking once.
        SdkTestServer.waitFor("companion creativeView", () -> server.hits("/t/companionView").size() == 1);
        detail.findViewById(R.id.btn_calltoaction).performClick(); // the end card is the companion
        SdkTestServer.waitFor("click trackings", () -> server.hits("/t/click").size() == 1
                && server.hits("/t/companionClick").size() == 1);

        detail.findViewById(R.id.iv_close).performClick();
        // Idling lets the close click's posted work run before finishing and the listener events
        // are checked.
        VideoTestSupport.idle();
        assertTrue(detail.isFinishing());
        // The show failure callback never fires, and "finished" comes only after the end card is
        // closed.
        assertEquals("[loaded, shown, finished]", events.toString());
    }
}
