/*
 * Converts ad records between server JSON, Ad objects, ContentValues for SQLite writes and Cursor
 * rows, and creates the per-position SQLite table they are stored in. The names in Colums serve
 * both as JSON keys and as column names, so parsing and the stored schema depend on the same
 * strings. Data can go from JSON through fromJSONObject to an Ad, then through toContentValues
 * into a table made by createTable, and back through fromCursor or fromContentValues.
 * fromJSONObject, toContentValues and fromCursor each also push a browser agent derived from the
 * ad's mtType into BrowserAgentManager, which is process-wide state, so the last ad converted
 * decides it.
 */
package com.sdk.imp.internal.loader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.sdk.imp.base.BrowserAgentManager;

import java.math.BigDecimal;

import org.json.JSONObject;

public class AdUtil {

    /**
     * Public and not final, so any caller can change it; nothing in this class reads it.
     */
    public static int VERSION = 3;

    /**
     * Each constant is both the JSON key read by fromJSONObject and the SQLite column name, and
     * _ID comes from BaseColumns. Renaming one changes the server field parsed and the stored
     * column together, and tables already made by createTable keep their old column names.
     */
    public static interface Colums extends BaseColumns {

        public static final String TITLE = "title";
        public static final String PIC_URL = "logo";
        public static final String PKG = "pkg";
        public static final String PKG_URL = "curl";
        public static final String DESC = "desc";
        public static final String DOWNLOAD_NUM = "download_num";
        public static final String RATING = "rating";
        public static final String APP_SHOW_TYPE = "style";
        public static final String MT_TYPE = "ctype";
        public static final String BACKGROUND = "bagp";
        public static final String BUTTON_TXT = "button_txt";
        public static final String HTML = "ad";//返回的是htmlConten
        public static final String EXTENSION = "tact";
        /**
         * Read from JSON only: createTable has no dlink column and toContentValues never writes
         * it, so after a database round trip only the deep link and landing URL derived from it
         * remain.
         */
        public static final String DLINK = "dlink";
        public static final String DEEPLINK = "durl"; //DeepLink
        public static final String CLICK_TRACKING_URL = "clk_tack";
        public static final String THIRD_IMP_URL = "imp_tack";
        public static final String CREATE_TIMESTAMP = "create_time";
        public static final String POSID = "pos";
        public static final String IS_SHOW = "is_show";
        public static final String APP_ID = "adid";
        public static final String BRAND_TYPE = "bdt";
        public static final String AD_STATUS = "ad_status";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        /**
         * For EDAY, SDAY and IMP (and PCACHE), fromJSONObject takes the values from the extension
         * string rather than from top-level JSON keys, using literals equal to these constants.
         */
        public static final String EDAY = "eday";
        public static final String SDAY = "sday";
        public static final String LAND_URL = "wurl";//落地页
        public static final String FW = "fw";
        public static final String IMP = "imp";
        public static final String PCACHE = "pcache";
        public static final String PRICE = "price";//出价
    }

