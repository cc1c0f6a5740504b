package com.unity3d.ads.plugins.ext;

import com.unity3d.ads.plugins.banner.AdSize;

/** Registered by the game through PluginManager.registerProvider to give the adaptive banner size. */
public interface IAdaptiveSizeProvider {
    AdSize Provide();
}
