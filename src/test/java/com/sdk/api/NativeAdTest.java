/*
 * Exercises NativeAd against a local ad server that serves a two-ad JSON inventory for position
 * 1001, with each "{server}" replaced by the server's own address, as the asserts against
 * server.url() show. setUp starts a fresh server before every test and tearDown stops it, so hit
 * counts always start at zero. The first test checks how a load fills the getters from the first
 * ad's fields and that a second load on the same object is refused. The second builds a real view
 * tree under Robolectric to check when impressions fire and that a click opens the store link with
 * a referrer added.
 */
package com.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sdk.SdkTestServer;
import com.sdk.adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Both ads share position 1001 and load() expects adid 11. Only adid 11 has tracking lists, so
     * every /imp and /clk hit can only come from it.
     */
    static final String INVENTORY = """
            {"ads":[
             {"pos":"1001","adid":11,"title":"Space Miners","desc":"Dig the asteroid belt","logo":"{server}/files/icon.png",
              "bagp":"{server}/files/cover.png","button_txt":"Install","pkg":"com.example.miners","ctype":1,"style":1,
              "rating":4.5,"curl":"https://play.google.com/store/apps/details?id=com.example.miners",
              "imp_tack":["{server}/imp?ad=11"],"clk_tack":["{server}/clk?ad=11"]},
             {"pos":"1001","adid":12,"title":"Farm Days","pkg":"com.example.farm","ctype":1,"style":1}]}""";

    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestServer.start(INVENTORY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * SdkTestServer.load returns the loaded ad's title, or its error code as a string, so this
     * fails fast unless the first ad was served.
     */
    private NativeAd load() {
        NativeAd ad = new NativeAd("1001");
        assertEquals("Space Miners", SdkTestServer.load(ad));
        return ad;
    }

    @Test
    public void loadFillsTheGettersAndASecondLoadIsRefused() {
        NativeAd ad = load();
        assertEquals("Dig the asteroid belt", ad.getAdBody());
        assertEquals(server.url() + "/files/icon.png", ad.getIconUrl());
        assertEquals(server.url() + "/files/cover.png", ad.getCoverImageUrl());
        assertEquals("Install", ad.getButtonTxt());
        assertEquals("com.example.miners", ad.getPkg());
        // A delta of 0 is enough because 4.5 is exact in a double.
        assertEquals(4.5, ad.getRating(), 0);
        assertEquals(1, ad.getMtType());
        assertTrue(ad.isDownloadTypeAds());
        // The single /ad request carries the position id as its "pos" parameter.
        assertEquals("1001", server.hits("/ad").get(0).param("pos"));

        // A second load on the same instance yields error code 119 instead of a title, and the
        // next line shows it sent no second /ad request.
        assertEquals("119", SdkTestServer.load(ad));
        assertEquals(1, server.hits("/ad").size());
    }

    @Test
    public void impressionOnceWhenShownAndClickOpensTheStore() {
        NativeAd ad = load();
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout adView = new FrameLayout(root.getContext());
        TextView title = new TextView(root.getContext());
        title.setText(ad.getTitle());
        Button cta = new Button(root.getContext());
        adView.addView(title);
        adView.addView(cta);
        // The ad view starts GONE, so registering it alone must not count as an impression.
        adView.setVisibility(View.GONE);
        // A fixed 400x300 size gives the ad view a real on-screen area to test for visibility.
        root.addView(adView, new FrameLayout.LayoutParams(400, 300));
        Activity activity = SdkTestServer.show(root);
        // Main-looper time moves only when the test calls idleFor, which is how each step below
        // controls when the SDK's posted work runs.
        ShadowLooper looper = shadowOf(activity.getMainLooper());
        List<String> impressions = new ArrayList<>();
        ad.setImpressionListener(new NativeAd.NativeImpressionListener() {
            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdImpression() {
                impressions.add("impression");
            }
        });

        ad.registerViewForInteraction(adView);
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(0, impressions.size());

        // a cover drawn over the ad keeps it unseen
        View cover = new View(activity);
        cover.setBackgroundColor(Color.BLACK);
        root.addView(cover, new FrameLayout.LayoutParams(400, 300));
        // The ad view is now visible but fully hidden by the same-size black cover added after it,
        // so the count must stay 0.
        adView.setVisibility(View.VISIBLE);
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(0, impressions.size());

        // Once the cover is gone, one impression fires within 100 ms, followed by exactly one /imp
        // tracking hit.
        root.removeView(cover);
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(1, impressions.size());
        SdkTestServer.waitFor("the impression", () -> server.hits("/imp").size() == 1);
        // handleShow and a second registration each add one more callback, giving 3. After 300 ms
        // there is still 1 /imp hit, so the tracking URL is sent only once for this ad.
        ad.handleShow();
        ad.registerViewForInteraction(adView);
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(3, impressions.size());
        SdkTestServer.runFor(300);
        assertEquals(1, server.hits("/imp").size());
        assertEquals("11", server.hits("/imp").get(0).param("ad"));

        // A click on a button inside the registered view is handled as an ad click.
        cta.performClick();
        SdkTestServer.waitFor("the click hit", () -> server.hits("/clk").size() == 1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened URL is the ad's "curl" with "&referrer=utm_source%3Dads" appended.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.miners&referrer=utm_source%3Dads",
                opened.getDataString());
    }
}
