package com.unity3d.ads.plugins.ad;

import java.util.LinkedHashMap;
import java.util.Map;

/** String key/value details of an ad (network, unit, ...) handed to the game with its events. */
public class ExtraParams {
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    /** Copies every entry of other, replacing entries of the same key. */
    public void merge(ExtraParams other) {
        if (other != null) {
            mParams.putAll(other.mParams);
        }
    }

    public String get(String key) {
        return mParams.get(key);
    }
}
