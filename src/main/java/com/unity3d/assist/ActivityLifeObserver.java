/*
 * Callbacks AndroidLifeCycleWatcher fires when a watched activity is created or destroyed.
 */
package com.unity3d.assist;

public interface ActivityLifeObserver {
    void OnActivityCreated();
    void OnActivityDestroyed();
}
