/*
 * Checks CommonAdView end to end for position 101: it loads, shows a VCViewL video card with the
 * ad's title, description and call-to-action text, and reports the impression and click. The test
 * starts the server itself, and tearDown stops it and clears the cache. Listener callbacks append
 * to events, so their order is asserted as one string.
 */
package com.sdk.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sdk.SdkTestServer;
import com.sdk.VideoTestSupport;
import com.sdk.adserver.AdServer;
import com.sdk.api.CommonAdView;
import com.sdk.api.R;
import com.sdk.imp.webview.MarketAppWebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonVideoAdControllerTest {
    private AdServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        VideoTestSupport.clearCache();
    }

    private final List<String> events = new ArrayList<>();

    @Test
    public void commonAdViewShowsAVideoStyleAdWithItsTextsAndReportsImpressionAndClick() throws Exception {
        server = VideoTestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonAdView view = new CommonAdView(activity);
        view.setPosId("101");
        view.setCommonAdLoadListener(new CommonAdView.CommonLoadListener() {
            public void onAdLoaded(CommonAdView adview) { events.add("loaded"); }
            public void onAdFailed(CommonAdView adview, int code) { events.add("failed " + code); }
            public void onAdImpression() { events.add("impression"); }
            public void onAdClicked() { events.add("clicked"); }
        });
        view.loadAd();
        // The wait ends on the first callback, whether "loaded" or "failed", and the final events
        // assert tells them apart.
        SdkTestServer.waitFor("load", () -> !events.isEmpty());
        assertTrue(view.canShow());
        activity.setContentView(view);
        VideoTestSupport.showWindow(activity);
        // canShow is true after loading and false once the view is in a shown window.
        assertFalse(view.canShow());

        ViewGroup container = view.findViewById(R.id.common_ad_container);
        // The first child of the container is the video layout, and the first child of that layout
        // is the VCViewL card.
        ViewGroup videoLayout = (ViewGroup) container.getChildAt(0);
        assertTrue(videoLayout.getChildAt(0) instanceof VCViewL);
        assertEquals("Video title", ((TextView) view.findViewById(R.id.video_title)).getText().toString());
        assertEquals("Video desc", ((TextView) view.findViewById(R.id.video_desc)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.video_cta)).getText().toString());

        // The impression is already logged when the view is shown. The click must add "clicked",
        // open MarketAppWebActivity and send one click tracking hit.
        view.findViewById(R.id.video_cta).performClick();
        // Runs pending posted work so the click's callbacks have fired before the events assert.
        VideoTestSupport.idle();
        assertEquals("[loaded, impression, clicked]", events.toString());
        assertEquals(MarketAppWebActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SdkTestServer.waitFor("click tracking", () -> server.hits("/t/click").size() == 1);
    }
}
