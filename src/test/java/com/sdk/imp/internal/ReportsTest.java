/*
 * Checks the SDK's /report event hits and how tracking links are followed through redirects. The
 * server answer holds one ad for position 4001, whose click URL redirects to a Play store link,
 * plus a "redu" entry whose link redirects to a market: link and whose result is posted to /redu.
 * events() collects the "e" parameter of every /report hit and asserts pos 4001 and sv 1.0.20 on
 * each one.
 */
package com.sdk.imp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sdk.SdkTestServer;
import com.sdk.adserver.AdServer;
import com.sdk.api.NativeAd;
import com.sdk.imp.webview.UrlParseResult;
import com.sdk.utils.internal.ParseUrlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Event reports (BrandReport) and tracking URLs followed to a store link. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * The store page the click's redirect chain ends at.
     */
    private static final String PLAY = "https://play.google.com/store/apps/details?id=com.example.farm";
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // Both /redirect links use n=2. The redu report gives count 2, and the test expects 4
        // /redirect hits once the click chain has also been followed.
        server = SdkTestServer.start("{\"ads\":[{\"pos\":\"4001\",\"adid\":41,\"title\":\"Farm\",\"ctype\":1,"
                + "\"pkg\":\"com.example.farm\",\"curl\":\"{server}/redirect?n=2&to=https%3A%2F%2Fplay.google.com"
                + "%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.example.farm\",\"clk_tack\":[\"{server}/clk\"]}],"
                + "\"redu\":[{\"ul\":\"{server}/redirect?n=2&to=market%3A%2F%2Fdetails%3Fid%3Dcom.example.farm\","
                + "\"rp\":\"{server}/redu\"}]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NativeAd load() {
        NativeAd ad = new NativeAd("4001");
        assertEquals("Farm", SdkTestServer.load(ad));
        return ad;
    }

    /**
     * Rebuilt from the server on each call, so the waits below poll it until the expected events
     * arrive.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (AdServer.Hit hit : server.hits("/report")) {
            assertEquals("4001", hit.param("pos"));
            assertEquals("1.0.20", hit.param("sv"));
            events.add(hit.param("e"));
        }
        return events;
    }

    @Test
    public void eventsGoToTheReportAddressTheServerGave() {
        load();
        // before the first answer the SDK knows no report address, so its first events are dropped
        SdkTestServer.waitFor("the load's events", () -> events().containsAll(List.of("LOAD_PICKS_NET_SUCCESS", "LOADED")));
        // The first load's START_NET_REQUEST was sent before any report address was known, so it
        // must be missing.
        assertTrue(!events().contains("START_NET_REQUEST"));

        // Once the first answer has given the address, the second load's early events are reported
        // too.
        load();
        SdkTestServer.waitFor("the second load's events",
                () -> events().containsAll(List.of("LOAD", "LOAD_PICKS_AD_START", "START_NET_REQUEST")));
    }

    @Test
    public void trackingUrlsAreFollowedThroughRedirectsToTheStore() {
        NativeAd ad = load();
        // the answer's "redu" link: followed hop by hop, its path posted to its report address
        SdkTestServer.waitFor("the redirect report", () -> server.hits("/redu").size() == 1);
        AdServer.Hit redu = server.hits("/redu").get(0);
        // The redu result is a POST with count 2 and code 0, and its JSON body ends with the final
        // market: link.
        assertEquals("POST", redu.method);
        assertEquals("2", redu.param("count"));
        assertEquals("0", redu.param("code"));
        assertTrue(redu.body, redu.body.endsWith("\"market:\\/\\/details?id=com.example.farm\"]"));

        // a click: its tracking hit, and its link followed to the store page that is opened
        ad.handleClick();
        SdkTestServer.waitFor("the store", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PLAY + "&referrer=utm_source%3Dads", store.getDataString());
        // By now both chains have been followed, giving 4 /redirect hits.
        assertEquals(4, server.hits("/redirect").size());

        // a tracking link that fails gives 9000 + its status
        UrlParseResult[] result = new UrlParseResult[1];
        // parse() starts the lookup, and the lambda stores the UrlParseResult once it arrives.
        new ParseUrlUtils(server.url() + "/files/none", r -> result[0] = r).parse();
        SdkTestServer.waitFor("the failed link", () -> result[0] != null);
        assertEquals(9404, result[0].errorCode);
    }
}
