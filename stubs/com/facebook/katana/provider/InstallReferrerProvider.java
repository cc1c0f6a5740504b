// Stand-in for the Facebook app's install-referrer provider
// (content://com.facebook.katana.provider.InstallReferrerProvider/<appId>); that app is a host not
// rebuilt here. It answers a query for an app id from the rows a run gives it with addRow. Not in
// the main manifest; a run registers it with Robolectric.
package com.facebook.katana.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstallReferrerProvider extends ContentProvider {
    private final Map<String, Object[]> rows = new ConcurrentHashMap<>();

    /** The row answered for appId: install_referrer, is_ct, actual_timestamp. */
    public void addRow(String appId, String installReferrer, int isCt, long actualTimestamp) {
        rows.put(appId, new Object[]{installReferrer, isCt, actualTimestamp});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {"install_referrer", "is_ct", "actual_timestamp"};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = rows.get(uri.getLastPathSegment());
        if (row != null) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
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
