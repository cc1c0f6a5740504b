/*
 * Holds one ad's fields, with getters, setters and the checks loaders make on them. isAvailAble
 * combines the status with a cache time counted from createTime. isMtTypeAvail accepts only the
 * four mtType constants. getMpa and the two ext readers parse the extension text as JSON on each
 * call and fall back to a default. equals and hashCode both use appId, pkg and posid, so ads that
 * differ only in other fields count as the same in sets and maps.
 */
package com.sdk.imp.internal.loader;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One ad as the ad server sends it (fields and JSON/SQLite names in AdUtil.Colums).
 */
public class Ad implements Serializable {
    /**
     * With a fixed id, Java serialization checks compatibility by this value instead of one
     * computed from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    /** mtType values: the store (download), the browser, a deep link, the in-app landing page. */
    public static final int MT_TYPE_DOWNLOAD = 1;
    public static final int MT_TYPE_BROWSER = 2;
    public static final int MT_TYPE_DEEPLINK = 4;
    public static final int MT_TYPE_WEBVIEW = 8;
    private String title;
    private String desc;
    private String picUrl;
    private String pkg;
    private String pkgUrl;
    private String downloadNum;
    private double rating;
    /**
     * mtType is compared by equality, so a combined value such as 3 (download plus browser) fails
     * isMtTypeAvail even though the constants are powers of two.
     */
    private int mtType;
    private int appShowType;
    private String background;
    private String buttonTxt;
    private String html;
    private String extension;
    private String dlink;
    private String deepLink;
    private String land_url;
    private String clickTrackingUrl;
    private String thirdImpUrl;
    private long createTime;
    private String posid;
    private int show;
    private int appId;
    private int brandType;
    private int status;
    private int width;
    private int height;
    /**
     * MarketConfig's shown counters are keyed on eday together with appId; with the default of -1
     * the key reads shown_<appId>_-1.
     */
    private int eday = -1;
    private int sday = -1;
    private int imp = -1;
    /**
     * pcache is in minutes, so the default 60 gives isAvailAble a window of 3,600,000 ms.
     */
    private int pcache = 60;
    private int fw;
    private float price;
    private int resType;
    private boolean videoOnlyWifi;
    /**
     * This starts true, and only setNeedPrepareWebView turns it off.
     */
    private boolean needPrepareWebView = true;

    /**
     * Only pkg is set and every other field keeps its default, so the ad has status 0 (normal) and
     * mtType 0, which isMtTypeAvail rejects.
     */
    public static Ad createAd(String pkg) {
        Ad ad = new Ad();
        ad.setPkg(pkg);
        return ad;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getPkgUrl() {
        return pkgUrl;
    }

    public void setPkgUrl(String pkgUrl) {
        this.pkgUrl = pkgUrl;
    }

    public String getDownloadNum() {
        return downloadNum;
    }

    public void setDownloadNum(String downloadNum) {
        this.downloadNum = downloadNum;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getMtType() {
        return mtType;
    }

    public void setMtType(int mtType) {
        this.mtType = mtType;
    }

    public int getAppShowType() {
        return appShowType;
    }

    public void setAppShowType(int appShowType) {
        this.appShowType = appShowType;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getButtonTxt() {
        return buttonTxt;
    }

    public void setButtonTxt(String buttonTxt) {
        this.buttonTxt = buttonTxt;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getDlink() {
        return dlink;
    }

    public void setDlink(String dlink) {
        this.dlink = dlink;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public String getLand_url() {
        return land_url;
    }

    public void setLand_url(String land_url) {
        this.land_url = land_url;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    public String getThirdImpUrl() {
        return thirdImpUrl;
    }

    public void setThirdImpUrl(String thirdImpUrl) {
        this.thirdImpUrl = thirdImpUrl;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getPosid() {
        return posid;
    }

    public void setPosid(String posid) {
        this.posid = posid;
    }

    public int getShow() {
        return show;
    }

    public void setShow(int show) {
        this.show = show;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getBrandType() {
        return brandType;
    }

    public void setBrandType(int brandType) {
        this.brandType = brandType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getEday() {
        return eday;
    }

    public void setEday(int eday) {
        this.eday = eday;
    }

    public int getSday() {
        return sday;
    }

    public void setSday(int sday) {
        this.sday = sday;
    }

    public int getImp() {
        return imp;
    }

    public void setImp(int imp) {
        this.imp = imp;
    }

    public int getPcache() {
        return pcache;
    }

    public void setPcache(int pcache) {
        this.pcache = pcache;
    }

    public int getFw() {
        return fw;
    }

    public void setFw(int fw) {
        this.fw = fw;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getResType() {
        return resType;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public void setVideoOnlyWifi(boolean videoOnlyWifi) {
        this.videoOnlyWifi = videoOnlyWifi;
    }

    public boolean isNeedPrepareWebView() {
        return needPrepareWebView;
    }

    public void setNeedPrepareWebView(boolean needPrepareWebView) {
        this.needPrepareWebView = needPrepareWebView;
    }

    /** The "mpa" value of the ad's extension (tact), if any. */
    public String getMpa() {
        // The extension is parsed on each call; an ad with no extension, or one that is not JSON,
        // gives "".
        return getColumsFromExt("mpa", extension);
    }

    public boolean isShowed() {
        // Any positive show counts as shown; zero and negative values do not.
        return show > 0;
    }

    public boolean isStatusNormal() {
        return status == 0;
    }

    /** Normal and still within its cache time (pcache minutes from its creation). */
    public boolean isAvailAble() {
        // Example: with pcache 60, an ad created 59 minutes ago gives 3,540,000 < 3,600,000, so it
        // is available if its status is 0; at 60 minutes it no longer is. A createTime of 0 makes
        // the difference the whole current time, so such an ad is expired.
        return isStatusNormal() && System.currentTimeMillis() - createTime < pcache * 60 * 1000L;
    }

    /** Whether MarketUtils knows how to open this ad's mtType. */
    public boolean isMtTypeAvail() {
        return mtType == MT_TYPE_DOWNLOAD || mtType == MT_TYPE_BROWSER
                || mtType == MT_TYPE_DEEPLINK || mtType == MT_TYPE_WEBVIEW;
    }

    public boolean isDownloadType() {
        return mtType == MT_TYPE_DOWNLOAD;
    }

    public boolean isDeepLink() {
        return mtType == MT_TYPE_DEEPLINK;
    }

    /** The string value of key in a JSON object text, "" when absent or not JSON. */
    public String getColumsFromExt(String key, String json) {
        // Null or empty text returns "" without parsing, and any parse error also gives "", so
        // callers can't tell an absent key from malformed text.
        if (TextUtils.isEmpty(json)) return "";
        try {
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /** The int value of key in a JSON object text, def when absent or not JSON. */
    public int getIntValueColumsFromExt(String key, String json, int def) {
        if (TextUtils.isEmpty(json)) return def;
        try {
            // optInt also converts numeric strings, so {"k":"5"} gives 5; a value that is not a
            // number gives def.
            return new JSONObject(json).optInt(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /** The same ad: same id, package and position. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Ad)) return false;
        Ad other = (Ad) o;
        // TextUtils.equals treats two nulls as equal, so two ads with the same appId and no pkg or
        // posid are equal.
        return appId == other.appId && TextUtils.equals(pkg, other.pkg) && TextUtils.equals(posid, other.posid);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiplier of 31, counting null
        // as 0, so equal ads hash alike.
        int h = appId;
        h = 31 * h + (pkg == null ? 0 : pkg.hashCode());
        h = 31 * h + (posid == null ? 0 : posid.hashCode());
        return h;
    }
}
