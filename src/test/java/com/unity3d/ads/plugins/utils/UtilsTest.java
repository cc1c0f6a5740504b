/*
 * Checks the size helpers in Utils: dp and pixel conversion, and the banner and MREC size tests.
 * It also checks that transformAdSize replaces a banner size with the registered
 * IAdaptiveSizeProvider's size when adaptive banners are on. PluginManager keeps the adaptive flag
 * and the provider as static state, so the test puts both back in finally.
 */
package com.unity3d.ads.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.ads.plugins.banner.AdSize;
import com.unity3d.ads.plugins.ext.IAdaptiveSizeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void sizeHelpers() {
        assertEquals(32f, Utils.convertDpToPixel(16f), 0f);
        assertEquals(50f, Utils.convertPixelsToDp(100f), 0f);
        // Both 320 × 50 and 728 × 90 count as banner or leaderboard, while 300 × 250 counts only
        // as an MREC.
        assertTrue(Utils.isBannerOrLeaderBoard(320, 50));
        assertTrue(Utils.isBannerOrLeaderBoard(728, 90));
        assertFalse(Utils.isBannerOrLeaderBoard(300, 250));
        assertTrue(Utils.isMRec(300, 250));
        assertFalse(Utils.isMRec(320, 50));
    }

    @Test
    public void adaptiveBannerSizeComesFromTheRegisteredProvider() {
        Context context = RuntimeEnvironment.getApplication();
        PluginManager.setAdaptiveBanner(true);
        try {
            PluginManager.registerProvider(IAdaptiveSizeProvider.class, () -> new AdSize(400, 62));
            // The provider's 400 × 62 replaces the requested 320 × 50 banner size.
            assertSize(400, 62, Utils.transformAdSize(context, 320, 50));
            assertSize(300, 250, Utils.transformAdSize(context, 300, 250)); // an MREC is not adaptive

            PluginManager.registerProvider(IAdaptiveSizeProvider.class, null);
            assertSize(728, 90, Utils.transformAdSize(context, 728, 90)); // no provider and no Google Ads SDK
        } finally {
            PluginManager.setAdaptiveBanner(false);
            // The provider is cleared again so that other tests do not get the 400 × 62 size.
            PluginManager.registerProvider(IAdaptiveSizeProvider.class, null);
        }
    }

    private static void assertSize(int width, int height, AdSize size) {
        assertEquals(width + "x" + height, size.getWidth() + "x" + size.getHeight());
    }
}
