/*
 * Drives NetworkMonitor through the ConnectivityManager shadow: a test changes the active network,
 * fires every registered system callback and then idles the monitor's own looper past its
 * debounce. Observers get the current description on registering and a new one only when it
 * differs after the debounce; unregistering the last observer removes the system callback.
 */
package com.dorrinex.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

    /** The system reports a change (twice, as it does), then the monitor's 1 s debounce runs out. */
    private void networkBecomes(NetworkInfo info) {
        systemReports(info);
        debounceRunsOut();
    }

    private void systemReports(NetworkInfo info) {
        shadowOf(cm).setActiveNetworkInfo(info);
        // Every system callback registered by the monitor is fired, as the system would on a
        // network change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), null);
        }
    }

    private void debounceRunsOut() {
        // The monitor works on a thread named network-thread; idling its looper by one second runs
        // the pending check.
        Looper monitor = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals("network-thread")).findFirst().get();
        shadowOf(monitor).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void observersToldAtOnceThenOnEachChangeUntilUnregistered() {
        List<String> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
        INetworkObserver a = first::add, b = second::add;
        // The current description, which both observers must receive first.
        String now = NetworkMonitor.GetNetworkDescription();
        NetworkMonitor.Register(a);
        NetworkMonitor.Register(b);
        // Registering delivers the current description at once, before any change.
        assertEquals(List.of(now), first);
        assertEquals(List.of(now), second);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        networkBecomes(wifi);
        assertEquals(List.of(now, "WIFI"), first);
        assertEquals(List.of(now, "WIFI"), second);

        NetworkMonitor.Unregister(b);
        networkBecomes(null);
        networkBecomes(null); // no change: nobody told
        // The second null brings no new description, so first gets NONE only once and the
        // unregistered b gets nothing.
        assertEquals(List.of(now, "WIFI", "NONE"), first);
        assertEquals(List.of(now, "WIFI"), second);

        // an observer that registers before the pending check does not keep the change from the others
        systemReports(wifi);
        NetworkMonitor.Register(b);
        debounceRunsOut();
        assertEquals(List.of(now, "WIFI", "NONE", "WIFI"), first);
        NetworkMonitor.Unregister(b);

        NetworkMonitor.Unregister(a); // the last one: the system callback goes
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
