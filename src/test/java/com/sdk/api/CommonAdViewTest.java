/*
 * Covers CommonAdView, which shows an ad according to its style. The tests show style 1 as a
 * native layout, style 2 as a banner, and style 7 refused with 108. The server serves a native ad
 * at 3001, a banner at 3002 and a style-7 ad at 3003. At 3004 it serves two native ads, whose
 * cover images are files written in setUp, around a banner. Further tests feed ads in directly
 * with loadAdFromList and check that onDestroy drops results already posted to the main looper but
 * not yet run.
 */
package com.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sdk.SdkTestServer;
import com.sdk.adserver.AdServer;
import com.sdk.imp.base.HtmlBannerWebView;
import com.sdk.imp.internal.loader.Ad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reuses the page-finishing WebView shadow, so banners shown inside CommonAdView can complete
 * rendering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BannerViewTest.LoadingWebView.class)
public class CommonAdViewTest {
    /**
     * For example, nativeAd("3004", 34, "a.png") gives the title "Native 34", the package
     * com.example.n34 and a bagp URL of {server}/files/a.png. A null cover leaves bagp out, so the
     * ad has no image to fetch.
     */
    static String nativeAd(String pos, int id, String cover) {
        return "{\"pos\":\"" + pos + "\",\"adid\":" + id + ",\"style\":1,\"ctype\":1,\"title\":\"Native " + id + "\",\"pkg\":\"com.example.n"
                + id + "\"" + (cover == null ? "" : ",\"bagp\":\"{server}/files/" + cover + "\"") + "}";
    }

    private AdServer server;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = SdkTestServer.start("{\"ads\":[" + nativeAd("3001", 31, null) + "," + BannerViewTest.banner("3002", 0) + ","
                + "{\"pos\":\"3003\",\"adid\":33,\"style\":7,\"ctype\":1}," + nativeAd("3004", 34, "a.png") + ","
                + BannerViewTest.banner("3004", 0) + "," + nativeAd("3004", 35, "b.png") + "]}");
        // Files written into the server's files directory are served under /files/, which is where
        // the bagp URLs point.
        Files.write(new File(server.filesDir(), "a.png").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(server.filesDir(), "b.png").toPath(), new byte[] {4, 5, 6});
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds an unloaded view whose load listener and preload listener both append tagged strings
     * to the shared event list.
     */
    private CommonAdView view(String pos) {
        CommonAdView view = new CommonAdView(RuntimeEnvironment.getApplication());
        view.setPosId(pos);
        view.setCommonAdLoadListener(new CommonAdView.CommonLoadListener() {
            public void onAdLoaded(CommonAdView adview) { events.add("loaded"); }
            public void onAdFailed(CommonAdView adview, int code) { events.add("failed:" + code); }
            public void onAdImpression() { events.add("impression"); }
            public void onAdClicked() { events.add("clicked"); }
        });
        view.setCommonAdPreLoadListener(new CommonAdView.CommonPreLoadListener() {
            public void onAdPreLoaded(int count) { events.add("preloaded:" + count); }
            public void onAdPreloadFailed(int error) { events.add("preloadFailed:" + error); }
        });
        return view;
    }

    private CommonAdView load(String pos, String until) {
        CommonAdView view = view(pos);
        view.loadAd();
        SdkTestServer.waitFor(until, () -> events.contains(until));
        return view;
    }

    @Test
    public void nativeStyleShowsTheNativeLayout() {
        CommonAdView view = load("3001", "loaded");
        TextView title = view.findViewById(R.id.native_title);
        assertEquals("Native 31", title.getText().toString());
        // A native ad can show as soon as it is loaded, with no extra render step.
        assertTrue(view.canShow());
    }

    @Test
    public void bannerStyleShowsABannerThatCanShowOnceRendered() {
        CommonAdView view = view("3002");
        // The banner is not pre-rendered, so "loaded" arrives while the BannerView is still empty
        // and canShow is false.
        view.setBannerNeedPrepareView(false);
        view.loadAd();
        SdkTestServer.waitFor("the load", () -> events.contains("loaded"));
        ViewGroup container = view.findViewById(R.id.common_ad_container);
        BannerView banner = (BannerView) container.getChildAt(0);
        assertEquals(0, banner.getChildCount());
        assertFalse(view.canShow());

        view.prepareLoad();
        // Polls canShow directly, because rendering adds no event to the list.
        SdkTestServer.waitFor("the banner rendered", view::canShow);
        assertTrue(banner.getChildAt(0) instanceof HtmlBannerWebView);
        // Rendering on prepareLoad fires no second load event and no failure.
        assertEquals(List.of("loaded"), events);
    }

    @Test
    public void unknownStyleIsRefused() {
        CommonAdView view = load("3003", "failed:108");
        assertFalse(view.canShow());
        view.loadAd(); // the first load has ended: this one is made, not refused with 119
        SdkTestServer.waitFor("the second load", () -> events.size() == 2);
        assertEquals(List.of("failed:108", "failed:108"), events);
    }

    @Test
    public void preLoadFetchesTheNativeImagesOnly() {
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);   // room for the SDK's file cache
        view("3004").preLoad();
        // The count of 2 matches the two native cover images at 3004, and each image is fetched
        // exactly once.
        SdkTestServer.waitFor("the preload", () -> events.contains("preloaded:2"));
        assertEquals(1, server.hits("/files/a.png").size());
        assertEquals(1, server.hits("/files/b.png").size());
    }

    /**
     * Builds a one-element list holding an ad with the given show type. It is an ArrayList because
     * that is the type loadAdFromList takes.
     */
    private static ArrayList<Ad> ads(int style) {
        Ad ad = Ad.createAd("com.example.s" + style);
        ad.setAppShowType(style);
        return new ArrayList<>(List.of(ad));
    }

    @Test
    public void anUnknownStyleAfterANativeAdIsOnlyRefused() {
        CommonAdView view = view("3001");
        view.loadAdFromList(ads(1));
        SdkTestServer.waitFor("the native ad", () -> events.contains("loaded"));
        view.loadAdFromList(ads(7));
        // The refusal is delivered through the main looper, so the looper is idled before the
        // events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded", "failed:108"), events);
        // After the refusal, the view no longer reports that it can show, even though it held a
        // native ad before.
        assertFalse(view.canShow());
    }

    @Test
    public void destroyBeforeAPostedResultRunsDropsIt() throws Exception {
        CommonAdView view = view("3003"), noPosition = view("");
        // Both loads run off the main thread, so their results are posted to the main looper
        // instead of being delivered at once.
        Thread load = new Thread(() -> {
            view.loadAdFromList(ads(7));
            noPosition.loadAd(); // its own failure, 129, is posted too
        });
        load.start();
        load.join();
        view.onDestroy();
        noPosition.onDestroy();
        // Running the posted tasks only after both views are destroyed shows that neither failure
        // reaches its listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
    }
}
