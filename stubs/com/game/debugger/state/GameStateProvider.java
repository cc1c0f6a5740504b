// Stand-in for the debugger app's provider content://com.game.debugger.state/state (that app is a
// host not rebuilt here): keeps {pkg, state} rows and notifies observers on change. Not in the main
// manifest; a run registers it with Robolectric.
package com.game.debugger.state;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameStateProvider extends ContentProvider {
    private final Map<String, Integer> rows = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers {@code pkg=?} with that package's row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String pkg = selectionArgs[0];
        Integer state = rows.get(pkg);
        if (state != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = "pkg".equals(projection[i]) ? pkg : state;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.put(values.getAsString("pkg"), values.getAsInteger("state"));
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    /** Sets the state of the row named by the values' pkg, if that row exists. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String pkg = values.getAsString("pkg");
        if (!rows.containsKey(pkg)) {
            return 0;
        }
        rows.put(pkg, values.getAsInteger("state"));
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
