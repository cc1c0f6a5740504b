/*
 * Drives BannerView end to end against a local ad server that serves a plain HTML banner at 2001
 * and an MRAID banner at 2002. The tests cover rendering and screen sizing, impression and click
 * tracking, pause and resume, destroy, failure codes and the two test-data switches. The
 * LoadingWebView shadow makes every WebView report a successful page load as soon as HTML is
 * loaded into it, and that is how a banner reaches its "webview" prepared event. Turning the
 * shadow's static flag off simulates a page that never finishes. Listener callbacks are recorded
 * as strings in a synchronized list, and the tests wait on that list.
 */
package com.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sdk.SdkTestServer;
import com.sdk.adserver.AdServer;
import com.sdk.imp.MockBannerData;
import com.sdk.imp.base.HtmlBannerWebView;
import com.sdk.imp.base.mraid.MraidBridge;
import com.sdk.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BannerViewTest.LoadingWebView.class)
public class BannerViewTest {
    /** A web view that finishes loading each page it is given, as the browser engine does. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The flag is static and shared by every WebView in the process. tearDown restores it to
         * true, so a test that turns it off cannot affect the next one.
         */
        static boolean finishPages = true;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // With the flag off, no page-finished callback ever arrives, so a banner load can only
            // end by its timeout.
            if (finishPages) {
                performSuccessfulPageLoadClientCallbacks();
            }
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /**
     * The creative's only link is a Play URL with a different id from PLAY, so a test can tell
     * whether the creative's link or the ad's click URL was opened.
     */
    static final String HTML = "<a href=\"https://play.google.com/store/apps/details?id=com.example.b\">Play</a>";
    /**
     * Used as the ad's click URL (curl) in every banner built below.
     */
    static final String PLAY = "https://play.google.com/store/apps/details?id=com.example.m";

