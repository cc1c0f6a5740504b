/*
 * Holds one parsed VAST ad: text and links for the card, media files, companion ads, tracking URLs
 * keyed by VastAgent.ReportEvent, and the Ad it came with. Beyond accessors it decides two things:
 * whether a cached copy has expired (hasExpired, from a parse time stored outside the model under
 * the MD5 of the cache key) and which media file to play (getBestMediaFile, whose usability test
 * isMediaUrlAvailable shares and getVideolUrl builds on). Each nested type is Serializable so the
 * whole graph can go to the disk cache.
 */
package com.sdk.imp;

import android.content.Context;
import android.text.TextUtils;

import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.utils.DeviceUtils;
import com.sdk.utils.MD5Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed VAST ad, filled by VastXmlParse (wrappers add to the same model) and kept in the disk
 * cache by VCAdMaterialLoader, so it and everything it holds is Serializable.
 */
public class VastModel implements Serializable {
    /**
     * Fixed explicitly, so reading a cached model does not rely on a UID computed from the class;
     * a field change that breaks the stored form needs a new value.
     */
    private static final long serialVersionUID = 1L;
    /** Used when the ad's position has no cache time: one hour, as VideoCardAd's default. */
    private static final long DEFAULT_EXPIRE_MILLIS = 3600 * 1000L;

    private String mVastTag;
    private String mId;
    private String mAdTitle;
    private String mDescription;
    private String mButtonTxt;
    private String mIconUrl;
    private String mClickThrough;
    private String mVastAdTagUrl;
    private String mDeepLink;
    private String mMType;
    private String mRating;
    private String mDownloadNum;
    private long mDuration;
    private boolean mIsWapperType;
    private int mWapperFrequency;
    private List<MediaFile> mMediaFile;
    private List<CompanionAds> mCompanionAds;
    /**
     * Final and handed out live by getReportEventUrls, so callers add URLs into this map instead
     * of replacing it; several wrapper levels gather their URLs here.
     */
    private final Map<VastAgent.ReportEvent, List<String>> mReportEventUrls = new HashMap<>();
    /**
     * Same ownership as mReportEventUrls; each LinearTracking also carries its own report flag.
     */
    private final Map<VastAgent.ReportEvent, List<LinearTracking>> mMapLinearTracking = new HashMap<>();
    /**
     * Parse-state flags kept with the data; this class only stores them, and as fields they are
     * serialized with the model.
     */
    private boolean mLinearParsing;
    private boolean mCompanionParsing;
    private boolean mExtensionParsing;
    private boolean mAdVerificationParsing;
    private boolean mNonLinearParsing;
    private boolean mIconParsing;
    /**
     * hasExpired takes its position id for the cache time; with no Ad the default hour applies.
     */
    private Ad mAd;
    private boolean mIsXmlFromCache;
    private boolean mIsUsed;

    public VastModel() {
    }

