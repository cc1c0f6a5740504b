package com.unity3d.ads.plugins.debugger.bridge;

/** The answer to a message sent to the game's side. */
public interface Callback<T> {
    void onResult(T result);
}
