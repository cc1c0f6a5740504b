package com.unity3d.vibration;

public final class R {

    private R() {
    }
}
