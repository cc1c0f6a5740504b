/*
 * Runs one ad load on an AsyncTask worker thread. Depending on the request model, it draws ads
 * from an in-memory GlobalCache entry keyed by position id and start page, then from
 * MarketStorage, then from the network. doInBackground picks the source and filterInvalidAds
 * prunes cached ads. loadFromNet fetches and parses a response, copies VAST html over from the
 * earlier cache result, and writes the result back to both caches along with a save timestamp in
 * MarketConfig. updateErrorCode then turns the final mResult into a numeric code, and
 * onLoadSuccess or onLoadError runs on the worker thread. mResult is shared state that each stage
 * overwrites, so the order of the stages matters.
 */
package com.sdk.imp.internal.loader;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sdk.api.AdSdk;
import com.sdk.api.Const;
import com.sdk.imp.internal.BrandReport;
import com.sdk.imp.internal.GlobalCache;
import com.sdk.imp.webview.UrlParseResult;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.Commons;
import com.sdk.utils.Logger;
import com.sdk.utils.Networking;
import com.sdk.utils.internal.CFPParseUrlUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads ads from the cache and/or the network.
 */
@SuppressWarnings("unchecked")
public class AppLoader extends AsyncTask<Void, Void, MarketResponse> {

    /**
     * Result of the latest stage; the cache read, the network parse and the global-cache store
     * each replace it, and doInBackground returns whatever it holds at the end.
     */
    private MarketResponse mResult;
    protected final String mRequestPosid;
    protected final int mStartPage;
    protected final int mCount;
    private final boolean mIsPreload;

    public final static int REQUEST_MODEL_MIX = 1;
    public final static int REQUEST_MODEL_ONLY_NET = 2;
    public final static int REQUEST_MODEL_ONLY_CACHE = 3;
    /**
     * Selects the source path: mixed (cache, then network when needed), network only, or cache
     * only; the constructor always overwrites this default.
     */
    private int mRequstModel = REQUEST_MODEL_MIX;
    private Map<String, String> mExtraParams;

    /**
     * Lifetime override in milliseconds; while it stays -1, isExpiredFromCache uses the per-posid
     * lifetime from MarketConfig instead.
     */
    private long mCacheTime = -1;
    /**
     * In-memory copy of the persisted save timestamp; a value of 0 or less makes
     * getLastSaveCacheTime reload it from MarketConfig.
     */
    private long mLastSaveCacheTime;

    protected MarketHttpClient.MarketRequestBuilder mRequestBuilder;
    /**
     * Becomes false once a network load runs; updateErrorCode applies the network filter only when
     * it is false, so cached ads never pass through filterAdsNet.
     */
    private boolean mIsFromCache = true;
    public boolean mIsFromNet;
    public long mRequstStartTime;

    public static final String REQUEST_PRAMS_TABID_DEFAULT = "0";

    private boolean callBack = false;
    private Networking.CustomSSLSocketFactory factory;
    private boolean isKeepAlive;


    /**
     * When isKeepAlive is true, doTransport calls requestForKeepAlive with this factory instead of
     * requestForResponse, so it must be set before execute.
     */
    public void setFactory(Networking.CustomSSLSocketFactory factory, boolean isKeepAlive) {
        this.factory = factory;
        this.isKeepAlive = isKeepAlive;
    }

    protected String getPosId() {
        return mRequestPosid;
    }

    /**
     * Cached result kept in mixed mode so combineResult can copy VAST html onto matching network
     * ads; combineResult clears it after use.
     */
    private MarketResponse mLastResult = null;

    public AppLoader(int from, int count, String requestPosid,
                     boolean isPreload, int requestModel, Map<String, String> extraParams) {
        mRequestPosid = requestPosid;
        mStartPage = from;
        mCount = count;
        mIsPreload = isPreload;
        mRequstModel = requestModel;
        mExtraParams=extraParams;
    }

    /**
     * Set cache time, the unit is millisecond.
     * The parameter must be greater than 30 minutes, otherwise it is ignored.
     */
    public void setCacheTime(long cacheTime) {
        // Example: 1,800,000 ms is exactly 30 minutes and not greater, so it is ignored and the
        // MarketConfig lifetime stays in effect.
        if (cacheTime > 30 * 60 * 1000) {
            mCacheTime = cacheTime;
        }
    }

