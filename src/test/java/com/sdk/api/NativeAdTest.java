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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    static final String INVENTORY = """
            {"ads":[
             {"pos":"1001","adid":11,"title":"Space Miners","desc":"Dig the asteroid belt","logo":"{server}/files/icon.png",
              "bagp":"{server}/files/cover.png","button_txt":"Install","pkg":"com.example.miners","ctype":1,"style":1,
              "rating":4.5,"curl":"https://play.google.com/store/apps/details?id=com.example.miners",
              "imp_tack":["{server}/imp?ad=11"],"clk_tack":["{server}/clk?ad=11"]},
             {"pos":"1001","adid":12,"title":"Farm Days","pkg":"com.example.farm","ctype":1,"style":1}]}""";

    private AdServer server;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SdkTestServer.start(INVENTORY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NativeAd load() {
        NativeAd ad = new NativeAd("1001");
        ad.setListener(new NativeAd.NativeListener() {
            @Override
            public void onAdLoaded(NativeAd loaded) {
                results.add(loaded);
            }

            @Override
            public void onFailed(int errorCode) {
                results.add(errorCode);
            }
        });
        int before = results.size();
        ad.load();
        SdkTestServer.waitFor("the load", () -> results.size() > before);
        return ad;
    }

    @Test
    public void loadFillsTheGettersAndASecondLoadIsRefused() {
        NativeAd ad = load();
        assertEquals(ad, results.get(0));
        assertEquals("Space Miners", ad.getTitle());
        assertEquals("Dig the asteroid belt", ad.getAdBody());
        assertEquals(server.url() + "/files/icon.png", ad.getIconUrl());
        assertEquals(server.url() + "/files/cover.png", ad.getCoverImageUrl());
        assertEquals("Install", ad.getButtonTxt());
        assertEquals("com.example.miners", ad.getPkg());
        assertEquals(4.5, ad.getRating(), 0);
        assertEquals(1, ad.getMtType());
        assertTrue(ad.isDownloadTypeAds());
        assertEquals("1001", server.hits("/ad").get(0).param("pos"));

        ad.load();
        SdkTestServer.waitFor("the refusal", () -> results.size() == 2);
        assertEquals(119, results.get(1));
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
        adView.setVisibility(View.GONE);
        root.addView(adView, new FrameLayout.LayoutParams(400, 300));
        Activity activity = SdkTestServer.show(root);

        ad.registerViewForInteraction(adView);
        SdkTestServer.runFor(300);
        assertEquals(0, server.hits("/imp").size());

        // a cover drawn over the ad keeps it unseen
        View cover = new View(activity);
        cover.setBackgroundColor(Color.BLACK);
        root.addView(cover, new FrameLayout.LayoutParams(400, 300));
        adView.setVisibility(View.VISIBLE);
        shadowOf(activity.getMainLooper()).idle();
        ad.registerViewForInteraction(adView);
        SdkTestServer.runFor(300);
        assertEquals(0, server.hits("/imp").size());

        root.removeView(cover);
        shadowOf(activity.getMainLooper()).idle();
        SdkTestServer.waitFor("the impression", () -> server.hits("/imp").size() == 1);
        ad.handleShow();
        ad.registerViewForInteraction(adView);
        SdkTestServer.runFor(300);
        assertEquals(1, server.hits("/imp").size());
        assertEquals("11", server.hits("/imp").get(0).param("ad"));

        cta.performClick();
        SdkTestServer.waitFor("the click hit", () -> server.hits("/clk").size() == 1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.miners&referrer=utm_source%3Dads",
                opened.getDataString());
    }
}
