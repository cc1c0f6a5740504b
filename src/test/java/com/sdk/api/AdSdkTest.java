/*
 * Exercises the SDK's public entry points under Robolectric. It covers init and privacy settings
 * written to a shared-preferences file and read back after the SDK's static context is cleared. It
 * also covers the consent dialog activity's two buttons, the mobile-data download prompt, and the
 * location and report-proxy callbacks around a native ad load. Where the SDK finishes work off the
 * test thread, the tests poll with SdkTestServer.waitFor instead of asserting at once. The load
 * test starts a local ad server and undoes its global settings in a finally block, so later tests
 * see the defaults.
 */
package com.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.sdk.SdkTestServer;
import com.sdk.adserver.AdServer;
import com.sdk.utils.GdprDialogActivity;
import com.sdk.utils.internal.DownloadCheckDialogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initAndPrivacyChoicesAreKeptAcrossRestarts() throws Exception {
        // Starts from a reset SDK, so the EU flag and personalization state awaited below can only
        // come from this init call.
        SdkTestServer.resetSdk();
        assertTrue(AdSdk.init(app, true, false));
        // Init completes asynchronously, so the test polls until the user is marked as EU and
        // personalization reads as off before it changes anything else.
        SdkTestServer.waitFor("the init",
                () -> AdSdk.isEUUser(app, false) && !AdSdk.isPersonalizationEnabled(app, true));
        AdSdk.setCCPAStatus(app, true, true); // notice given, opted out of sale
        AdSdk.setGdprDialogShowed(app, true);
        // The settings are written to this file in the background. The test waits until the file
        // holds both the CCPA string and the dialog flag, so that the simulated restart reads
        // persisted values and not ones still in memory.
        File prefs = new File(app.getDataDir(), "shared_prefs/sdk_market_config.xml");
        SdkTestServer.waitFor("the saved settings",
                () -> prefs.exists() && readQuietly(prefs).contains("1YYN") && readQuietly(prefs).contains("gdpr_dialog_showed"));

        // a restart: the SDK's statics are gone and it reads its settings again
        Field context = AdSdk.class.getDeclaredField("mContext");
        // Reflection can write the field whatever its access modifier, and set with a null
        // receiver targets the static field itself.
        context.setAccessible(true);
        context.set(null, null);
        // With the context cleared, each of these four values has to come back from the saved
        // settings file.
        assertTrue(AdSdk.isEUUser(app, false));
        assertFalse(AdSdk.isPersonalizationEnabled(app, true));
        assertEquals("1YYN", AdSdk.getCCPAStatus(app));
        assertTrue(AdSdk.isGdprDialogShowed(app, false));
        // Traced against the strings: notice given and no opt-out gives "1YNN". Without notice the
        // result is "1---" even though the third argument is true, so the opt-out flag is not
        // reflected in the string when notice is false.
        AdSdk.setCCPAStatus(app, true, false);
        assertEquals("1YNN", AdSdk.getCCPAStatus(app));
        AdSdk.setCCPAStatus(app, false, true);
        assertEquals("1---", AdSdk.getCCPAStatus(app));
    }

    @Test
    public void gdprDialogAnswersSetConsent() {
        SdkTestServer.resetSdk();
        // Personalization is switched on first, so a later reading of false can only come from the
        // reject button.
        AdSdk.setPersonalizationEnabled(app, true);
        AdSdk.showGdprDialog(app);
        // showGdprDialog launches an activity instead of showing a dialog in place, so Robolectric
        // records the intent and the test builds the activity from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GdprDialogActivity.class.getName(), intent.getComponent().getClassName());

        GdprDialogActivity dialog = Robolectric.buildActivity(GdprDialogActivity.class, intent).setup().get();
        // Reject has three effects: it finishes the activity, turns personalization off and
        // records that the dialog was shown.
        dialog.findViewById(R.id.tv_reject).performClick();
        assertTrue(dialog.isFinishing());
        assertFalse(AdSdk.isPersonalizationEnabled(app, true));
        assertTrue(AdSdk.isGdprDialogShowed(app, false));

        // A second activity is built from the same intent, to check that agree turns
        // personalization back on after the reject.
        dialog = Robolectric.buildActivity(GdprDialogActivity.class, intent).setup().get();
        dialog.findViewById(R.id.tv_agree).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(AdSdk.isPersonalizationEnabled(app, false));
    }

    @Test
    public void downloadOnMobileDataAsksFirst() {
        // The list records listener calls in order, so that each button and the Wi-Fi case can be
        // told apart in the final assertion.
        List<String> calls = new ArrayList<>();
        DownloadCheckDialogUtil.DownloadCheckListener listener = new DownloadCheckDialogUtil.DownloadCheckListener() {
            public void handleDownload() { calls.add("download"); }
            public void cancelDownload() { calls.add("cancel"); }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected mobile network is made the active network, which is the condition under
        // which showDialog asks before downloading.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The loop runs once per button, positive first, so the expected calls are "download" and
        // then "cancel".
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            DownloadCheckDialogUtil.showDialog(activity, listener);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // the activity's own window type: a toast window is refused to apps on current systems
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, dialog.getWindow().getAttributes().type);
            assertEquals("Download on mobile data?", shadowOf(dialog).getTitle().toString());
            assertEquals("You are not on Wi-Fi. This download will use your mobile data.", shadowOf(dialog).getMessage().toString());
            assertEquals("Download", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(button).performClick();
            // Idling the main looper runs whatever the click posted, before the next dialog is
            // shown and fetched as the latest one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi, handleDownload is called with no dialog, which gives the third entry.
        DownloadCheckDialogUtil.showDialog(activity, listener); // on Wi-Fi: no question
        assertEquals("[download, cancel, download]", calls.toString());
    }

    @Test
    public void locationGoesWithTheRequestAndTheProxyGetsTheLoadReports() throws Exception {
        // The server returns one native ad for position 2001, so the load succeeds and both report
        // kinds are produced.
        AdServer server = SdkTestServer.start("{\"ads\":[{\"pos\":\"2001\",\"adid\":21,\"title\":\"Chess\",\"ctype\":1}]}");
        List<String> reports = new ArrayList<>();
        AdSdk.setReportProxy(new ReportProxy() {
            @Override
            public void doPicksReport(String posId, int errorCode, long costTime, int netWorkStatInfo) {
                reports.add("picks " + posId + " " + errorCode + " " + netWorkStatInfo);
            }

            @Override
            public void doReportNetWorkingPicks(String posId, int responseCode, long costTime, String exception, int dataCode) {
                reports.add("net " + posId + " " + responseCode + " " + exception + " " + dataCode);
            }
        });
        try {
            // Location is a global SDK setting applied before the load, so it travels with the ad
            // request as the lat and lon parameters.
            AdSdk.setLocation("48.85", "2.35");
            NativeAd ad = new NativeAd("2001");
            ad.load();
            SdkTestServer.waitFor("the reports", () -> reports.size() == 2);
            AdServer.Hit request = server.hits("/ad").get(0);
            assertEquals("48.85", request.param("lat"));
            assertEquals("2.35", request.param("lon"));
            // The network report comes first (response 200, no exception, data code 0), then the
            // picks report (error 0, network stat 0).
            assertEquals("[net 2001 200 null 0, picks 2001 0 0]", reports.toString());
        } finally {
            // The proxy and location are static, so they are cleared here even when an assertion
            // fails, keeping them out of later tests.
            AdSdk.setReportProxy(null);
            AdSdk.setLocation(null, null);
            server.stop();
        }
    }

    /**
     * Returns an empty string on any failure, such as a file that does not exist yet, so the
     * polling predicate keeps waiting instead of throwing. The bytes are decoded with the
     * platform's default charset.
     */
    private static String readQuietly(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
