package com.unity3d.ads.plugins.debugger.version;

import java.util.Locale;

public class VersionsUtil {
    /**
     * One key for the names an SDK and its MAX adapter give the same platform: lower case, letters
     * and digits only ("Google AdMob", "google_admob" → "googleadmob").
     */
    public static String transformPlatformName(String displayName) {
        if (displayName == null) {
            return "";
        }
        return displayName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
