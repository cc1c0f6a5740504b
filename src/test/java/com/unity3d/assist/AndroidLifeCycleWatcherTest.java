/*
 * Checks that AndroidLifeCycleWatcher tells each observer about the created and destroyed events
 * of only the activity class name it was registered for. Observers are registered both before the
 * engine's activity exists and while it is current. UnityPlayer.currentActivity is static and is
 * cleared at the start and at the end.
 */
package com.unity3d.assist;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidLifeCycleWatcherTest {
    /**
     * Each observer adds its own name and event to one shared list, so the list shows both the
     * order and which observer was called.
     */
    private static ActivityLifeObserver recorder(List<String> calls, String name) {
        return new ActivityLifeObserver() {
            @Override
            public void OnActivityCreated() {
                calls.add(name + " created");
            }

            @Override
            public void OnActivityDestroyed() {
                calls.add(name + " destroyed");
            }
        };
    }

    @Test
    public void createdAndDestroyedOfTheNamedActivity() {
        List<String> calls = new ArrayList<>();
        UnityPlayer.currentActivity = null; // before the engine's activity: the Application is used
        AndroidLifeCycleWatcher.startWatch(UnityPlayerActivity.class.getName(), recorder(calls, "launcher"));
        // No activity with this name is started, so the "other" observer never appears in calls.
        AndroidLifeCycleWatcher.startWatch("com.example.OtherActivity", recorder(calls, "other"));

        ActivityController<UnityPlayerActivity> first = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertEquals(List.of("launcher created"), calls);
        // while the engine's activity is current, its Application is used
        AndroidLifeCycleWatcher.startWatch(UnityPlayerActivity.class.getName(), recorder(calls, "again"));
        first.destroy();
        // The observer added after creation hears only destroyed. Both observers for the same
        // class fire, in the order they were registered.
        assertEquals(List.of("launcher created", "launcher destroyed", "again destroyed"), calls);
        UnityPlayer.currentActivity = null;
    }
}
