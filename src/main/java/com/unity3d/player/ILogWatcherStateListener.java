/*
 * Receives the on/off state that GameState re-reads after each provider change notification.
 */
package com.unity3d.player;

public interface ILogWatcherStateListener {
    public void OnStateChanged(boolean isTurnOn);
}
