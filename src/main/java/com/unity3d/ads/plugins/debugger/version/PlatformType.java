package com.unity3d.ads.plugins.debugger.version;

/** Where a platform's versions came from: its own SDK plugin, a MAX adapter, or both. */
public enum PlatformType {
    SELF_HOST, MAX_ADAPTER, BOTH
}
