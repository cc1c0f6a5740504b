package com.unity3d.ads.plugins.base;

/** The revenue of one paid impression, in micros of the currency unit. */
public class AdValue {
    private final long mValueMicros;

    public AdValue(long valueMicros) {
        mValueMicros = valueMicros;
    }

    public long getValueMicros() {
        return mValueMicros;
    }
}
