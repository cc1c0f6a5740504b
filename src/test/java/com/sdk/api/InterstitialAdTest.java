/*
 * Follows an interstitial built on the banner ad at 4001 through load, show, countdown, click and
 * close, and checks that the activity applies an opaque background color passed to it. showAd
 * launches InterstitialActivity, which holds a container whose first child is a BannerView with
 * its web view inside. The activity lifecycle is driven one step at a time with
 * ActivityController, so the countdown's first state can be read before the main looper runs.
 */
package com.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sdk.SdkTestServer;
import com.sdk.adserver.AdServer;
import com.sdk.imp.InterstitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BannerViewTest.LoadingWebView.class)
public class InterstitialAdTest {
    private AdServer server;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Only one ad, a plain HTML banner, is served for position 4001.
        server = SdkTestServer.start("{\"ads\":[" + BannerViewTest.banner("4001", 0) + "]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadShowCountDownClickAndClose() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialAd ad = new InterstitialAd(app, "4001");
        // The countdown, in milliseconds. Its java.util.Timer ticks on its own thread in real time (no
        // Robolectric clock reaches it), so the shortest countdown keeps the wait to one second.
        ad.setShowTimeMills(1000);
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdLoadFailed(int errorCode) { events.add("failed:" + errorCode); }
            public void onAdDisplayed() { events.add("displayed"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdDismissed() { events.add("dismissed"); }
        });
        ad.loadAd();
        SdkTestServer.waitFor("the load", () -> events.contains("loaded"));
        assertTrue(ad.isReady());

        ad.showAd();
        // After showAd the ad is no longer ready, so each load can be shown once.
        assertFalse(ad.isReady());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // Only onCreate has run, so the countdown's first state is still visible.
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, intent).create();
        Activity activity = controller.get();
        // A tick takes effect only when the main looper runs, which it has not since onCreate.
        TextView seconds = activity.findViewById(R.id.seconds_view);
        View close = activity.findViewById(R.id.iv_close);
        // A 1000 ms countdown appears as "1s", with the close button hidden until it ends.
        assertEquals("1s", seconds.getText().toString());
        assertEquals(View.VISIBLE, seconds.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        controller.start().postCreate(null).resume().visible();
        // The window is reported to the app as visible, which the impression below is waiting on.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        SdkTestServer.waitFor("the impression", () -> events.contains("displayed"));
        SdkTestServer.waitFor("the close button", () -> close.getVisibility() == View.VISIBLE);
        // When the countdown ends, the seconds label is hidden and the close button appears.
        assertEquals(View.GONE, seconds.getVisibility());

        ViewGroup container = activity.findViewById(R.id.common_ad_container);
        // The banner's web view is reached through the activity's ad container to simulate the
        // creative's link being followed.
        WebView web = (WebView) ((BannerView) container.getChildAt(0)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BannerViewTest.PLAY);
        SdkTestServer.waitFor("the click", () -> events.contains("clicked"));
        // Close finishes the activity and reports "dismissed". The rest of the lifecycle then runs
        // so the activity is torn down.
        close.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Each event is reported exactly once, in this order.
        assertEquals(List.of("loaded", "displayed", "clicked", "dismissed"), events);
    }

    @Test
    public void anOpaqueBackgroundColorIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        // The last argument is the background color. Its alpha byte is 0xFF, so the color is fully
        // opaque and has to reach the inner body unchanged.
        InterstitialActivity.startActivity(app, new CommonAdView(app), null, 0, 0xFF112233);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, intent).create();
        View root = controller.get().findViewById(R.id.ll_ad_body_inner);
        assertEquals(0xFF112233, ((ColorDrawable) root.getBackground()).getColor());
        controller.destroy();
    }
}