    /**
     * NO_WRAP keeps the encoded text on one line, so it can sit inside a JSON string value without
     * escapes.
     */
    static String base64(String html) {
        return Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** A banner ad of position pos; fw 5 makes it MRAID. */
    static String banner(String pos, int fw) {
        // Worked example: banner("2001", 0) has adid 20 and fw 0, while banner("2002", 5) has adid
        // 25 and fw 5. The nested tact JSON carries pcache 30, which the load listener reports as
        // "loaded:30". The impression and click tracking URLs point at the test server's /imp and
        // /clk paths, tagged with the position.
        return "{\"pos\":\"" + pos + "\",\"adid\":2" + fw + ",\"style\":2,\"ctype\":1,\"fw\":" + fw + ",\"width\":640,\"height\":100,"
                + "\"ad\":\"" + base64(HTML) + "\",\"curl\":\"" + PLAY + "\",\"tact\":\"{\\\"pcache\\\":30}\","
                + "\"imp_tack\":[\"{server}/imp?ad=" + pos + "\"],\"clk_tack\":[\"{server}/clk?ad=" + pos + "\"]}";
    }

    private AdServer server;
    /**
     * Synchronized because callbacks may be appended while the test thread is polling the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Both ads are served in every test, and each request gets the ad matching its pos
        // parameter.
        server = SdkTestServer.start("{\"ads\":[" + banner("2001", 0) + "," + banner("2002", 5) + "]}");
    }

    @After
    public void tearDown() {
        server.stop();
        LoadingWebView.finishPages = true;
        // These SDK switches are static, so they are reset after every test, including one that
        // fails partway.
        AdSdk.setTestDataEnable(false);
        AdSdk.setForceUseMraidTestModel(false);
    }

    /**
     * Builds a banner that has not been loaded, wiring both of its listeners to append tagged
     * event strings. The loaded event includes pcache.
     */
    private BannerView banner(String pos) {
        BannerView banner = new BannerView(RuntimeEnvironment.getApplication());
        banner.setPosId(pos);
        banner.setBannerAdListener(new BannerView.BannerListener() {
            public void onBannerLoaded(BannerView ban, int pcache) { events.add("loaded:" + pcache); }
            public void onBannerPrepared(BannerView ban) { events.add("prepared"); }
            public void onBannerFailed(BannerView ban, int statusCode) { events.add("failed:" + statusCode); }
            public void onBannerClicked(BannerView ban) { events.add("clicked"); }
            public void onBannerImpression(BannerView ban) { events.add("impression"); }
        });
        banner.setPrepareWebviewListener(new BannerView.BannerPrepareWebviewListener() {
            public void onWebViewPreparedSuccess() { events.add("webview"); }
            public void onWebViewPreparedFailed(int error) { events.add("webviewFailed:" + error); }
        });
        return banner;
    }

    private BannerView load(String pos, String until) {
        BannerView banner = banner(pos);
        banner.loadAd();
        // Waits for one exact event string, so the caller picks which success or failure event
        // marks the end of the load.
        SdkTestServer.waitFor(until, () -> events.contains(until));
        return banner;
    }

    @Test
    public void loadRendersTheHtmlSizedToTheScreen() {
        BannerView banner = load("2001", "webview");
        // The order shows that the load callback, carrying pcache 30, comes before the web view is
        // prepared.
        assertEquals(List.of("loaded:30", "webview"), events);
        assertEquals("2001", server.hits("/ad").get(0).param("pos"));
        HtmlBannerWebView web = (HtmlBannerWebView) banner.getChildAt(0);
        assertEquals(HTML, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // 640x100 dp is wider than the screen: scaled down to its width, keeping the ratio
        int screen = DeviceUtils.getScreenWidth(banner.getContext());
        assertEquals(screen, web.getLayoutParams().width);
        assertEquals((int) (DeviceUtils.dipsToIntPixels(100, banner.getContext()) * (float) screen
                / DeviceUtils.dipsToIntPixels(640, banner.getContext())), web.getLayoutParams().height);
        assertTrue(banner.isIsWebViewPrepared());
    }

    @Test
    public void impressionOnceWhenShownAndAClickOpensTheLink() {
        BannerView banner = load("2001", "webview");
        SdkTestServer.show(banner);
        SdkTestServer.waitFor("the impression", () -> events.contains("impression"));
        // Running on for 300 ms gives any second impression time to fire before the counts are
        // checked.
        SdkTestServer.runFor(300);
        assertEquals(1, server.hits("/imp").size());
        assertEquals(1, Collections.frequency(events, "impression"));

        WebView web = (WebView) banner.getChildAt(0);
        // Returning true means the SDK handles the URL itself. It sends the click hit, reports
        // "clicked" and opens the creative's own link with ACTION_VIEW.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.b"));
        SdkTestServer.waitFor("the click hit", () -> server.hits("/clk").size() == 1);
        assertEquals(1, Collections.frequency(events, "clicked"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.b", opened.getDataString());
    }

    @Test
    public void withoutPreparingTheWebViewItRendersOnPrepareLoad() {
        BannerView banner = banner("2001");
        // With preparation off, the load delivers the ad without rendering it, and the load event
        // carries 0 instead of 30.
        banner.setNeedPrepareView(false);
        banner.loadAd();
        SdkTestServer.waitFor("the load", () -> events.contains("loaded:0"));
        // The extra 200 ms confirms that no web view is added late before prepareLoad is called.
        SdkTestServer.runFor(200);
        assertEquals(0, banner.getChildCount());
        assertFalse(banner.isIsWebViewPrepared());

        banner.prepareLoad();
        SdkTestServer.waitFor("the web view", () -> events.contains("webview"));
        assertTrue(banner.getChildAt(0) instanceof HtmlBannerWebView);
        assertTrue(banner.isIsWebViewPrepared());
        assertEquals(List.of("loaded:0", "webview"), events);
    }

    @Test
    public void failureCodes() {
        load("", "webviewFailed:129");   // no position id: only the web view listener hears it
        load("2999", "failed:102");      // no ads for the position (AppLoader)
        // From here on, pages never finish, so the next load can end only through its 300 ms
        // timeout, reported as 128.
        LoadingWebView.finishPages = false;
        BannerView banner = banner("2001");
        banner.setLoadAdTimeout(300);
        banner.loadAd();
        SdkTestServer.waitFor("the timeout", () -> events.contains("failed:128"));
        // None of these failed loads produces a "loaded" or "webview" event, and each failure is
        // reported exactly once.
        assertEquals(List.of("webviewFailed:129", "failed:102", "failed:128"), events);
    }

    @Test
    public void pausedBannerCountsNoImpressionUntilResumedAndDestroyEmptiesIt() {
        BannerView banner = load("2001", "webview");
        // Pausing before the banner is shown holds back the impression, even across 400 ms of
        // running.
        banner.onPause();
        SdkTestServer.show(banner);
        SdkTestServer.runFor(400);
        assertEquals(0, server.hits("/imp").size());
        banner.onResume();
        SdkTestServer.waitFor("the impression", () -> server.hits("/imp").size() == 1);

        // The web view is captured first, because destroy removes it from the banner.
        WebView web = (WebView) banner.getChildAt(0);
        banner.destroy();
        assertEquals(0, banner.getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void mraidBannerGetsMraidJsAndReadyAndReportsClicks() throws Exception {
        BannerView banner = load("2002", "webview");
        // The MRAID web view sits inside a FrameLayout, one level deeper than the plain HTML web
        // view.
        MraidBridge.MraidWebView web = (MraidBridge.MraidWebView) ((FrameLayout) banner.getChildAt(0)).getChildAt(0);
        String data = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The MRAID script is placed before the creative, and "ready" is fired once the page has
        // loaded.
        assertTrue(data.startsWith("<script>(function(){if(window.mraid)return;"));
        assertTrue(data.endsWith("</script>" + HTML));
        assertEquals("window.mraid.fireReady();", shadowOf(web).getLastEvaluatedJavascript());

        // The two click paths, a tap on the view and the creative calling open through the bridge,
        // each send their own click hit and "clicked" event.
        web.performClick();   // a tap: opens the ad's link
        Object js = shadowOf(web).getJavascriptInterface("sdkMraidBridge");
        Method open = js.getClass().getMethod("open", String.class);
        // The bridge object's class may not be public, so the method is made accessible before it
        // is invoked.
        open.setAccessible(true);
        open.invoke(js, "https://example.com/landing");   // the creative's mraid.open(url)
        SdkTestServer.waitFor("two click hits", () -> server.hits("/clk").size() == 2);
        assertEquals(2, Collections.frequency(events, "clicked"));
        Set<String> opened = new HashSet<>();
        // Drains every started activity. A set is used because the order in which the two URLs
        // open is not asserted.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened.add(i.getDataString());
        }
        assertEquals(Set.of(PLAY, "https://example.com/landing"), opened);
    }

    @Test
    public void testSwitchesRenderTheMockBannerOrTheMraidTestCreative() {
        AdSdk.setTestDataEnable(true);
        BannerView banner = load("2001", "webview");
        // With test data on, the banner renders the built-in mock HTML instead of the server's
        // creative.
        assertEquals(MockBannerData.bannerMockData, shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data);

        AdSdk.setTestDataEnable(false);
        AdSdk.setForceUseMraidTestModel(true);
        // Clearing the events is needed because an earlier "webview" entry would otherwise satisfy
        // the next wait at once.
        events.clear();
        banner = load("2001", "webview");
        View web = ((FrameLayout) banner.getChildAt(0)).getChildAt(0);
        assertTrue(web instanceof MraidBridge.MraidWebView);
        // Forcing the MRAID test model wraps AdSdk.mraidTestModel in the MRAID script, even though
        // the position serves a plain banner.
        assertTrue(shadowOf((WebView) web).getLastLoadDataWithBaseURL().data.endsWith("</script>" + AdSdk.mraidTestModel));
    }
}
