/*
 * Checks the path from a click on a loaded native ad to the in-app landing page, and how that
 * page's web client treats intent links. The first test serves one ad from a local test server,
 * loads it into a NativeAd and clicks it. It then builds MarketAppWebActivity from the intent the
 * click started and checks the title, the URL text and the loaded URL. Last, it checks that the
 * close button finishes the page.
 */
package com.sdk.imp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.sdk.SdkTestServer;
import com.sdk.adserver.AdServer;
import com.sdk.api.NativeAd;
import com.sdk.api.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketAppWebActivityTest {

    @Test
    public void landingPageOpenedByUrlWithItsCloseButton() throws Exception {
        AdServer server = SdkTestServer.start("{\"ads\":[{\"pos\":\"5001\",\"adid\":51,\"title\":\"Recipes\","
                + "\"ctype\":8,\"curl\":\"{server}/files/landing.html\"}]}");
        try {
            NativeAd ad = new NativeAd("5001");
            assertEquals("Recipes", SdkTestServer.load(ad));
            ad.handleClick();
            // Robolectric records the click's startActivity call rather than running it, so the
            // captured intent is what gets checked and reused below.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MarketAppWebActivity.class.getName(), intent.getComponent().getClassName());

            String url = server.url() + "/files/landing.html";
            // The page is built from the intent captured from the click, so it reads the same
            // extras the click put in, such as the title and URL.
            MarketAppWebActivity page = Robolectric.buildActivity(MarketAppWebActivity.class, intent).setup().get();
            assertEquals("Recipes", ((TextView) page.findViewById(R.id.webview_title)).getText().toString());
            assertEquals(url, ((TextView) page.findViewById(R.id.webview_url)).getText().toString());
            assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

            page.findViewById(R.id.browser_close).performClick();
            assertTrue(page.isFinishing());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // for the next test.
            server.stop();
        }
    }

    @Test
    public void intentLinksAreNotLeftToTheWebView() {
        // The page is started with only APP_WEB_URL set, with no ad or click behind it, so only
        // the web client's handling of links is tested.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketAppWebActivity.class)
                .putExtra(MarketAppWebActivity.APP_WEB_URL, "about:blank");
        MarketAppWebActivity page = Robolectric.buildActivity(MarketAppWebActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        // no app for it, and its fallback is a web page rather than the store
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com;end"));
    }
}
