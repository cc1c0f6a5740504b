/*
 * Tests two referrer lookups under Robolectric. Manager.getReferrer, with no store present,
 * reports an error through its callback until ContextUtil holds a referrer, and after that it
 * answers nothing. MetaInstallReferrer reads an app id's row from installed content providers and
 * logs the referrer as an event under the "Firebase" log tag, split into numbered chunks. The
 * @After hook clears the static UnityPlayer.currentActivity so an activity set up by one test does
 * not carry into the next.
 */
package com.game.util.firebase.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
    @After
    public void noCurrentActivity() {
        UnityPlayer.currentActivity = null;
    }

    /** Manager.getReferrer as the game calls it: the first result within the given time, or null. */
    private static String askReferrer(long seconds) throws InterruptedException {
        // Room for two results, so a second callback could still be queued without throwing; poll
        // returns the first result, or null if none arrives within the given seconds.
        BlockingQueue<String> results = new ArrayBlockingQueue<>(2);
        Manager.getReferrer(new CallBack() {
            @Override
            public void onSuccess(String referrer) {
                results.add("success " + referrer);
            }

            @Override
            public void onError(String error) {
                results.add("error " + error);
            }
        });
        return results.poll(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void playReferrerEndsInTheErrorCallbackWithoutTheStore() throws Exception {
        assertEquals("error referrer FEATURE_NOT_SUPPORTED", askReferrer(5));
        // An error leaves isSendReferrer false, so the next call asks again and gets the same
        // error.
        assertFalse(ContextUtil.isSendReferrer()); // asked again on the next call
        assertEquals("error referrer FEATURE_NOT_SUPPORTED", askReferrer(5));

        // Once setReferrer has stored a value, isSendReferrer is true and getReferrer calls
        // neither callback, so the one-second poll yields null.
        ContextUtil.setReferrer("utm_source=test"); // once a referrer was got: never asked again
        assertTrue(ContextUtil.isSendReferrer());
        assertNull(askReferrer(1));
    }

    /** Installs a stand-in provider of another app, as Robolectric's package manager and resolver see it. */
    private static <T extends ContentProvider> T install(Class<T> provider, String pkg, String authority) {
        // Registering the ProviderInfo lets the package manager resolve the authority; creating
        // the provider with the same info routes queries to it, and the returned instance lets the
        // test add rows.
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = pkg;
        info.name = provider.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        return Robolectric.buildContentProvider(provider).create(info).get();
    }

    /**
     * Joins, in log order, every message under the "Firebase" tag that starts with this event
     * name, so two events would show up as one longer string and fail the comparison.
     */
    private static String metaEvent() {
        return ShadowLog.getLogsForTag("Firebase").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("logEvent analysis_referrer_long_meta ")).reduce("", String::concat);
    }

    @Test
    public void metaReferrerChunksLoggedInOrder() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        StringBuilder referrer = new StringBuilder();
        // 250 letters cycling a to z give chunks of 100, 100 and 50 characters, named referrer_0
        // to referrer_2.
        for (int i = 0; i < 250; i++) referrer.append((char) ('a' + i % 26));
        String r = referrer.toString();
        install(com.instagram.contentprovider.InstallReferrerProvider.class, "com.instagram.android",
                "com.instagram.contentprovider.InstallReferrerProvider").addRow("123", r, 0, 1700000000L);

        MetaInstallReferrer.getInstallReferrer("123");
        assertEquals("logEvent analysis_referrer_long_meta {referrer_0=" + r.substring(0, 100)
                + ", referrer_1=" + r.substring(100, 200) + ", referrer_2=" + r.substring(200) + "}", metaEvent());

        ShadowLog.clear(); // Facebook, when present, comes first
        install(com.facebook.katana.provider.InstallReferrerProvider.class, "com.facebook.katana",
                "com.facebook.katana.provider.InstallReferrerProvider").addRow("123", "fb", 1, 1700000000L);
        MetaInstallReferrer.getInstallReferrer("123");
        // The same app id now yields only "fb", so the provider added second is read first; "999"
        // has a row in neither provider, leaving exactly one event.
        MetaInstallReferrer.getInstallReferrer("999"); // no row for this app id: nothing logged
        assertEquals("logEvent analysis_referrer_long_meta {referrer_0=fb}", metaEvent());
    }
}
