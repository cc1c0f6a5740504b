package com.sdk.imp.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sdk.SdkTestServer;
import com.sdk.adserver.AdServer;
import com.sdk.api.NativeAd;
import com.sdk.imp.internal.loader.AdUtil;
import com.sdk.imp.internal.loader.MarketConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The ad request flow (AdRequestController, AppLoader) as NativeAd runs it. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestFlowTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        server = SdkTestServer.start("{\"ads\":["
                + "{\"pos\":\"3001\",\"adid\":31,\"title\":\"A\",\"pkg\":\"com.example.a\",\"ctype\":1},"
                + "{\"pos\":\"3001\",\"adid\":32,\"title\":\"B\",\"pkg\":\"com.example.b\",\"ctype\":1,"
                + "\"tact\":\"{\\\"st\\\":\\\"" + (now - 3600) + "\\\",\\\"et\\\":\\\"" + (now + 3600) + "\\\"}\"},"
                + "{\"pos\":\"3002\",\"adid\":33,\"title\":\"Old\",\"ctype\":1,"
                + "\"tact\":\"{\\\"st\\\":\\\"1500000000\\\",\\\"et\\\":\\\"1600000000\\\"}\"}]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads a NativeAd; its title, or its error code. */
    private static String load(String posid, int mode) {
        NativeAd ad = new NativeAd(posid);
        ad.setRequestMode(mode);
        return SdkTestServer.load(ad);
    }

    @Test
    public void adsFromTheNetworkTheCacheAndMixed() throws Exception {
        assertEquals("A", load("3001", 2)); // network only: nothing cached
        assertEquals("A", load("3001", 1)); // mixed: empty cache, so the network; the ads are cached
        assertEquals(2, server.hits("/ad").size());

        Field cache = GlobalCache.class.getDeclaredField("mInstance");
        cache.setAccessible(true);
        cache.set(null, null); // only the stored cache is left
        assertEquals("B", load("3001", 3)); // cache only: A was shown, B is in its time window
        assertEquals(2, server.hits("/ad").size());

        assertEquals("A", load("3001", 1)); // both shown: the network again
        assertEquals("B", load("3001", 1)); // mixed: the fresh cache, A was shown
        assertEquals(3, server.hits("/ad").size());
    }

    @Test
    public void mixedLoadRefreshesAnExpiredCache() {
        assertEquals("A", load("3001", 1)); // the network; A and B are cached
        MarketConfig.putLong("3001_cache_time_" + AdUtil.VERSION, 1); // cached long ago
        assertEquals("A", load("3001", 1)); // B is cached, but the cache has expired
        assertEquals(2, server.hits("/ad").size());
    }

    @Test
    public void errorCodes() {
        assertEquals("100", load("30x1", 2)); // a position id that is not all digits
        assertEquals("102", load("3999", 2)); // no ads for the position
        assertEquals("103", load("3002", 2)); // its only ad is past its end time
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("115", load("3001", 2));
        assertEquals(2, server.hits("/ad").size());
    }
}