    protected URI onCreateUri() {
        // A fresh builder on every call; the protected field is left holding the builder of the
        // latest request.
        mRequestBuilder = new MarketHttpClient.MarketRequestBuilder();
        mRequestBuilder.posid(mRequestPosid);
        if (mExtraParams != null && !mExtraParams.isEmpty())
            mRequestBuilder.addExtraParams(mExtraParams);
        // A null URI makes loadFromNet fail with 107 without making any network call.
        URI uri = mRequestBuilder.toURI();
        if (uri != null) {
            Logger.d("AppLoader", "request url:" + uri.toString());
        }

        return uri;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, clearing the net flag and stamping the
        // start time.
        mIsFromNet = false;
        mRequstStartTime = System.currentTimeMillis();
    }

    @Override
    protected MarketResponse doInBackground(Void... params) {
        int errCode;

        if (mRequstModel == REQUEST_MODEL_ONLY_NET) {
            errCode = loadFromNet();
            mIsFromCache = false;
        } else if (mRequstModel == REQUEST_MODEL_ONLY_CACHE) {
            // In cache-only mode, invalid ads are filtered only after a successful read; if
            // filtering empties the list, updateErrorCode later reports 102.
            errCode = onLoadFromCache();
            if (errCode == 0) {
                filterInvalidAds();
            }
        } else {
            errCode = onLoadFromCache();
            // Kept so the network result can take over the cached ads' VAST html.
            mLastResult = mResult;
            // Any cache failure, a cache that isLoadFromRemote says to refresh, or a cache left
            // empty after filtering, falls back to the network
            boolean shouldLoadFromNet = true;
            // Because of the short-circuit, filterInvalidAds is skipped whenever isLoadFromRemote
            // is already true. Example: an unexpired page-0 cache that keeps two ads after
            // filtering gives false, so those cached ads are returned.
            if (errCode == 0) {
                shouldLoadFromNet = isLoadFromRemote() || filterInvalidAds();
            }
            if (shouldLoadFromNet &&
                    REQUEST_MODEL_ONLY_CACHE != mRequstModel) {
                // A failed network load leaves errCode nonzero even though mResult may still hold
                // the cached ads, and that object is still returned.
                errCode = loadFromNet();
                mIsFromCache = false;
            }
        }

        // A 0 from the stages can still turn into 116, 113, 103 or 102, depending on what mResult
        // holds.
        errCode = updateErrorCode(errCode);
        if (errCode != 0) {
            onLoadError(errCode);
        } else {
            // Both callbacks run on the worker thread, not the UI thread.
            onLoadSuccess(mResult);
        }

        return mResult;
    }

    /**
     * Final and empty, so subclasses cannot hook the UI-thread completion; results reach callers
     * only through onLoadSuccess, onLoadError and the returned value.
     */
    @Override
    protected final void onPostExecute(MarketResponse response) {
    }

    /**
     * A nonzero code passes through unchanged. For 0, a null result gives 116, an unsuccessful
     * response gives 113, no ads gives 102, and network ads all removed by
     * MarketResponse.filterAdsNet give 103. Example: a network response with three ads that all
     * fail filterAdsNet ends as 103.
     */
    private int updateErrorCode(int errCode) {
        if (0 == errCode) {
            if (null == mResult) {
                errCode = 116;
            } else if (!mResult.success()) {
                errCode = 113;
            } else {
                if (null != mResult.ads() && mResult.ads().size() > 0) {
                    if (!mIsFromCache) {
                        MarketResponse.filterAdsNet(mResult.ads(),
                                mIsPreload);//过滤网络下发的广告
                    }

                    if (null == mResult.ads() || mResult.ads().size() <= 0) {
                        errCode = 103;
                    }
                } else {
                    errCode = 102;
                }
            }
        }
        return errCode;
    }