    /**
     * A null obj yields an Ad holding only Ad's own defaults. Missing keys fall back to an empty
     * string, 0, 0.0 or the current time, so the result never depends on every key being present.
     */
    public static Ad fromJSONObject(String posid, JSONObject obj) {
        Ad ad = new Ad();
        if (obj != null) {
            ad.setTitle(obj.optString(Colums.TITLE, ""));
            ad.setDesc(obj.optString(Colums.DESC, ""));
            ad.setPicUrl(obj.optString(Colums.PIC_URL, ""));
            ad.setPkg(obj.optString(Colums.PKG, ""));
            ad.setPkgUrl(obj.optString(Colums.PKG_URL, ""));
            ad.setDownloadNum(obj.optString(Colums.DOWNLOAD_NUM, ""));
            ad.setRating(obj.optDouble(Colums.RATING, 0.0d));
            ad.setMtType(obj.optInt(Colums.MT_TYPE, 0));
            ad.setAppShowType(obj.optInt(Colums.APP_SHOW_TYPE, 0));
            ad.setBackground(obj.optString(Colums.BACKGROUND, ""));
            ad.setButtonTxt(obj.optString(Colums.BUTTON_TXT, ""));
            ad.setHtml(obj.optString(Colums.HTML, ""));
            ad.setExtension(obj.optString(Colums.EXTENSION, ""));
            ad.setClickTrackingUrl(obj.optString(Colums.CLICK_TRACKING_URL, ""));
            ad.setThirdImpUrl(obj.optString(Colums.THIRD_IMP_URL, ""));
            ad.setCreateTime(obj.optLong(Colums.CREATE_TIMESTAMP, System.currentTimeMillis()));
            // A non-empty posid argument wins over the pos key; with an empty argument and no pos
            // key, optString gives an empty string.
            if (!TextUtils.isEmpty(posid)) {
                ad.setPosid(posid);
            } else {
                ad.setPosid(obj.optString(Colums.POSID));
            }
            ad.setShow(obj.optInt(Colums.IS_SHOW, 0));
            ad.setAppId(obj.optInt(Colums.APP_ID, 0));
            ad.setBrandType(obj.optInt(Colums.BRAND_TYPE, 0));
            ad.setStatus(obj.optInt(Colums.AD_STATUS, 0));
            // optInt without a default gives 0 when width or height is missing or not numeric.
            ad.setWidth(obj.optInt(Colums.WIDTH));
            ad.setHeight(obj.optInt(Colums.HEIGHT));
            ad.setDlink(obj.optString(Colums.DLINK, ""));
            // Has to come after setDlink, because both the deep link and the landing URL are
            // pulled out of the dlink string by Ad.getColumsFromExt.
            ad.setDeepLink(ad.getColumsFromExt("durl", ad.getDlink())); //深度连接解析出来
            ad.setLand_url(ad.getColumsFromExt("wurl", ad.getDlink()));
            // These four values are read from the extension string, so they must follow
            // setExtension. eday, sday and imp default to -1 when absent, while pcache defaults to
            // 60.
            ad.setEday(ad.getIntValueColumsFromExt("eday", ad.getExtension(), -1));
            ad.setSday(ad.getIntValueColumsFromExt("sday", ad.getExtension(), -1));
            ad.setImp(ad.getIntValueColumsFromExt("imp", ad.getExtension(), -1));
            ad.setPcache(ad.getIntValueColumsFromExt("pcache", ad.getExtension(), 60));
            // fw and price are read with literals that match Colums.FW and Colums.PRICE.
            ad.setFw(obj.optInt("fw", 0));
            // BigDecimal.valueOf goes through Double.toString before narrowing, so a price of 1.5
            // becomes 1.5f, and a missing price gives 0.0f.
            ad.setPrice(BigDecimal.valueOf(obj.optDouble("price", 0.0d)).floatValue());
            // Side effect: sets the process-wide browser agent from this ad's mtType.
            BrowserAgentManager.setBrowserAgentFromAdServer(BrowserAgentManager.BrowserAgent.fromHeader(ad.getMtType()));
        }
        return ad;
    }

