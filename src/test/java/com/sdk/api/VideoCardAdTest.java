/*
 * Drives VideoCardAd through VAST loading, preloading, playback, skip and failure against the
 * video test server. setUp starts the server, and tearDown stops it and clears the disk cache, so
 * each test fetches its material fresh. Listener callbacks append to the shared events list in
 * call order, and load() fills the view, showType and error fields from its load callback.
 * Playback moves only through VideoTestSupport.play, which lets tests assert countdown text and
 * tracking hits at fixed points. Two further tests check VAST duration parsing directly and that a
 * released Mp4Player ends its thread.
 */
package com.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sdk.SdkTestServer;
import com.sdk.VideoTestSupport;
import com.sdk.adserver.AdServer;
import com.sdk.imp.VCViewL;
import com.sdk.imp.VastModel;
import com.sdk.imp.VastXmlParse;
import com.sdk.imp.dislrucache.CacheUtil;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.player.Mp4Player;
import com.sdk.imp.webview.MarketAppWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VideoCardAdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests compare the whole list as a string, so both the order and the count of callbacks
     * matter.
     */
    private final List<String> events = new ArrayList<>();
    private AdServer server;
    private View view;
    /**
     * Set to -1 so an untouched value can't be mistaken for the 0 the landscape card reports.
     */
    private int showType = -1;
    /**
     * Stays 0 until onFailed runs. The failure test sets it back to 0 before each further load,
     * because load() stops waiting as soon as this is non-zero.
     */
    private int error;

    private final VideoCardAd.BrandVideoCardAdListener listener = new VideoCardAd.BrandVideoCardAdListener() {
        public void onImpression() { events.add("impression"); }
        public void onSkip() { events.add("skip"); }
        public void onLearnMore(String url) { events.add("learnMore " + url); }
        public void onReplay() { events.add("replay"); }
        public void onFinished() { events.add("finished"); }
        // Percentages are recorded as float strings, e.g. "0.25".
        public void onKeyPercentProgress(float percent) { events.add("" + percent); }
    };

    @Before
    public void setUp() throws Exception {
        server = VideoTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        VideoTestSupport.clearCache();
    }

    private VideoCardAd load(String pos) {
        VideoCardAd ad = new VideoCardAd(app, pos, listener);
        ad.load(new VideoCardAd.VideoCardAdLoadListener() {
            public void onLoadSuccess(View adView, int appShowType, int pcache) {
                view = adView;
                showType = appShowType;
            }

            public void onFailed(int errorCode) {
                error = errorCode;
            }
        });
        // Waits for either outcome, so callers must check view or error themselves.
        SdkTestServer.waitFor("load " + pos, () -> view != null || error != 0);
        return ad;
    }

    /** The card shown in an activity, playing. */
    private void show(VideoCardAd ad) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity shows the ad's splash view as its content.
        activity.setContentView(ad.getSplashView());
        VideoTestSupport.showWindow(activity);
        // Hands a surface to the card view stored by load(), so show() must come after a load.
        VideoTestSupport.giveSurface(view);
    }

    private int hits(String path) {
        return server.hits(path).size();
    }

    private void waitHits(String path, int n) {
        // Waits for at least n hits, not exactly n. Tests that need an exact count assert it
        // afterwards.
        SdkTestServer.waitFor(n + " hits on " + path, () -> hits(path) >= n);
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void loadFollowsTheWrapperFetchesTheMaterialAndBuildsTheLandscapeCard() {
        VideoCardAd ad = load("101");

        // A landscape VCViewL card is built, with show type 0.
        assertTrue(view instanceof VCViewL);
        assertEquals(0, showType);
        assertEquals("Video title", ad.getVastModel().getAdTitle());
        assertEquals(server.url() + "/files/video.mp4", ad.getVastModel().getVideolUrl(app));
        assertTrue(CacheUtil.isContainsKey(server.url() + "/files/video.mp4"));
        assertTrue(CacheUtil.isContainsKey(server.url() + "/files/icon.png"));
        // The wrapper's inline.xml and every media file are each fetched exactly once during load.
        for (String file : new String[] {"inline.xml", "video.mp4", "icon.png", "cover.png"}) {
            assertEquals(file, 1, hits("/files/" + file));
        }
        // Before playing: the countdown shows the whole length, replay and learn more wait for the end.
        assertEquals("Install", text(ad.getLearnMoreView()));
        // Before playing, the countdown shows the full length of 8 s.
        assertEquals("8s", text(ad.getCountDownView()));
        assertEquals(View.GONE, ad.getReplayView().getVisibility());
        assertEquals(View.GONE, ad.getLearnMoreView().getVisibility());
        assertEquals(View.VISIBLE, ad.getSkipView().getVisibility());
        assertTrue(!ad.isLoading() && ad.canShow());
    }

    @Test
    public void playsToTheEndSendingEachVastEventOnceThenLearnMoreOpensTheClickThrough() {
        VideoCardAd ad = load("101");
        show(ad);
        VideoTestSupport.play(3000);
        // After 3000 ms of play the countdown reads 8 s - 3 s = 5 s.
        assertEquals("5s", text(ad.getCountDownView()));
        // The music volume is raised to 5 first. The two mute clicks then give one "mute" and one
        // "unmute" tracking hit, both expected exactly once below.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ad.getMuteView().performClick();
        ad.getMuteView().performClick();
        // Playing one more full video length from the 3 s mark is sure to reach the end.
        VideoTestSupport.play(VideoTestSupport.VIDEO_MS);

        assertEquals("[impression, 0.25, 0.5, 0.75, finished]", events.toString());
        String[] once = {"impression", "wrapperImpression", "creativeView", "start", "firstQuartile", "midpoint",
                "thirdQuartile", "complete", "progress2", "unmute", "mute"};
        // Every hit is awaited before any count is checked, so a late duplicate of an early event
        // has time to arrive and fail the exact-count loop.
        for (String event : once) {
            waitHits("/t/" + event, 1);
        }
        for (String event : once) {
            assertEquals(event, 1, hits("/t/" + event));
        }
        // The progress bar ends at VIDEO_MS, so its progress is counted in milliseconds.
        assertEquals(VideoTestSupport.VIDEO_MS, ((ProgressBar) ad.getProgressBarView()).getProgress());
        assertEquals(View.VISIBLE, ad.getReplayView().getVisibility());
        assertEquals(View.VISIBLE, ad.getLearnMoreView().getVisibility());
        assertEquals(View.GONE, ad.getSkipView().getVisibility());
        assertEquals(View.GONE, ad.getCountDownView().getVisibility());

        // Learn more passes the landing URL to the listener, opens MarketAppWebActivity with it in
        // the "app_web_url" extra, and sends one click tracking hit.
        ad.getLearnMoreView().performClick();
        assertEquals("learnMore " + server.url() + "/landing", events.get(events.size() - 1));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(MarketAppWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url() + "/landing", page.getStringExtra("app_web_url"));
        waitHits("/t/click", 1);

        // The replay button is looked up by resource id inside the card. Clicking it reports
        // "replay" and hides the replay view again.
        view.findViewById(R.id.brand_vc_replay_button).performClick();
        assertEquals("replay", events.get(events.size() - 1));
        assertEquals(View.GONE, ad.getReplayView().getVisibility());
    }

    @Test
    public void skipStopsThePlayerAndHiddenControlsStayHidden() {
        VideoCardAd ad = new VideoCardAd(app, "101", listener);
        // These three controls are turned off before load, and the end of the test asserts that
        // each one stays GONE.
        ad.setShowMuteButton(false);
        ad.setShowProgressBar(false);
        ad.setShowSponsoredView(false);
        ad.load(new VideoCardAd.VideoCardAdLoadListener() {
            public void onLoadSuccess(View adView, int appShowType, int pcache) { view = adView; }
            public void onFailed(int errorCode) { }
        });
        SdkTestServer.waitFor("load", () -> view != null);
        show(ad);
        // Skipping at 1.5 s, below a quarter of the 8 s length, means no 0.25 is expected. The
        // full-length play that follows must add no "finished" and no complete hit.
        VideoTestSupport.play(1500);
        ad.getSkipView().performClick();
        VideoTestSupport.play(VideoTestSupport.VIDEO_MS);

        assertEquals("[impression, skip]", events.toString());
        waitHits("/t/skip", 1);
        assertEquals(0, hits("/t/complete"));
        for (View v : new View[] {ad.getMuteView(), ad.getProgressBarView(), ad.getSponsoredView()}) {
            assertEquals(View.GONE, v.getVisibility());
        }
    }

    @Test
    public void preloadFetchesOnlyTheMaterialALaterLoadUsesIt() {
        VideoCardAd ad = new VideoCardAd(app, "101", listener);
        int[] loaded = {-1};
        // Preload reports successNum 1 and caches the video but builds no splash view.
        ad.preload(new VideoCardAd.VideoCardAdPreloadListener() {
            public void onLoadSuccess(int successNum) { loaded[0] = successNum; }
            public void onFailed(int errorCode) { }
        });
        SdkTestServer.waitFor("preload", () -> loaded[0] >= 0);

        assertEquals(1, loaded[0]);
        assertNull(ad.getSplashView());
        assertTrue(CacheUtil.isContainsKey(server.url() + "/files/video.mp4"));

        // A load afterwards takes the parsed VAST and the video from the cache.
        load("101");
        assertTrue(view instanceof VCViewL);
        // Each file still has a single hit, so the later load fetched nothing new.
        assertEquals(1, hits("/files/inline.xml"));
        assertEquals(1, hits("/files/video.mp4"));
    }

    @Test
    public void failsWithTheCodeOfNoAdsWrongMediaAndNoNetwork() {
        // Position 104 fails with 102. Position 103 fails with NO_MEDIA_URL_ERROR, and its .flv
        // file is never requested.
        load("104");
        assertEquals(102, error);

        error = 0;
        load("103");
        assertEquals(InternalAdError.NO_MEDIA_URL_ERROR.getErrorCode(), error);
        assertEquals(0, hits("/files/video.flv"));

        error = 0;
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With no active network, load and preload each fail with 115 through their own listeners.
        shadowOf(cm).setActiveNetworkInfo(null);
        load("101");
        assertEquals(115, error);
        int[] preloadError = {0};
        new VideoCardAd(app, "101", listener).preload(new VideoCardAd.VideoCardAdPreloadListener() {
            public void onLoadSuccess(int successNum) { }
            public void onFailed(int errorCode) { preloadError[0] = errorCode; }
        });
        SdkTestServer.waitFor("preload", () -> preloadError[0] != 0);
        assertEquals(115, preloadError[0]);
    }

    @Test
    public void vastDurationWithMillisecondsIsReadAndOverAMinuteRefused() {
        String[] result = new String[2];
        // "00:00:08.500" should parse to 8500 ms. "00:01:30.000" is 90 s, over a minute, so it
        // should fail with MEDIA_DURATION_ERROR.
        String[] durations = {"00:00:08.500", "00:01:30.000"};
        for (int i = 0; i < 2; i++) {
            // n is a final copy of i so the anonymous listener can use it as the index into
            // result.
            int n = i;
            VastXmlParse parse = new VastXmlParse();
            parse.setAd(Ad.createAd("com.example.game"));
            parse.parseXml("<VAST><Ad><InLine><Creatives><Creative><Linear><Duration>" + durations[i] + "</Duration><MediaFiles>"
                    + "<MediaFile type=\"video/mp4\">" + server.url() + "/files/video.mp4</MediaFile></MediaFiles></Linear>"
                    + "</Creative></Creatives></InLine></Ad></VAST>", new VastXmlParse.IParseVastListener() {
                public void parseSuccess(VastModel model) { result[n] = "" + model.getDuration(); }
                public void parseFail(VastModel model, InternalAdError e, int code) { result[n] = "fail " + e.getErrorCode(); }
            });
        }
        // The parse callbacks can run later, so the test waits until both slots are filled.
        SdkTestServer.waitFor("the parses", () -> result[0] != null && result[1] != null);
        assertEquals("8500", result[0]);
        assertEquals("fail " + InternalAdError.MEDIA_DURATION_ERROR.getErrorCode(), result[1]);
    }

    @Test
    public void aReleasedPlayerEndsItsThread() throws Exception {
        // A thread snapshot taken before construction picks out the player's new "Mp4Thread_"
        // thread from any older ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Mp4Player player = new Mp4Player(app);
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Mp4Thread_") && !before.contains(t)).findFirst().get();
        player.setTargetState(Mp4Player.STATE_RELEASED);
        // Waits up to 5 s for the thread to end after the released state is set.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
