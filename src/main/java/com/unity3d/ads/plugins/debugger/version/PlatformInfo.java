/*
 * Holds one platform's source type and its SDK, plugin and adapter versions. The two factories
 * fill the fields for a plugin or for a MAX adapter, and the setters let a stored entry be changed
 * afterwards.
 */
package com.unity3d.ads.plugins.debugger.version;

/** The versions collected for one ad platform (VersionsCollectorCore keys it by its name). */
public class PlatformInfo {
    private PlatformType type;
    private String sdkVersion;
    private String pluginVersion;
    private String adapterVersion;

    private PlatformInfo(PlatformType type, String sdkVersion) {
        this.type = type;
        this.sdkVersion = sdkVersion;
    }

    /**
     * The name argument is not kept in the object; the type is SELF_HOST and adapterVersion is
     * left null.
     */
    public static PlatformInfo ofPlugin(String name, String sdkVersion, String pluginVersion) {
        PlatformInfo info = new PlatformInfo(PlatformType.SELF_HOST, sdkVersion);
        info.pluginVersion = pluginVersion;
        return info;
    }

    /**
     * Mirrors ofPlugin for MAX_ADAPTER: name is not kept and pluginVersion is left null.
     */
    public static PlatformInfo ofAdapter(String name, String sdkVersion, String adapterVersion) {
        PlatformInfo info = new PlatformInfo(PlatformType.MAX_ADAPTER, sdkVersion);
        info.adapterVersion = adapterVersion;
        return info;
    }

    public PlatformType getType() {
        return type;
    }

    /**
     * The setters do no checks, so any field may be set to null.
     */
    public void setType(PlatformType type) {
        this.type = type;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public String getAdapterVersion() {
        return adapterVersion;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }
}
