/*
 * Checks that VersionsCollectorCore merges the versions reported by an adapter and by the plugin's
 * own SDK under one normalised key. Names that differ only in case, spaces, underscores or hyphens
 * land on the same entry, which becomes BOTH once both sources have reported. The core is a
 * singleton that is not reset here, so entries saved by other tests in the same JVM stay present.
 */
package com.unity3d.ads.plugins.debugger.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class VersionsCollectorCoreTest {

    /**
     * The four fields are compared as one list, so a failure shows every field at once.
     */
    private static void assertInfo(PlatformType type, String sdk, String plugin, String adapter, PlatformInfo info) {
        assertEquals(Arrays.asList(type, sdk, plugin, adapter),
                Arrays.asList(info.getType(), info.getSdkVersion(), info.getPluginVersion(), info.getAdapterVersion()));
    }

    @Test
    public void savedVersionsAreReadBack() {
        VersionsCollectorCore core = VersionsCollectorCore.getInstance();
        core.saveVersionFromAdapter("Google AdMob", "23.0.0", "23.0.0.1");
        // "Google AdMob" is stored under "googleadmob", which is lower-cased with the space
        // removed, and this lookup must use that key.
        assertInfo(PlatformType.MAX_ADAPTER, "23.0.0", null, "23.0.0.1", core.getVersion("googleadmob"));

        // the plugin's own SDK under another spelling of the same name: both sources now
        core.saveVersionFromSdk("GOOGLE_ADMOB", "23.1.0", "2.0");
        // The SDK save keeps the adapter version from the earlier adapter save and takes its own
        // sdk and plugin values, so the type becomes BOTH.
        assertInfo(PlatformType.BOTH, "23.1.0", "2.0", "23.0.0.1", core.getVersion("googleadmob"));

        core.saveVersionFromSdk("Unity Ads", "4.9.0", "1.1");
        core.saveVersionFromAdapter("unity-ads", "4.9.1", "4.9.1.0");
        // The SDK was saved first, so its 4.9.0 stays as the sdk version, while the adapter
        // contributes only 4.9.1.0. "unity-ads" and "Unity Ads" both map to "unityads".
        assertInfo(PlatformType.BOTH, "4.9.0", "1.1", "4.9.1.0", core.getAllVersions().get("unityads"));
        // getVersion does not normalise its argument, so a lookup by the spelled-out name finds
        // nothing.
        assertNull(core.getVersion("Unity Ads"));
    }
}