    /**
     * @return The error code.
     */
    private int loadFromNet() {
        // Set before the URI is built, so it is true even when the load fails with 107.
        mIsFromNet = true;
        SDKError error = new SDKError();

        URI uri = onCreateUri();
        if (uri == null) {
            SDKError.setErrorCode(error, 107);
        } else {
            if (error.errorCode == 0) {
                SDKError.setErrorCode(error, doTransport(uri));
                if (error.errorCode == 0) {
                    // Saving and the timestamp depend on a parsed result. In network-only mode
                    // onSaveToCache stores nothing and returns true, and the timestamp is left
                    // alone.
                    if ((null != mResult) && onSaveToCache(mResult)) {
                        if (REQUEST_MODEL_ONLY_NET != mRequstModel) {
                            // Reset first, so a page other than 0 leaves the timestamp at 0; the
                            // next mixed load of page 0 then sees the cache as expired.
                            resetCacheTime();
                            if (0 == mStartPage) {
                                saveCacheTime();
                            }
                        }
                    }
                }
            }
        }

        // Any failure, including a network error that follows a good cache read, discards the
        // page-0 cache.
        if (error.errorCode != 0) {
            dropCacheInternal();
        }
        // The force flag is one-shot: it is cleared after every network attempt, whether or not
        // that attempt succeeded.
        mIsEnForceLoadFromRemote = false;

        return error.errorCode;
    }

    /**
     * In mixed mode, every page other than 0 goes to the network, as does an expired page-0 cache
     * or a set force flag.
     */
    protected boolean isLoadFromRemote() {
        boolean shouldLoadFromNet = false;
        if (REQUEST_MODEL_MIX == mRequstModel) {
            shouldLoadFromNet = isExpiredFromCache() ||
                    mStartPage != 0 || mIsEnForceLoadFromRemote;
        } else if (REQUEST_MODEL_ONLY_NET == mRequstModel) {
            shouldLoadFromNet = true;
        } else if (REQUEST_MODEL_ONLY_CACHE == mRequstModel) {
            shouldLoadFromNet = false;
        }

        return shouldLoadFromNet;
    }

    /**
     * @return Error code.
     */
    private int doTransport(URI uri) {
        SDKError error = new SDKError();
        long requestStartTime = System.currentTimeMillis();

        Networking.NetworkingResponse netResp = null;
        if (isKeepAlive) {
            netResp = Networking.requestForKeepAlive(uri.toString(), factory);
        } else {
            netResp = Networking.requestForResponse(uri.toString());
        }
        BrandReport.report(Const.Event.START_NET_REQUEST, null, mRequestPosid, 0,
                0L, new HashMap<String, String>());

        // Measures only the HTTP call, not the parsing that follows.
        long requestCostTime = System.currentTimeMillis() - requestStartTime;

        String result = "";
        if (error.errorCode == 0) {
            // Status 200 reads the body, -1 maps to 105, and any other status maps to 104.
            if (netResp.responseCode == 200) {
                result = netResp.content;
            } else if (netResp.responseCode == -1) {
                error.errorCode = 105;
            } else {
                error.errorCode = 104;
            }

            if (error.errorCode == 0) {
                if (!TextUtils.isEmpty(result)) {
                    Log.e("AppLoader", "AD RESPONSE=" + result);
                    // mResult is replaced by whatever the parse returns, so a null here discards
                    // the object the cache stage had left.
                    mResult = MarketResponse.fromJson(mRequestPosid, result, error);
                    // Runs on the raw body whatever the parse outcome was.
                    handleExtraString(result);
                    if (mResult != null) {
                        BrandReport.report(Const.Event.LOAD_PICKS_NET_SUCCESS, null,
                                getPosId(), 0, requestCostTime);
                    } else {
                        BrandReport.report(Const.Event.LOAD_PICKS_NET_FAIL, null,
                                getPosId(), 0, requestCostTime);
                    }
                } else {
                    SDKError.setErrorCode(error, 106);
                }
            }
        }

        // This code is used only for the networking report: it repeats updateErrorCode's 113 and
        // 102 checks without changing the returned code, so a 200 response with no ads still
        // returns 0.
        int reportCode = 0;
        if (error.errorCode == 0) {
            if (mResult == null || !mResult.success()) {
                reportCode = 113;
            } else {
                if (null == mResult.ads() || mResult.ads().size() <= 0) {
                    reportCode = 102;
                }
            }
        } else {
            reportCode = error.errorCode;
        }

        AdSdk.doReportNetWorkingPicks(mRequestPosid, netResp.responseCode, requestCostTime,
                netResp.exceptionName, reportCode);
        return error.errorCode;
    }

