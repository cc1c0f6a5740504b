package com.unity3d.ads.plugins;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugin's global settings, set by the game: test mode, adaptive banners and the providers the
 * game registers (for example an IAdaptiveSizeProvider).
 */
public class PluginManager {
    private static volatile boolean sTestMode;
    private static volatile boolean sAdaptiveBanner;
    private static final Map<Class<?>, Object> sProviders = new ConcurrentHashMap<>();

    public static void setTestMode(boolean testMode) {
        sTestMode = testMode;
    }

    public static boolean isTestMode() {
        return sTestMode;
    }

    public static void setAdaptiveBanner(boolean adaptiveBanner) {
        sAdaptiveBanner = adaptiveBanner;
    }

    public static boolean adaptiveBanner() {
        return sAdaptiveBanner;
    }

    /** A null provider removes the one registered for that type. */
    public static <T> void registerProvider(Class<T> type, T provider) {
        if (provider == null) {
            sProviders.remove(type);
        } else {
            sProviders.put(type, provider);
        }
    }

    public static <T> T retrieveProvider(Class<T> type) {
        return type.cast(sProviders.get(type));
    }

    /** The engine's current activity. */
    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
