/*
 * Checks GameState against GameStateProvider registered under the debugger's authority. Turning on
 * succeeds only once the provider has a row for this game's package, and the listener passed to
 * the constructor hears the state changes. With no current engine activity, or with no provider
 * registered, the state stays off. UnityPlayer.currentActivity is cleared after each test.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.game.debugger.state.GameStateProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
    @After
    public void noCurrentActivity() {
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void setTurnOnIsReadBackAndHeardByTheListener() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The provider is registered under the authority that the insert URI below uses.
        Robolectric.buildContentProvider(GameStateProvider.class).create("com.game.debugger.state");
        List<Boolean> heard = new CopyOnWriteArrayList<>();
        GameState state = new GameState(heard::add);

        assertFalse(state.IsTurnOn());
        assertFalse(state.SetTurnOn(true)); // the debugger app has no row for this game yet
        ContentValues row = new ContentValues(); // the debugger app adds the game
        row.put("pkg", activity.getPackageName());
        // The row is keyed by the game's package name and starts with state 0.
        row.put("state", 0);
        activity.getContentResolver().insert(Uri.parse("content://com.game.debugger.state/state"), row);

        assertTrue(state.SetTurnOn(true));
        assertTrue(state.IsTurnOn());
        assertTrue(state.SetTurnOn(false));
        assertFalse(state.IsTurnOn());
        // The listener heard three values in this order, the last two matching the true and false
        // set above.
        assertEquals(List.of(false, true, false), heard);
    }

    @Test
    public void offWithoutTheDebuggerAppOrTheEngine() {
        GameState state = new GameState(on -> { });
        // SetTurnOn fails while UnityPlayer.currentActivity is null.
        assertFalse(state.SetTurnOn(true)); // no current activity
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Once the engine's activity exists, IsTurnOn still reads off, because no
        // GameStateProvider is registered in this test.
        assertFalse(state.IsTurnOn());
    }
}