    /**
     * Reads two optional parts of the raw response. An sdk_point object is stored through
     * MarketConfig.putRp. Each entry of the redu array with non-empty ul and rp starts a URL
     * check. Malformed JSON is ignored.
     */
    private void handleExtraString(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            JSONObject sdkPoint = jsonObj.optJSONObject("sdk_point");
            if (sdkPoint != null) {
                MarketConfig.putRp(sdkPoint);
            }
            JSONArray redu = jsonObj.optJSONArray("redu");
            if (redu != null && redu.length() != 0) {
                for (int i = 0; i < redu.length(); i++) {
                    JSONObject obj = redu.optJSONObject(i);
                    if (obj != null) {
                        String ul = obj.optString("ul");
                        String rp = obj.optString("rp");
                        if (!TextUtils.isEmpty(ul) && !TextUtils.isEmpty(rp)) {
                            startParse(ul, rp);
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }

    }


    /**
     * A Google Play url reports code 0 with count 0 at once. Any other url is followed by
     * CFPParseUrlUtils, and the listener reports 0 if it ends on a Google Play url, or the
     * result's error code otherwise. A null result reports nothing.
     */
    private void startParse(final String ul, final String report_url) {
        if (Commons.isGooglePlayUrl(ul)) {
            uploadParseResult(0, report_url, 0, null);
        } else {
            CFPParseUrlUtils parseUtils = new CFPParseUrlUtils(ul, new CFPParseUrlUtils.UrlParseListener() {
                @Override
                public void onGetGooglePlayUrl(UrlParseResult result, int count, List<String> phishingUrls) {
                    if (result == null) return;
                    if (!Commons.isGooglePlayUrl(result.url)) {
                        uploadParseResult(result.errorCode, report_url, count, phishingUrls);
                    } else {
                        uploadParseResult(0, report_url, count, phishingUrls);
                    }
                }
            });
            parseUtils.parse();
        }
    }


    /**
     * Example: a report_url with no '?', count 2 and code 0 is posted to
     * report_url?&count=2&code=0. The phishing urls go in the body as a JSON array string, or the
     * body is empty when there are none.
     */
    private void uploadParseResult(int code, String report_url, int count, List<String> phishingUrls) {
        if (report_url == null || report_url.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        if (!report_url.contains("?")) {
            sb.append("?");
        }
        sb.append("&count=").append(count).append("&code=").append(code);
        JSONArray jsonArray = null;
        try {
            if (phishingUrls != null && !phishingUrls.isEmpty()) {
                jsonArray = new JSONArray(phishingUrls);
            }
        } catch (Exception e) {
        }
        Networking.post(report_url + sb.toString(), jsonArray != null ? jsonArray.toString() : "", null);
    }


    /**
     * Acts only on page 0 and only when storage holds rows for the posid. The GlobalCache entry is
     * removed at once, while the table drop is posted to the IO thread and any exception it throws
     * is swallowed.
     */
    protected void dropCacheInternal() {
        final String finalRequestId = getPosId();
        if (needDropCache()) {
            if (MarketStorage.getInstance().getAppCacheCount(finalRequestId) > 0) {
                final String cacheTag = getPosId() + "_" + mStartPage;
                GlobalCache.getInstance().removeCacheData(cacheTag);
                BackgroundThread.postOnIOThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            MarketStorage.getInstance().dropAppCacheTable(finalRequestId);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

    private boolean needDropCache() {
        return 0 == mStartPage;
    }

    private void saveCacheTime() {
        mLastSaveCacheTime = System.currentTimeMillis();
        MarketConfig.putLong(getCacheTimeKey(), mLastSaveCacheTime);
    }

    /**
     * Lazily loaded; a stored timestamp of 0 is read again from MarketConfig on every call.
     */
    protected long getLastSaveCacheTime() {
        if (mLastSaveCacheTime <= 0) {
            mLastSaveCacheTime = MarketConfig.getLong(getCacheTimeKey(), 0);
        }
        return mLastSaveCacheTime;
    }

    protected void resetCacheTime() {
        mLastSaveCacheTime = 0;
        MarketConfig.putLong(getCacheTimeKey(), 0);
    }

    /**
     * The key includes AdUtil.VERSION, so timestamps saved under another VERSION value are not
     * read.
     */
    protected String getCacheTimeKey() {
        return getPosId() + "_cache_time" + "_" + AdUtil.VERSION;
    }

    /**
     * Example: saved at time T with a 60-minute lifetime, the cache is not expired at T+59min (t
     * is negative) but is expired at T+61min. A timestamp of 0 counts as expired for any lifetime
     * shorter than the current epoch time.
     */
    protected boolean isExpiredFromCache() {
        long cacheTime = mCacheTime;
        if (cacheTime <= 0L) {
            cacheTime = MarketConfig.getCacheTimeMillisByPosid(mRequestPosid);
        }
        long now = System.currentTimeMillis();
        long t = (now - (getLastSaveCacheTime() + cacheTime));

        return t > 0L;
    }

    /**
     * Tries the GlobalCache entry for posid_page first. If that entry is null or has no ads, it
     * reads stored ads for the posid from MarketStorage, returning 112 if none are found, and
     * otherwise refills the global cache. The storage query does not use mStartPage.
     */
    protected int onLoadFromCache() {
        SDKError error = new SDKError();

        final String cacheTag;
        if (error.errorCode == 0) {
            cacheTag = getPosId() + "_" + mStartPage;
            mResult = GlobalCache.getInstance().getCacheData(
                    cacheTag);
            if (null == mResult || null == mResult.ads() ||
                    mResult.ads().size() == 0) {
                List<Ad> ads = MarketStorage.getInstance().queryAppCache(getPosId(), null, null,
                        null, error);

                if (error.errorCode == 0) {
                    if (ads.isEmpty()) {
                        SDKError.setErrorCode(error, 112);
                    } else {
                        mResult = new MarketResponse();
                        mResult.addAds(ads);
                        onSaveToGlobalCache(mResult);
                    }
                }
            }
        }

        if (mResult != null) {
            BrandReport.report(Const.Event.LOAD_PICKS_CACHE_SUCCESS, null, mRequestPosid, 0, 0L);
        } else {
            BrandReport.report(Const.Event.LOAD_PICKS_CACHE_FAIL, null, mRequestPosid, 0, 0L);
        }

        return error.errorCode;
    }


    /**
     * Returns true only when ads were present and filtering removed all of them; a null result or
     * an empty list returns false. The list is pruned in place.
     */
    private boolean filterInvalidAds() {
        boolean shouldLoadFromNet = false;
        if (mResult != null) {
            List<Ad> cacheAds = mResult.ads();
            if (cacheAds != null && cacheAds.size() > 0) {
                Logger.d("apploader", "before filter cache has ads number:" + cacheAds.size());
                filterAds(cacheAds);
                Logger.d("apploader", "after filter cache has ads number:" + cacheAds.size());

                if (cacheAds.size() == 0) {
                    shouldLoadFromNet = true;
                }
            }
        }
        return shouldLoadFromNet;
    }

    /**
     * Applies the checks in order, and each ad that fails a check is removed through the iterator,
     * which skips the remaining checks for that ad.
     */
    private void filterAds(List<Ad> ads) {

        Iterator<Ad> adsIter = ads.iterator();
        while (adsIter.hasNext()) {
            Ad ad = adsIter.next();
            if (ad == null) {
                adsIter.remove();
                continue;
            } else if (!ad.isStatusNormal()) {
                adsIter.remove();
                continue;
            } else if (System.currentTimeMillis() - ad.getCreateTime() >= ad.getPcache() * 60 * 1000) {
                adsIter.remove();
                continue;
            }

            boolean isStEtTimeOver = false;
            boolean isStEtValidate = false;

            // Brand type 2 always validates its extension window. Other ads are validated only
            // when their extension has one; otherwise the window check is skipped.
            if (2 == ad.getBrandType()) {
                isStEtValidate = Commons.checkAdAttributeStEt(ad.getExtension(), false, mIsPreload);
            } else {
                String stEtStr = ad.getExtension();

                if (!Commons.checkStEtIsNull(stEtStr)) {
                    isStEtValidate = Commons.checkAdAttributeStEt(stEtStr, false, mIsPreload);
                } else {
                    isStEtTimeOver = true;
                }
            }

            if (!isStEtTimeOver) {
                if (!isStEtValidate) {
                    adsIter.remove();
                    continue;
                }
            }

            // With imp -1, an ad that is not brand type 2 is dropped once shown. Otherwise, inside
            // the sday..eday window the ad is dropped when its shown count reaches imp, and
            // outside the window the same once-shown rule applies.
            if (ad.getImp() == -1) {
                if (2 != ad.getBrandType()) {
                    if (ad.getShow() >= 1) {
                        adsIter.remove();
                        continue;
                    }
                }
            } else {
                // sday and eday are in seconds, so they are scaled by 1000L before being compared
                // with the epoch milliseconds.
                if ((ad.getEday() * 1000L) >= System.currentTimeMillis() &&
                        ad.getSday() * 1000L <= System.currentTimeMillis()) {

                    if (MarketConfig.getShownNumber(ad.getAppId(), ad.getEday())
                            >= ad.getImp()) {
                        adsIter.remove();
                        continue;
                    }
                } else {
                    if (2 != ad.getBrandType()) {
                        if (ad.getShow() >= 1) {
                            adsIter.remove();
                            continue;
                        }
                    }
                }
            }

            // A download ad is dropped when Commons.isHasPackageContainSysApp returns true for its
            // package.
            if (ad.getMtType() == Ad.MT_TYPE_DOWNLOAD) {
                if (Commons.isHasPackageContainSysApp(AdSdk.getContext(), ad.getPkg(), true)) {
                    adsIter.remove();
                    continue;
                }
            }

            if (!ad.isMtTypeAvail()) {
                adsIter.remove();
            }

        }

    }

    /**
     * In network-only mode it returns true without storing anything. Otherwise it merges VAST
     * html, stores the result in the global cache (which also replaces mResult), and inserts it
     * into storage, returning false when the inserted count differs from the ad count.
     */
    private boolean onSaveToCache(MarketResponse result) {
        boolean isSaveCache = true;
        if (REQUEST_MODEL_ONLY_NET != mRequstModel) {
            combineResult(mLastResult, result);
            onSaveToGlobalCache(result);

            if (MarketStorage.getInstance().insertAppCache(getPosId(), result.ads())
                    != result.ads().size()) {
                isSaveCache = false;
            }
        }
        return isSaveCache;
    }

    /**
     * Matches ads through equals and indexOf, copying the cached html only when it decodes as VAST
     * data. Returns early on an empty cache result, leaving mLastResult set.
     */
    private void combineResult(MarketResponse cacheResult, MarketResponse result) {
        if (cacheResult == null || cacheResult.ads() == null ||
                cacheResult.ads().size() == 0) {
            return;
        }
        String html = "";
        List<Ad> cacheAds = cacheResult.ads();
        for (Ad ad : result.ads()) {
            if ((cacheAds.contains(ad))) {
                html = cacheAds.get(cacheAds.indexOf(ad)).getHtml();
                if (isVastData(html)) {
                    ad.setHtml(html);
                    Logger.d("apploader", "has cacahe,upthtml:" + html);
                }
            }
        }
        mLastResult = null;
    }


    /**
     * Base64-decodes the html and accepts it when the decoded text contains "VAST" and does not
     * start with "http".
     */
    private boolean isVastData(String data) {
        if (TextUtils.isEmpty(data))
            return false;
        String dataBase = new String(Base64.decode(data.getBytes(), Base64.DEFAULT));

        return dataBase.contains("VAST") && (!dataBase.startsWith("http"));
    }

    /**
     * mResult is reassigned to the object GlobalCache returns, so later steps work on the cached
     * instance.
     */
    private void onSaveToGlobalCache(MarketResponse result) {
        String cacheTag = getPosId() + "_" + mStartPage;
        GlobalCache.getInstance().setCacheData(cacheTag, result);
        mResult = GlobalCache.getInstance().getCacheData(cacheTag);
    }

    /**
     * Persists the response offset as a string under posid_pageloader_offset; getOffset reads it
     * back with "0" as the default.
     */
    public void onLoadSuccess(MarketResponse response) {
        MarketConfig.putString(getPosId() + "_pageloader_offset", response.offset() + "");
    }

    private int getOffset() {
        return Integer.parseInt(MarketConfig.getString(getPosId() + "_pageloader_offset", "0"));
    }

    /**
     * Empty public hook that subclasses may override; it is called on the worker thread with the
     * final code.
     */
    public void onLoadError(int errCode) {
    }

    /**
     * Forces the next mixed-mode load to go to the network; cleared after each network load.
     */
    private boolean mIsEnForceLoadFromRemote = false;
}
