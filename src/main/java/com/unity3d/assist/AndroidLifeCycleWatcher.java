/*
 * Watches activity creation and destruction across the whole application and forwards them to an
 * ActivityLifeObserver. It does so only for activities whose fully qualified class name equals the
 * given name. The public entry takes the Application from Unity's current activity when there is
 * one, else from ApplicationProvider.provide(), and registers a fresh callback. Each call adds
 * another registration, so repeated calls with the same name deliver each event more than once.
 */
package com.unity3d.assist;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class AndroidLifeCycleWatcher {
    public static void startWatch(String fullName, ActivityLifeObserver activityLifeObserver) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            startWatch(activity.getApplication(), fullName, activityLifeObserver);
        } else {
            startWatch(ApplicationProvider.provide(), fullName, activityLifeObserver);
        }
    }

    private static void startWatch(Application application, final String name, final ActivityLifeObserver activityLifeObserver) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Compares the runtime class name, so a subclass of the named activity does not
                // match; a null observer makes the event a no-op.
                if (TextUtils.equals(activity.getClass().getName(), name)) {
                    if (activityLifeObserver != null) {
                        activityLifeObserver.OnActivityCreated();
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (TextUtils.equals(activity.getClass().getName(), name)) {
                    if (activityLifeObserver != null) {
                        activityLifeObserver.OnActivityDestroyed();
                    }
                }
            }
        });
    }
}
