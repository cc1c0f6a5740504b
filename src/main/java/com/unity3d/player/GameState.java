/*
 * Reads and writes an on/off flag for this app's package in a content provider at a fixed URI, and
 * reports changes to a listener. The constructor registers a content observer, and each
 * notification re-queries the flag and passes it to the listener. IsTurnOn and SetTurnOn use
 * Unity's current activity to reach the application context and package name. Without a current
 * activity, the constructor registers nothing and both methods return false.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class GameState {
    private static final Uri URI = Uri.parse("content://com.game.debugger.state/state");

    public GameState(final ILogWatcherStateListener listener) {
        Activity activity = UnityPlayer.currentActivity;
        if(activity == null) {
            return;
        }

        if(listener == null) {
            return;
        }

        final Context context = activity.getApplicationContext();
        final String pkgName = context.getPackageName();
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // notifyForDescendants is true, so changes to any URI below this one also trigger a
            // re-query; exceptions from registration are swallowed and leave no observer.
            contentResolver.registerContentObserver(URI, true, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    listener.OnStateChanged(IsGameTurnOn(context, pkgName));
                }
            });
        }catch (Exception ex) {

        }
    }

    public boolean IsTurnOn() {
        Activity activity = UnityPlayer.currentActivity;
        if(activity == null) {
            return false;
        }

        Context context = activity.getApplicationContext();
        return IsGameTurnOn(context, context.getPackageName());
    }

    public boolean SetTurnOn(boolean isTurnOn) {
        Activity activity = UnityPlayer.currentActivity;
        if(activity == null) {
            return false;
        }

        Context context = activity.getApplicationContext();
        return SetGameState(context, context.getPackageName(), isTurnOn ? 1 : 0);
    }

    private static boolean IsGameTurnOn(Context context, String pkgName) {
        if(context == null) {
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if(contentResolver == null) {
            return false;
        }

        // Selects the state column for rows whose pkg equals this package; only the first row
        // counts, and the flag is on only when it holds exactly 1.
        Cursor cursor = contentResolver.query(URI, new String[]{"state"}, "pkg=?", new String[]{pkgName},null);
        if(cursor == null) {
            return false;
        }

        if(cursor.moveToFirst()) {
            int nState = cursor.getInt(0);
            cursor.close();

            return nState == 1;
        }
        cursor.close();
        return false;
    }

    private static boolean SetGameState(Context context, String pkgName, int nState) {
        if(context == null) {
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if(contentResolver == null) {
            return false;
        }

        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }

        // The package travels in the values rather than in a selection, and success means the
        // provider reported at least one updated row.
        ContentValues cv = new ContentValues();
        cv.put("pkg", pkgName);
        cv.put("state", nState);
        return contentResolver.update(URI, cv, null, null) > 0;
    }
}
