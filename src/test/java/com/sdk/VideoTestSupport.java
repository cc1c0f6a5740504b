package com.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.sdk.adserver.AdServer;
import com.sdk.api.R;
import com.sdk.imp.dislrucache.CacheUtil;
import com.sdk.imp.player.Mp4Viewer;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The video ads' test fixture: the stand-in ad server with a VAST ad on positions "101"
 * (landscape, through a wrapper), "102" (portrait) and "103" (no playable media), the video and
 * images it names, a fresh disk cache with room, and Robolectric's media player and retriever
 * told the video's length.
 */
public final class VideoTestSupport {
    public static final int VIDEO_MS = 8000;
    private static final String INLINE = "<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><AdTitle>Video title</AdTitle>"
            + "<Description>Video desc</Description><Impression>S/t/impression</Impression><Creatives><Creative><Linear>"
            + "<Duration>00:00:08</Duration><TrackingEvents>"
            + "<Tracking event=\"creativeView\">S/t/creativeView</Tracking><Tracking event=\"start\">S/t/start</Tracking>"
            + "<Tracking event=\"firstQuartile\">S/t/firstQuartile</Tracking><Tracking event=\"midpoint\">S/t/midpoint</Tracking>"
            + "<Tracking event=\"thirdQuartile\">S/t/thirdQuartile</Tracking><Tracking event=\"complete\">S/t/complete</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:02\">S/t/progress2</Tracking>"
            + "<Tracking event=\"mute\">S/t/mute</Tracking><Tracking event=\"unmute\">S/t/unmute</Tracking>"
            + "<Tracking event=\"skip\">S/t/skip</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>S/landing</ClickThrough><ClickTracking>S/t/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">MEDIA</MediaFile>"
            + "</MediaFiles><Icons><Icon><StaticResource>S/files/icon.png</StaticResource></Icon></Icons></Linear></Creative>"
            + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\"><StaticResource>S/files/cover.png</StaticResource>"
            + "<TrackingEvents><Tracking event=\"creativeView\">S/t/companionView</Tracking></TrackingEvents>"
            + "<CompanionClickTracking>S/t/companionClick</CompanionClickTracking></Companion>"
            + "</CompanionAds></Creative></Creatives><Extensions><Extension><Button name=\"orion\">Install</Button>"
            + "</Extension></Extensions></InLine></Ad></VAST>";
    private static final String WRAPPER = "<VAST version=\"3.0\"><Ad id=\"w1\"><Wrapper><VASTAdTagURI>S/files/inline.xml"
            + "</VASTAdTagURI><Impression>S/t/wrapperImpression</Impression></Wrapper></Ad></VAST>";

    private VideoTestSupport() {
    }

    /** The server with the three video ads (see above); each ad opens S/landing in the SDK's web page. */
    public static AdServer startServer() throws Exception {
        resetCache();
        AdServer server = SdkTestServer.start("{}");
        String s = server.url();
        File files = server.filesDir();
        write(new File(files, "video.mp4"), "not really a video");
        write(new File(files, "icon.png"), "icon");
        write(new File(files, "cover.png"), "cover");
        write(new File(files, "inline.xml"), vast(s, INLINE.replace("MEDIA", s + "/files/video.mp4")));
        String wrapper = b64(vast(s, WRAPPER));
        String bad = b64(vast(s, INLINE.replace("MEDIA", s + "/files/video.flv").replace("video/mp4", "video/x-flv")));
        write(new File(files.getParentFile(), "inventory.json"), "{\"ads\":["
                + ad("101", 640, 360, wrapper) + "," + ad("102", 360, 640, wrapper) + "," + ad("103", 640, 360, bad) + "]}");
        return server;
    }

    private static String ad(String pos, int width, int height, String html) {
        return "{\"pos\":\"" + pos + "\",\"title\":\"Ad title\",\"pkg\":\"com.example.game\",\"style\":3,\"ctype\":8,"
                + "\"curl\":\"{server}/landing\",\"width\":" + width + ",\"height\":" + height + ",\"ad\":\"" + html + "\"}";
    }

    private static String vast(String server, String xml) {
        return xml.replace("S/", server + "/");
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A new disk cache on this test's storage (its statics outlive a test), room on every disk, the video's length known. */
    private static void resetCache() throws Exception {
        clearCache();
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        DataSource.setFileDescriptorTransform((fd, offset) -> "video");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        ShadowMediaMetadataRetriever.addMetadata("video", MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(VIDEO_MS));
    }

    /**
     * Tells the activity's window it is visible, as the window manager does (Robolectric's
     * window session leaves it invisible), so that views see onWindowVisibilityChanged(VISIBLE).
     */
    public static void showWindow(Activity activity) {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        idle();
    }

    /** Drops the disk cache this test opened and the media fixture (for the tests that follow). */
    public static void clearCache() throws Exception {
        CacheUtil.mIsInitialized = false;
        for (String name : new String[] {"sDiskLruCache", "mCacheDirectory", "mVideoDownloadTmpDir"}) {
            Field f = CacheUtil.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        DataSource.reset();
    }

    /** Gives the card's player its surface, as a shown TextureView gets one. */
    public static void giveSurface(View card) {
        Mp4Viewer viewer = card.findViewById(R.id.brand_vc_mp4_viewer);
        viewer.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idle();
    }

    /** Lets ms of playing time pass, in steps of 100 ms. */
    public static void play(long ms) {
        for (long t = 0; t < ms; t += 100) {
            idle();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        idle();
    }

    /** Runs what the players' threads and the main looper have to do now. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().startsWith("Mp4Thread_") && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
