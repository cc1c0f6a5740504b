/*
 * Registry that merges version reports from two sources, SDK plugins and MAX adapters, into one
 * PlatformInfo per normalized platform name. The first report creates the entry with its source's
 * type. A later report from the other source upgrades that type to BOTH and fills in its own
 * versions. Readers get either a single entry or a copy of the map.
 */
package com.unity3d.ads.plugins.debugger.version;

import java.util.HashMap;

public class VersionsCollectorCore {


    private final HashMap<String, PlatformInfo> mVersions = new HashMap<>();


    private VersionsCollectorCore() {
    }

    public static VersionsCollectorCore getInstance() {
        return SInstanceHolder.sInstance;
    }


    // 收集SDK版本信息
    public void saveVersionFromSdk(String displayName, String sdkVersion, String pluginVersion) {
        // Normalizing the name lets reports from both sources land on the same key even when their
        // display names differ.
        String name = VersionsUtil.transformPlatformName(displayName);
        if (mVersions.containsKey(name)) {
            PlatformInfo info = mVersions.get(name);
            if (info == null) {
                return;
            }
            if (info.getType() == PlatformType.MAX_ADAPTER) {
                info.setType(PlatformType.BOTH);
            }
            // Overwrites any SDK version an adapter reported earlier.
            info.setSdkVersion(sdkVersion);
            info.setPluginVersion(pluginVersion);
        } else {
            mVersions.put(name, PlatformInfo.ofPlugin(name, sdkVersion, pluginVersion));
        }
    }

    // 收集MaxAdapter版本信息
    public void saveVersionFromAdapter(String displayName, String sdkVersion, String adapterVersion) {
        String name = VersionsUtil.transformPlatformName(displayName);
        if (mVersions.containsKey(name)) {
            // 唯有只收到 self_host的时候，才需要更新 type 为 BOTH
            PlatformInfo info = mVersions.get(name);
            if (info == null) {
                return;
            }
            if (info.getType() == PlatformType.SELF_HOST) {
                info.setType(PlatformType.BOTH);
            }
            // For an existing entry the adapter path updates only the adapter version; its
            // sdkVersion argument is ignored and the earlier value is kept.
            info.setAdapterVersion(adapterVersion);
        } else {
            mVersions.put(name, PlatformInfo.ofAdapter(name, sdkVersion, adapterVersion));
        }
    }


    public HashMap<String, PlatformInfo> getAllVersions() {
        // The map is copied but the PlatformInfo objects are shared, so changes to an entry are
        // seen through both maps.
        return new HashMap<>(mVersions);
    }


    public PlatformInfo getVersion(String name) {
        return mVersions.get(name);
    }


    /**
     * Holder idiom: the instance is created on the first getInstance call, under the JVM's
     * class-initialization guarantees.
     */
    private static final class SInstanceHolder{
        static final VersionsCollectorCore sInstance = new VersionsCollectorCore();
    }
}
