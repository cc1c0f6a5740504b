package com.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.sdk.adserver.AdServer;
import com.sdk.api.AdSdk;
import com.sdk.api.NativeAd;
import com.sdk.imp.internal.GlobalCache;
import com.sdk.imp.internal.loader.MarketHttpClient;
import com.sdk.imp.internal.loader.MarketStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helper shared by the com.sdk tests: starts the stand-in ad server on an inventory the
 * test writes, points the SDK at it (AdSdk's context, the server meta-data) with its caches
 * emptied, and waits for asynchronous results while running the main looper.
 */
public final class SdkTestServer {
    private SdkTestServer() {
    }

    /** Starts the server on the inventory JSON (see AdServer); files it serves go in server.filesDir(). */
    public static AdServer start(String inventoryJson) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("adserver").toFile();
        File inventory = new File(dir, "inventory.json");
        Files.write(inventory.toPath(), inventoryJson.getBytes(StandardCharsets.UTF_8));
        File files = new File(dir, "files");
        files.mkdirs();
        AdServer server = AdServer.start(inventory, files);
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(MarketHttpClient.META_AD_SERVER_URL, server.adUrl());
        resetSdk();
        return server;
    }

    /** A fresh SDK state for this test's application: its context, an empty ad cache. */
    public static void resetSdk() {
        setStatic(MarketStorage.class, "sInstance", null);
        setStatic(GlobalCache.class, "mInstance", null);
        AdSdk.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts an activity showing the view, its window visible as the system makes it on screen
     * (Robolectric leaves it app-invisible, so views report window visibility GONE).
     */
    public static Activity show(View content) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        activity.setContentView(content);
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Loads the native ad and waits for its answer: the ad's title, or the error code. */
    public static String load(NativeAd ad) {
        String[] result = new String[1];
        ad.setListener(new NativeAd.NativeListener() {
            @Override
            public void onAdLoaded(NativeAd loaded) {
                result[0] = loaded.getTitle();
            }

            @Override
            public void onFailed(int errorCode) {
                result[0] = String.valueOf(errorCode);
            }
        });
        ad.load();
        waitFor("the load", () -> result[0] != null);
        return result[0];
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for the given time (to see that nothing happens meanwhile). */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time", () -> System.currentTimeMillis() >= end);
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