    public void setVastTag(String vastTag) {
        mVastTag = vastTag;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAdTitle() {
        return mAdTitle;
    }

    public void setAdTitle(String adTitle) {
        mAdTitle = adTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getButtonTxt() {
        return mButtonTxt;
    }

    public void setButtonTxt(String buttonTxt) {
        mButtonTxt = buttonTxt;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getClickThrough() {
        return mClickThrough;
    }

    public void setClickThrough(String clickThrough) {
        mClickThrough = clickThrough;
    }

    public String getVastAdTagUrl() {
        return mVastAdTagUrl;
    }

    public void setVastAdTagUrl(String vastAdTagUrl) {
        mVastAdTagUrl = vastAdTagUrl;
    }

    public void setDeepLink(String deepLink) {
        mDeepLink = deepLink;
    }

    public void setMType(String mType) {
        mMType = mType;
    }

    /** The Extensions' MType as a number (1: a download offer), 0 when absent or not a number. */
    public int getMtType() {
        try {
            // A null mMType throws NullPointerException, caught here like a bad number, so both
            // give 0; for example " 1 " trims to 1.
            return Integer.parseInt(mMType.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public void setRating(String rating) {
        mRating = rating;
    }

    /** 0 when absent or not a number. */
    public double getRating() {
        try {
            // Same fallback as getMtType: null, blank or text such as "4.5 stars" gives 0, while "
            // 4.5" gives 4.5.
            return Double.parseDouble(mRating.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public String getDownloadNum() {
        return mDownloadNum;
    }

    public void setDownloadNum(String downloadNum) {
        mDownloadNum = downloadNum;
    }

    /** In milliseconds. */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public boolean isWapperType() {
        return mIsWapperType;
    }

    public void setIsWapperType(boolean isWapperType) {
        mIsWapperType = isWapperType;
    }

    public int getWapperFrequency() {
        return mWapperFrequency;
    }

    public void setWapperFrequency(int wapperFrequency) {
        mWapperFrequency = wapperFrequency;
    }

    public List<MediaFile> getMediaFile() {
        return mMediaFile;
    }

    public void setMediaFile(List<MediaFile> mediaFile) {
        mMediaFile = mediaFile;
    }

    public List<CompanionAds> getCompanionAds() {
        return mCompanionAds;
    }

    public void setCompanionAds(List<CompanionAds> companionAds) {
        mCompanionAds = companionAds;
    }

    /**
     * Returns the field itself, so writes through it change the model.
     */
    public Map<VastAgent.ReportEvent, List<String>> getReportEventUrls() {
        return mReportEventUrls;
    }

    public Map<VastAgent.ReportEvent, List<LinearTracking>> getMapLinearTracking() {
        return mMapLinearTracking;
    }

    public boolean isLinearParsing() {
        return mLinearParsing;
    }

    public void setLinearParsing(boolean linearParsing) {
        mLinearParsing = linearParsing;
    }

    public boolean isCompanionParsing() {
        return mCompanionParsing;
    }

    public void setCompanionParsing(boolean companionParsing) {
        mCompanionParsing = companionParsing;
    }

    public boolean isExtensionParsing() {
        return mExtensionParsing;
    }

    public void setExtensionParsing(boolean extensionParsing) {
        mExtensionParsing = extensionParsing;
    }

    public boolean isAdVerificationParsing() {
        return mAdVerificationParsing;
    }

    public void setAdVerificationParsing(boolean adVerificationParsing) {
        mAdVerificationParsing = adVerificationParsing;
    }

    public boolean isNonLinearParsing() {
        return mNonLinearParsing;
    }

    public void setNonLinearParsing(boolean nonLinearParsing) {
        mNonLinearParsing = nonLinearParsing;
    }

    public boolean isIconParsing() {
        return mIconParsing;
    }

    public void setIconParsing(boolean iconParsing) {
        mIconParsing = iconParsing;
    }

    public Ad getAd() {
        return mAd;
    }

    public void setAd(Ad ad) {
        mAd = ad;
    }

    public void setIsXmlFromCache(boolean isXmlFromCache) {
        mIsXmlFromCache = isXmlFromCache;
    }

    public void setIsUsed(boolean isUsed) {
        mIsUsed = isUsed;
    }

    /**
     * The model stored under this cache key has expired when its parse time (recorded by
     * VCAdMaterialLoader under the key's MD5) is unknown or older than the position's cache time.
     */
    public boolean hasExpired(String key) {
        // The parse time lives in VastUtils under the MD5 of the key, not in the model; 0 or less
        // means none was recorded, so the model counts as expired.
        long parseTime = VastUtils.getLong(MD5Util.md5(key));
        if (parseTime <= 0) {
            return true;
        }
        // Example: parsed 3,700,000 ms ago with a cache time of 0 or less, the limit falls back to
        // 3,600,000 ms, and 3,700,000 > 3,600,000 means expired; at exactly the limit it has not
        // expired, since the test is strict.
        long expireMillis = mAd != null ? MarketConfig.getCacheTimeMillisByPosid(mAd.getPosid()) : 0;
        if (expireMillis <= 0) {
            expireMillis = DEFAULT_EXPIRE_MILLIS;
        }
        return System.currentTimeMillis() - parseTime > expireMillis;
    }

    /** The URL of the best media file, or null when there is none. */
    public String getVideolUrl(Context context) {
        MediaFile mediaFile = getBestMediaFile(context);
        return mediaFile != null ? mediaFile.getVideoUrl() : null;
    }

    public boolean isMediaUrlAvailable() {
        if (mMediaFile != null) {
            for (MediaFile mediaFile : mMediaFile) {
                // Same test as getBestMediaFile, so this is true exactly when that method would
                // return a file, with or without a context.
                if (mediaFile.isURLAvailable() && !TextUtils.isEmpty(mediaFile.getVideoUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Among the usable media files, those of the screen's orientation come first, and of those
     * the one whose width is nearest the screen's width. Without a context the first usable one.
     */
    public MediaFile getBestMediaFile(Context context) {
        MediaFile best = null;
        if (mMediaFile == null) {
            return null;
        }
        // Without a context these stay false and 0 and are never used, since the score comparison
        // below is then skipped.
        boolean landscape = context != null && VastUtils.isScreenLandscape(context);
        int screenWidth = context != null ? DeviceUtils.getScreenWidth(context) : 0;
        for (MediaFile mediaFile : mMediaFile) {
            if (!mediaFile.isURLAvailable() || TextUtils.isEmpty(mediaFile.getVideoUrl())) {
                continue;
            }
            // Strict less-than keeps the earlier file on a tie, so list order breaks ties; with a
            // null context only the first usable file is taken.
            if (best == null || context != null && score(mediaFile, landscape, screenWidth) < score(best, landscape, screenWidth)) {
                best = mediaFile;
            }
        }
        return best;
    }

    private static long score(MediaFile mediaFile, boolean landscape, int screenWidth) {
        // An orientation mismatch adds 2^32, far above any gap between screen-sized widths, so a
        // file in the screen's orientation beats a mismatched one. Example: landscape screen 1920
        // wide; a landscape 1280 file scores 640, a portrait 1920 file scores 4,294,967,296, so
        // the landscape one wins.
        long orientation = mediaFile.isLandscape() == landscape ? 0 : 1L << 32;
        return orientation + Math.abs(mediaFile.getVideoWidth() - screenWidth);
    }

    /**
     * An inner, not static, class: each instance holds a reference to its VastModel, so
     * serializing a CompanionAds also writes the enclosing model and needs VastModel to be
     * Serializable, as it is.
     */
    public class CompanionAds implements Serializable {
        private static final long serialVersionUID = 1L;
        private int mAdWidth;
        private int mAdHeight;
        private String mAdId;
        private List<String> mStaticResourceList;
        /**
         * Final and returned live by getCompanionReportUrls, like the model's report map; it holds
         * this companion's own tracking URLs per event.
         */
        private final Map<VastAgent.ReportEvent, List<String>> mCompanionReportUrls = new HashMap<>();

        public int getAdWidth() {
            return mAdWidth;
        }

        public void setAdWidth(int adWidth) {
            mAdWidth = adWidth;
        }

        public int getAdHeight() {
            return mAdHeight;
        }

        public void setAdHeight(int adHeight) {
            mAdHeight = adHeight;
        }

        public void setAdId(String adId) {
            mAdId = adId;
        }

        public List<String> getStaticResourceList() {
            return mStaticResourceList;
        }

        public void setStaticResourceList(List<String> staticResourceList) {
            mStaticResourceList = staticResourceList;
        }

        public Map<VastAgent.ReportEvent, List<String>> getCompanionReportUrls() {
            return mCompanionReportUrls;
        }
    }

    /**
     * Static, so a MediaFile carries no reference to a model and serializes on its own. Only
     * isURLAvailable, getVideoUrl, getVideoWidth and isLandscape take part in getBestMediaFile.
     */
    public static class MediaFile implements Serializable {
        private static final long serialVersionUID = 1L;
        private int mBitrate;
        private int mVideoWidth;
        private int mVideoHeight;
        private boolean mScalable;
        private boolean mMaintainAspectRatio;
        private String mDelivery;
        private String mId;
        /**
         * False removes the file from both getBestMediaFile and isMediaUrlAvailable, even when its
         * URL is not empty.
         */
        private boolean mURLAvailable;
        private String mVideoType;
        private String mVideoUrl;
        private String mEncode;
        /**
         * Compared with the screen's orientation in score, where a mismatch weighs most.
         */
        private boolean mLandscape;

        public void setBitrate(int bitrate) {
            mBitrate = bitrate;
        }

        public int getVideoWidth() {
            return mVideoWidth;
        }

        public void setVideoWidth(int videoWidth) {
            mVideoWidth = videoWidth;
        }

        public int getVideoHeight() {
            return mVideoHeight;
        }

        public void setVideoHeight(int videoHeight) {
            mVideoHeight = videoHeight;
        }

        public void setScalable(boolean scalable) {
            mScalable = scalable;
        }

        public void setMaintainAspectRatio(boolean maintainAspectRatio) {
            mMaintainAspectRatio = maintainAspectRatio;
        }

        public void setDelivery(String delivery) {
            mDelivery = delivery;
        }

        public void setId(String id) {
            mId = id;
        }

        public boolean isURLAvailable() {
            return mURLAvailable;
        }

        public void setURLAvailable(boolean urlAvailable) {
            mURLAvailable = urlAvailable;
        }

        public void setVideoType(String videoType) {
            mVideoType = videoType;
        }

        public String getVideoUrl() {
            return mVideoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            mVideoUrl = videoUrl;
        }

        public void setEncode(String encode) {
            mEncode = encode;
        }

        public boolean isLandscape() {
            return mLandscape;
        }

        public void setLandscape(boolean landscape) {
            mLandscape = landscape;
        }
    }

    /**
     * An entry of mMapLinearTracking: an event name, an offset string and a URL, plus a report
     * flag kept alongside them.
     */
    public static class LinearTracking implements Serializable {
        private static final long serialVersionUID = 1L;
        private String mEvent;
        private String mOffset;
        private String mTrackingUrl;
        /**
         * Set and read only through setReport and isReport; as a field it goes to the disk cache
         * with the model.
         */
        private boolean mIsReport;

        public void setEvent(String event) {
            mEvent = event;
        }

        public String getOffset() {
            return mOffset;
        }

        public void setOffset(String offset) {
            mOffset = offset;
        }

        public String getTrackingUrl() {
            return mTrackingUrl;
        }

        public void setTrackingUrl(String trackingUrl) {
            mTrackingUrl = trackingUrl;
        }

        public boolean isReport() {
            return mIsReport;
        }

        public void setReport(boolean report) {
            mIsReport = report;
        }
    }
}
