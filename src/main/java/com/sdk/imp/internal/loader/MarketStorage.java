/*
 * Caches ads in SQLite, one table per position. getInstance builds a single helper on the
 * application context. Each access goes through table, which rejects non-digit position ids, and
 * db, which creates the table on first use, so a position has no table until it is read or
 * written. The public methods are synchronized on the one instance, so reads and writes don't
 * interleave. insertAppCache replaces the whole set, while updateAdStatus changes only the shown
 * count and status of rows that match appId and pkg.
 */
package com.sdk.imp.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sdk.api.AdSdk;
import com.sdk.utils.Commons;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad cache in SQLite: one table per position id ("ad_<posid>", columns from AdUtil).
 */
public class MarketStorage {
    private static final String DB_NAME = "sdk_market.db";
    private static MarketStorage sInstance;
    private final SQLiteOpenHelper mHelper;

    private MarketStorage(Context context) {
        // AdUtil.VERSION is the schema version, and raising it runs onUpgrade on the next open.
        mHelper = new SQLiteOpenHelper(context, DB_NAME, null, AdUtil.VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The ads are a cache: a new schema starts empty.
                Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?",
                        new String[]{"ad\\_%"});
                // The names are collected and the cursor closed before any table is dropped, so
                // the query is no longer being read while the schema changes.
                List<String> tables = new ArrayList<>();
                while (c.moveToNext()) {
                    tables.add(c.getString(0));
                }
                c.close();
                for (String t : tables) {
                    db.execSQL("DROP TABLE IF EXISTS " + t);
                }
            }
        };
    }

    public static synchronized MarketStorage getInstance() {
        if (sInstance == null) {
            // AdSdk's context must already be set. The singleton holds the application context, so
            // it keeps no activity alive.
            sInstance = new MarketStorage(AdSdk.getContext().getApplicationContext());
        }
        return sInstance;
    }

    /** The table of a position; null for a posid that is not all digits (never a table name). */
    private static String table(String posid) {
        // Only a digit-only id is pasted into SQL as a table name, so the name can't carry other
        // SQL text; for any other id, callers get an empty result or 0.
        return Commons.isDigitsOnly(posid) ? "ad_" + posid : null;
    }

    private SQLiteDatabase db(String table) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        AdUtil.createTable(db, table);
        return db;
    }

    public synchronized List<Ad> queryAppCache(String posid, String selection, String[] selectionArgs,
                                               String orderBy, SDKError error) {
        List<Ad> ads = new ArrayList<>();
        String table = table(posid);
        if (table == null) return ads;
        Cursor c = null;
        try {
            // If the query fails, the ads read so far are returned and error 112 is set.
            c = db(table).query(table, null, selection, selectionArgs, null, null, orderBy);
            while (c.moveToNext()) {
                ads.add(AdUtil.fromCursor(c));
            }
        } catch (Exception e) {
            SDKError.setErrorCode(error, 112);
        } finally {
            if (c != null) c.close();
        }
        return ads;
    }

    /** Replaces the position's cached ads; returns how many were stored. */
    public synchronized int insertAppCache(String posid, List<Ad> ads) {
        String table = table(posid);
        if (table == null) return 0;
        int count = 0;
        SQLiteDatabase db = db(table);
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction, so if an insert throws,
            // endTransaction rolls back without setTransactionSuccessful and the old rows stay. A
            // row whose insert returns -1 is skipped and not counted.
            db.delete(table, null, null);
            for (Ad ad : ads) {
                if (db.insert(table, null, AdUtil.toContentValues(ad)) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Stores the ad's shown count and status on its cached row. */
    public synchronized void updateAdStatus(String posid, Ad ad) {
        String table = table(posid);
        if (table == null) return;
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(AdUtil.Colums.IS_SHOW, ad.getShow());
        values.put(AdUtil.Colums.AD_STATUS, ad.getStatus());
        // Rows are matched by appId and pkg, and a null pkg is sent as an empty string.
        db(table).update(table, values, AdUtil.Colums.APP_ID + "=? AND " + AdUtil.Colums.PKG + "=?",
                new String[]{String.valueOf(ad.getAppId()), ad.getPkg() == null ? "" : ad.getPkg()});
    }

    public synchronized int getAppCacheCount(String posid) {
        String table = table(posid);
        if (table == null) return 0;
        return (int) DatabaseUtils.queryNumEntries(db(table), table);
    }

    public synchronized void dropAppCacheTable(String posid) {
        String table = table(posid);
        if (table == null) return;
        // Drops the table directly without going through db(), so it isn't created just to be
        // removed; the next access creates it again, empty.
        mHelper.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + table);
    }
}