    /**
     * Only the first six text fields go through notnull; the other strings are put as they are and
     * may be stored as SQL NULL.
     */
    public static ContentValues toContentValues(Ad ad) {
        ContentValues value = new ContentValues();
        // Any exception from a getter or put is swallowed below, so the caller can get a partly
        // filled map with no sign of failure.
        try {
            value.put(Colums.TITLE, notnull(ad.getTitle()));
            value.put(Colums.PIC_URL, notnull(ad.getPicUrl()));
            value.put(Colums.PKG, notnull(ad.getPkg()));
            value.put(Colums.PKG_URL, notnull(ad.getPkgUrl()));
            value.put(Colums.DESC, notnull(ad.getDesc()));
            value.put(Colums.DOWNLOAD_NUM, notnull(ad.getDownloadNum()));
            value.put(Colums.RATING, ad.getRating());
            value.put(Colums.MT_TYPE, ad.getMtType());
            value.put(Colums.APP_SHOW_TYPE, ad.getAppShowType());
            value.put(Colums.BACKGROUND, ad.getBackground());
            value.put(Colums.BUTTON_TXT, ad.getButtonTxt());
            value.put(Colums.HTML, ad.getHtml());
            value.put(Colums.EXTENSION, ad.getExtension());
            value.put(Colums.DEEPLINK, ad.getDeepLink());//deeplink
            value.put(Colums.CLICK_TRACKING_URL, ad.getClickTrackingUrl());
            value.put(Colums.THIRD_IMP_URL, ad.getThirdImpUrl());
            value.put(Colums.CREATE_TIMESTAMP, ad.getCreateTime());
            value.put(Colums.POSID, ad.getPosid());
            // The boolean is stored as 1 or 0 so that fromContentValues and fromCursor can read it
            // back as an int for setShow.
            value.put(Colums.IS_SHOW, ad.isShowed() ? 1 : 0);
            value.put(Colums.APP_ID, ad.getAppId());
            value.put(Colums.BRAND_TYPE, ad.getBrandType());
            value.put(Colums.AD_STATUS, ad.getStatus());
            value.put(Colums.WIDTH, ad.getWidth());
            value.put(Colums.HEIGHT, ad.getHeight());
            value.put(Colums.LAND_URL, ad.getLand_url());
            // Stored as Long; fromContentValues reads these back with getAsInteger, which converts
            // the number to an int.
            value.put(Colums.EDAY, Long.valueOf(ad.getEday()));
            value.put(Colums.SDAY, Long.valueOf(ad.getSday()));
            value.put(Colums.IMP, ad.getImp());
            value.put(Colums.PCACHE, ad.getPcache());
            value.put(Colums.FW, ad.getFw());
            value.put(Colums.PRICE, ad.getPrice());// float so use put float
            BrowserAgentManager.setBrowserAgentFromAdServer(BrowserAgentManager.BrowserAgent.fromHeader(ad.getMtType()));
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Expects a map shaped like the output of toContentValues. Unlike the other readers it does
     * not update BrowserAgentManager, and a null map gives null rather than an empty Ad.
     */
    public static Ad fromContentValues(ContentValues value) {
        if (value == null) return null;
        Ad ad = new Ad();
        ad.setTitle(value.getAsString(Colums.TITLE));
        ad.setPicUrl(value.getAsString(Colums.PIC_URL));
        ad.setPkg(value.getAsString(Colums.PKG));
        ad.setPkgUrl(value.getAsString(Colums.PKG_URL));
        ad.setDesc(value.getAsString(Colums.DESC));
        ad.setDownloadNum(value.getAsString(Colums.DOWNLOAD_NUM));
        ad.setRating(value.getAsDouble(Colums.RATING));
        ad.setMtType(value.getAsInteger((Colums.MT_TYPE)));
        ad.setAppShowType(value.getAsInteger(Colums.APP_SHOW_TYPE));
        ad.setBackground(value.getAsString(Colums.BACKGROUND));
        ad.setButtonTxt(value.getAsString(Colums.BUTTON_TXT));
        ad.setHtml(value.getAsString(Colums.HTML));
        ad.setExtension(value.getAsString(Colums.EXTENSION));
        ad.setDeepLink(value.getAsString(Colums.DEEPLINK));  //deeplink
        ad.setClickTrackingUrl(value.getAsString(Colums.CLICK_TRACKING_URL));
        ad.setThirdImpUrl(value.getAsString(Colums.THIRD_IMP_URL));
        ad.setCreateTime(value.getAsLong(Colums.CREATE_TIMESTAMP));
        ad.setPosid(value.getAsString(Colums.POSID));
        ad.setShow(value.getAsInteger(Colums.IS_SHOW));
        ad.setAppId(value.getAsInteger(Colums.APP_ID));
        ad.setBrandType(value.getAsInteger(Colums.BRAND_TYPE));
        ad.setStatus(value.getAsInteger(Colums.AD_STATUS));
        ad.setWidth(value.getAsInteger(Colums.WIDTH));
        ad.setHeight(value.getAsInteger(Colums.HEIGHT));
        ad.setLand_url(value.getAsString(Colums.LAND_URL));
        // intValue() unboxes the result, so the map must hold EDAY and SDAY entries for this to
        // succeed.
        ad.setEday(value.getAsInteger(Colums.EDAY).intValue());
        ad.setSday(value.getAsInteger(Colums.SDAY).intValue());
        ad.setImp(value.getAsInteger(Colums.IMP));
        ad.setPcache(value.getAsInteger(Colums.PCACHE));
        ad.setFw(value.getAsInteger(Colums.FW));
        ad.setPrice(value.getAsFloat(Colums.PRICE));
        return ad;
    }

    // the posid is the part of the table name before the first '_'
    public static ContentValues toContentValues(Ad ad, String tableName) {
        // The argument ad is changed in place. For example, a table name "1234_2" sets posid to
        // "1234"; a name with no '_' becomes the whole posid. An empty or null name leaves the
        // ad's existing posid.
        if (!TextUtils.isEmpty(tableName))
            ad.setPosid(tableName.split("_")[0]);
        return toContentValues(ad);
    }

    /**
     * The cursor must already be positioned on a row and must include every column read here, as
     * in a table made by createTable; getColumnIndex gives -1 for a column the query did not
     * return.
     */
    public static Ad fromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        Ad ad = new Ad();
        ad.setTitle(cursor.getString(cursor.getColumnIndex(Colums.TITLE)));
        ad.setPicUrl(cursor.getString(cursor.getColumnIndex(Colums.PIC_URL)));
        ad.setPkg(cursor.getString(cursor.getColumnIndex(Colums.PKG)));
        ad.setPkgUrl(cursor.getString(cursor.getColumnIndex(Colums.PKG_URL)));
        ad.setDesc(cursor.getString(cursor.getColumnIndex(Colums.DESC)));
        ad.setDownloadNum(cursor.getString(cursor.getColumnIndex(Colums.DOWNLOAD_NUM)));
        ad.setRating(cursor.getDouble(cursor.getColumnIndex(Colums.RATING)));
        ad.setMtType(cursor.getInt(cursor.getColumnIndex((Colums.MT_TYPE))));
        ad.setAppShowType(cursor.getInt(cursor.getColumnIndex(Colums.APP_SHOW_TYPE)));
        ad.setBackground(cursor.getString(cursor.getColumnIndex(Colums.BACKGROUND)));
        ad.setButtonTxt(cursor.getString(cursor.getColumnIndex(Colums.BUTTON_TXT)));
        ad.setHtml(cursor.getString(cursor.getColumnIndex(Colums.HTML)));
        ad.setExtension(cursor.getString(cursor.getColumnIndex(Colums.EXTENSION)));
        ad.setDeepLink(cursor.getString(cursor.getColumnIndex(Colums.DEEPLINK)));
        ad.setClickTrackingUrl(cursor.getString(cursor.getColumnIndex(Colums.CLICK_TRACKING_URL)));
        ad.setThirdImpUrl(cursor.getString(cursor.getColumnIndex(Colums.THIRD_IMP_URL)));
        ad.setCreateTime(cursor.getLong(cursor.getColumnIndex(Colums.CREATE_TIMESTAMP)));
        // The stored pos column is used as is here, with no override as in fromJSONObject.
        ad.setPosid(cursor.getString(cursor.getColumnIndex(Colums.POSID)));
        ad.setShow(cursor.getInt(cursor.getColumnIndex(Colums.IS_SHOW)));
        ad.setAppId(cursor.getInt(cursor.getColumnIndex(Colums.APP_ID)));
        ad.setBrandType(cursor.getInt(cursor.getColumnIndex(Colums.BRAND_TYPE)));
        ad.setStatus(cursor.getInt(cursor.getColumnIndex(Colums.AD_STATUS)));
        ad.setWidth(cursor.getInt(cursor.getColumnIndex(Colums.WIDTH)));
        ad.setHeight(cursor.getInt(cursor.getColumnIndex(Colums.HEIGHT)));
        ad.setLand_url(cursor.getString(cursor.getColumnIndex(Colums.LAND_URL)));
        ad.setEday(cursor.getInt(cursor.getColumnIndex(Colums.EDAY)));
        ad.setSday(cursor.getInt(cursor.getColumnIndex(Colums.SDAY)));
        ad.setImp(cursor.getInt(cursor.getColumnIndex(Colums.IMP)));
        ad.setPcache(cursor.getInt(cursor.getColumnIndex(Colums.PCACHE)));
        ad.setFw(cursor.getInt(cursor.getColumnIndex(Colums.FW)));
        // Read as float to match the FLOAT column and the float put by toContentValues.
        ad.setPrice(cursor.getFloat(cursor.getColumnIndex(Colums.PRICE)));
        // Same process-wide browser agent update as in fromJSONObject, driven by the stored
        // mtType.
        BrowserAgentManager.setBrowserAgentFromAdServer(BrowserAgentManager.BrowserAgent.fromHeader(ad.getMtType()));
        return ad;
    }

    /**
     * Maps null to an empty string, so the six main text columns never hold SQL NULL when written
     * by toContentValues.
     */
    private static String notnull(String s) {
        return s == null ? "" : s;
    }

    /**
     * tableName is concatenated into the SQL unquoted, so it must be a valid SQLite identifier. IF
     * NOT EXISTS makes repeat calls no-ops, which also means column changes here never reach a
     * table that already exists. Column order differs from toContentValues, but inserts match by
     * name.
     */
    public static void createTable(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(" +
                        Colums._ID + " INTEGER PRIMARY KEY," +
                        Colums.TITLE + " TEXT," +
                        Colums.DESC + " TEXT," +
                        Colums.PIC_URL + " TEXT," +
                        Colums.PKG + " TEXT," +
                        Colums.PKG_URL + " TEXT," +
                        Colums.DOWNLOAD_NUM + " TEXT," +
                        Colums.RATING + " DOUBLE," +
                        Colums.APP_SHOW_TYPE + " INTEGER," +
                        Colums.MT_TYPE + " INTEGER," +
                        Colums.BACKGROUND + " TEXT," +
                        Colums.BUTTON_TXT + " TEXT," +
                        Colums.HTML + " TEXT," +
                        Colums.EXTENSION + " TEXT," +
                        Colums.DEEPLINK + " TEXT," +
                        Colums.CLICK_TRACKING_URL + " TEXT," +
                        Colums.THIRD_IMP_URL + " TEXT," +
                        Colums.CREATE_TIMESTAMP + " INTEGER," +
                        Colums.POSID + " TEXT," +
                        Colums.IS_SHOW + " INTEGER," +
                        Colums.APP_ID + " INTEGER," +
                        Colums.BRAND_TYPE + " INTEGER," +
                        Colums.AD_STATUS + " INTEGER," +
                        Colums.WIDTH + " INTEGER," +
                        Colums.HEIGHT + " INTEGER," +
                        Colums.LAND_URL + " TEXT," +
                        Colums.PCACHE + " INTEGER," +
                        Colums.EDAY + " INTEGER," +  //投放结束时间
                        Colums.SDAY + " INTEGER," + //投放开始时间
                        Colums.IMP + " INTEGER," +
                        Colums.FW + " INTEGER," +
                        Colums.PRICE + " FLOAT" +  //出价
                        ");"
        );
    }


    /**
     * Builds a bare Ad with only pkg and resType set; every other field keeps Ad's defaults.
     * resType has no column and is not written by toContentValues, so it does not survive storage.
     */
    public static Ad createAd(String pkg, int resType) {
        Ad ad = new Ad();
        ad.setPkg(pkg);
        ad.setResType(resType);
        return ad;
    }
}
