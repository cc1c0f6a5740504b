// Stand-in for the Unity engine's player (the engine is a host, not rebuilt here): only the
// static current activity that the plugins read, which the engine's activity sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
