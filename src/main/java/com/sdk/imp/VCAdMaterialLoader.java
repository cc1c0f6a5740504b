/*
 * Loads the materials a video card ad needs before it can be shown. It decodes the ad's Base64
 * VAST payload and gets a VastModel, either from a disk cache entry keyed by the XML plus the
 * placement id or by parsing the XML. It then fetches the video file, and after that the companion
 * and icon images one at a time. Control passes through nested callbacks: parse callback, video
 * fetch listener, image chain, then the caller's listener, which notifySuccess and notifyFailed
 * always post to the UI thread. Each load keeps its own start times for the timing reports, and
 * events are reported on the ad at each stage.
 */
package com.sdk.imp;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sdk.api.AdSdk;
import com.sdk.api.Const;
import com.sdk.api.InternalAdError;
import com.sdk.api.VideoCardAd;
import com.sdk.imp.dislrucache.CacheUtil;
import com.sdk.imp.download.FileFetcher;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.utils.Commons;
import com.sdk.utils.MD5Util;
import com.sdk.utils.NetworkUtil;
import com.sdk.utils.ThreadHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * vast 材料加载器
 */
public class VCAdMaterialLoader {
    public final static String KEY_FIRST_FRAME_BITMAP = "key_first_frame_bitmap";
    public final static String KEY_FIRST_FRAME_BITMAP_BLURRED = "key_first_frame_bitmap_blured";
    private static final String TAG = VideoCardAd.class.getSimpleName() + ":" + VCAdMaterialLoader.class.getSimpleName();

    /**
     * 加载vast视频物料
     */
    public static void loadMaterialInternal(final VideoCardAd brandSplashAd, final Context context, final Ad ad, final VCAdMaterialLoadListener loadListener) {
        Log.d(TAG, "loadMaterialInternal: ad title = " + ad.getTitle());
        final HashMap<String, String> materialMap = new HashMap<String, String>();
        // Only show type 3 is handled; any other value fails at once without touching the cache or
        // the network.
        if (ad.getAppShowType() != 3) {
            Log.e(TAG, "loadMaterialInternal: invalid app show type = " + ad.getAppShowType());
            notifyFailed(loadListener, InternalAdError.UNKNOWN_ERROR.withMessage("invalid app show type [" + ad.getAppShowType() + "]"));
            return;
        }
        // Exceptions thrown while decoding or starting the parse become EXCEPTION_ERROR; failures
        // raised in callbacks that run after this method returns do not pass through this catch.
        try {
            loadVideoAdMaterial(brandSplashAd, context, ad, loadListener, materialMap);
        } catch (Exception e) {
            notifyFailed(loadListener, InternalAdError.EXCEPTION_ERROR.withMessage(e.getMessage()));
        }
    }

    private static void loadVideoAdMaterial(final VideoCardAd brandSplashAd, final Context context, final Ad ad, final VCAdMaterialLoadListener loadListener, final HashMap<String, String> materialMap) {
        Log.d(TAG, "loadMaterialInternal: AD type: FULLSCREEN VIDEO");

        // The ad's html field carries the VAST XML Base64-encoded.
        String vastTagXml = VastUtils.getStringFromBase64(ad.getHtml());
        // When test data is enabled and the mock data is non-empty, the mock XML replaces the
        // decoded one.
        final String finalVastTagXml = AdSdk.isTestDataEnable() && !TextUtils.isEmpty(MockVastData.vastMockData) ? MockVastData.vastMockData : vastTagXml;

        Log.d(TAG, "loadMaterialInternal: start to parse vast tag: ");
        parseVastTag(brandSplashAd, context, ad, finalVastTagXml, new VastParseCallback() {
            @Override
            public void onSuccess(final VastModel vastModel) {
                Log.d(TAG, "onSuccess: vast tag parsed successfully");

                // A null model, or one with mt type 1 whose package is already installed, is
                // reported as APP_EXISTED_ERROR.
                if (vastModel == null || vastModel.getMtType() == Ad.MT_TYPE_DOWNLOAD && Commons.isHasPackageContainSysApp(context, ad.getPkg(), true)) {
                    Log.e(TAG, "onSuccess: app already installed");
                    notifyFailed(loadListener, InternalAdError.APP_EXISTED_ERROR);
                    return;
                }
                String url = vastModel.getVideolUrl(context);
                if (!vastModel.isMediaUrlAvailable()) {
                    Log.e(TAG, "onSuccess: invalid media type");
                    notifyFailed(loadListener, InternalAdError.MEDIA_TYPE_ERROR);
                    return;
                }

                // Set just before the video fetch starts and read in both fetch callbacks to
                // compute download time.
                final long downloadStartTime = System.currentTimeMillis();
                brandSplashAd.doReport(Const.Event.DOWNLOAD_START, 0, 0L);
                Log.d(TAG, "onSuccess: start to download video, url = " + url);
                // The third argument is true when the ad allows video only on Wi-Fi and Wi-Fi is
                // not active, which puts the fetch in cache-only mode.
                FileFetcher.fetch(context, url, isVideoOnlyUseCache(context, brandSplashAd), new FileFetcher.FetchListener() {
                    @Override
                    public void onComplete(String dataSource, String cacheFilePath, boolean isCache) {
                        Log.d(TAG, "onComplete: vast video downloaded");
                        // The map is keyed by the raw Base64 html string and maps it to the local
                        // video path; this map is what onSuccess receives.
                        materialMap.put(ad.getHtml(), cacheFilePath);
                        long videoFileSize = 0;
                        File videoFile = new File(cacheFilePath);
                        if (videoFile.exists()) {
                            videoFileSize = videoFile.length();
                        }
                        // A cache hit reports zero download time; for example, a download started
                        // at 1000 ms and completed at 4500 ms reports 3500.
                        long downloadTime = isCache ? 0 : System.currentTimeMillis() - downloadStartTime;
                        brandSplashAd.doReport(Const.Event.DOWNLOAD_SUCCESS, 0, downloadTime, videoFileSize, dataSource);

                        //图片素材

                        VCAdMaterialLoader.downloadVastImage(context, vastModel, new ImageDownloadListener() {
                            @Override
                            public void onFinished() {
                                // Success is posted only after every image fetch has ended,
                                // whether or not it succeeded, so image failures never fail the
                                // load.
                                notifySuccess(loadListener, materialMap, vastModel);
                            }
                        });

                    }

                    @Override
                    public void onFailed(String dataSource, InternalAdError error) {
                        Log.e(TAG, "onFailed: vast video download failed");
                        // The failure is posted before the report is sent; a null error is
                        // reported with code -1.
                        notifyFailed(loadListener, error);
                        long downloadTime = System.currentTimeMillis() - downloadStartTime;
                        brandSplashAd.doReport(Const.Event.DOWNLOAD_FAIL, error != null ? error.getErrorCode() : -1, downloadTime, 0L, dataSource);
                    }
                });
            }

            @Override
            public void onFailed(InternalAdError error) {
                // The error's message is logged here, so a non-null error is required on this
                // path.
                Log.e(TAG, "onFailed: vast tag parse failed. error = " + error.getErrorMessage());
                notifyFailed(loadListener, error);
            }
        });
    }


    /**
     * 下载vast和广告位相关素材
     */
    private static void downloadVastImage(Context context, final VastModel vastResponseModel, final ImageDownloadListener listener) {
        // Without a model there are no images, so the chain ends at once.
        if (vastResponseModel == null) {
            notifyImageFinished(listener);
            return;
        }
        // Companion static resources are collected first and the icon URL last; list order is
        // fetch order.
        ArrayList<String> imageList = new ArrayList<>();
        List<VastModel.CompanionAds> companionAds = vastResponseModel.getCompanionAds();
        if (companionAds != null && companionAds.size() > 0) {
            for (VastModel.CompanionAds companionAd : companionAds) {
                if (!(companionAd.getStaticResourceList() == null || companionAd.getStaticResourceList().size() < 0)) {
                    imageList.addAll(companionAd.getStaticResourceList());
                }
            }
        }
        // The icon URL is appended whatever the model returns, so it is always fetched last.
        imageList.add(vastResponseModel.getIconUrl());
        downloadImages(context, imageList, listener);
    }

    /**
     * 图片下载完成
     */
    private static void notifyImageFinished(final ImageDownloadListener listener) {
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Single completion signal for the image chain; it carries no per-image result.
     */
    private interface ImageDownloadListener {
        void onFinished();
    }

    /**
     * Fetches the URLs one after another: it removes the head of the list, fetches it, and on
     * completion or failure recurses with the shorter list, consuming the caller's list. For
     * example, with [a, b, icon] three fetches run in order and the listener fires once, after the
     * icon's callback.
     */
    private static void downloadImages(final Context context, final ArrayList<String> urlArray, final ImageDownloadListener imageDownloadListener) {
        if (urlArray == null || urlArray.isEmpty()) {
            notifyImageFinished(imageDownloadListener);
            return;
        }
        String url = urlArray.remove(0);
        // Images never use cache-only mode, unlike the video.
        FileFetcher.fetch(context, url, false, new FileFetcher.FetchListener() {
            @Override
            public void onComplete(String dataSource, String cacheFilePath, boolean isCache) {
                issueNext();
            }

            @Override
            public void onFailed(String dataSource, InternalAdError error) {
                issueNext();
            }

            private void issueNext() {
                if (urlArray.isEmpty()) {
                    notifyImageFinished(imageDownloadListener);
                } else {
                    downloadImages(context, urlArray, imageDownloadListener);
                }
            }
        });
    }

    /**
     * 网络状态是否仅缓存，判断
     */
    private static boolean isVideoOnlyUseCache(Context context, VideoCardAd brandSplashAd) {
        // Returns true only when the ad is Wi-Fi-only and Wi-Fi is not active.
        if (brandSplashAd.getVideoOnlyWifi()) {
            return !NetworkUtil.isWiFiActive(context);
        }
        return false;
    }

    /**
     * Returns a cached, unexpired model at once with zero-time parse reports. Otherwise it removes
     * the entry, parses the XML, and caches the result.
     */
    public static void parseVastTag(final VideoCardAd brandSplashAd, final Context context, final Ad ad, final String vastTagXml, final VastParseCallback callback) {
        // Parse success and failure reports subtract this from the current time.
        final long parseXmlStartTime = System.currentTimeMillis();
        // The key joins the XML with the placement id, so the same VAST at two placements gets two
        // cache entries.
        final String modelKey = vastTagXml + ad.getPosid();
        CacheUtil.get(modelKey, new CacheUtil.DiskLruCacheGetListener() {
            @Override
            public void onGet(String key, InputStream inputStream) {
                if (inputStream != null && !TextUtils.isEmpty(key)) {
                    Object object = VastUtils.deserialize(inputStream);
                    if (object != null && object instanceof VastModel) {
                        VastModel vastModel = (VastModel) object;
                        boolean isExpire = vastModel.hasExpired(key);
                        Log.d(TAG, "vast:model has expired:" + isExpire + ",key =" + MD5Util.md5(key));
                        if (!isExpire) {
                            brandSplashAd.doReport(Const.Event.PARSE_START, 0, 0L);
                            brandSplashAd.doReport(Const.Event.PARSE_SUCCESS, 0, 0L);
                            // The from-cache flag and the ad are set on the stored model before it
                            // is handed on.
                            vastModel.setIsXmlFromCache(true);
                            vastModel.setAd(ad);
                            callback.onSuccess(vastModel);
                            return;
                        }
                    }
                }
                // Reached when the entry is missing, unreadable, not a VastModel or expired;
                // removing the key keeps a stale entry from being read again.
                Log.d(TAG, "vast:to remove this key:" + MD5Util.md5(key));
                CacheUtil.remove(key);
                // Without a usable cache entry, parsing is skipped when video is limited to Wi-Fi
                // and Wi-Fi is off, unless the res type is 80; the fail report uses code 100.
                if (ad.getResType() != 80 && isVideoOnlyUseCache(context, brandSplashAd)) {
                    Log.d(TAG, "brand:is not wifi, do not parse xml");
                    callback.onFailed(InternalAdError.NOT_WIFI_ERROR);
                    brandSplashAd.doReport(Const.Event.PARSE_FAIL, 100, 0L);

                } else {
                    brandSplashAd.doReport(Const.Event.PARSE_START, 0, 0L);
                    VastXmlParse vastXmlParse = new VastXmlParse();
                    vastXmlParse.setAd(ad);
                    vastXmlParse.parseXml(vastTagXml, new VastXmlParse.IParseVastListener() {
                        @Override
                        public void parseSuccess(VastModel vastModel) {
                            brandSplashAd.doReport(Const.Event.PARSE_SUCCESS, 0, System.currentTimeMillis() - parseXmlStartTime);
                            vastModel.setAd(ad);
                            vastModel.setIsXmlFromCache(false);
                            // The model is written under the same key used for lookup; onSuccess
                            // is called after the write is requested, without depending on its
                            // status. A put status of 1 records the current time against the key's
                            // MD5 in VastUtils.
                            CacheUtil.putSerializable(modelKey, vastModel, new CacheUtil.DiskLruCachePutListener() {
                                @Override
                                public void onPut(String key, int status) {
                                    if (status == 1) {
                                        VastUtils.update(MD5Util.md5(key), System.currentTimeMillis());
                                    }
                                }
                            });
                            callback.onSuccess(vastModel);
                        }

                        @Override
                        public void parseFail(VastModel vastModel, InternalAdError error, int postError) {
                            // The parser may hand back a partial model; when it does, its video
                            // URL goes into the fail report and its error code is sent through
                            // VastAgent.
                            String url = vastModel != null ? vastModel.getVideolUrl(context) : null;

                            if (vastModel != null) {
                                VastAgent.reportError(vastModel, postError);
                            }
                            brandSplashAd.doReport(Const.Event.PARSE_FAIL, error.getErrorCode(), System.currentTimeMillis() - parseXmlStartTime, 0L, url);
                            callback.onFailed(error);
                        }
                    });
                }
            }
        });
    }


    private interface VastParseCallback {
        void onSuccess(VastModel vastModel);

        void onFailed(InternalAdError error);
    }

    /**
     * 视频链接的素材类型
     */
    public static String getMediaType(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // Returns the trimmed text after the last dot of the last path segment, without the query
        // or fragment. For example, "clip.mp4?x=1" gives "mp4", a segment with no dot gives "",
        // and "a.b." gives "b" because split drops trailing empty strings.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || !name.contains(".")) {
            return "";
        }
        String[] arr = name.split("\\.");
        String type = "";
        if (arr.length > 0) {
            type = arr[arr.length - 1];
        }
        return type.trim();
    }

    /**
     * Both notifiers post to the UI thread, so the listener never runs on the thread that finished
     * the fetch; loadListener must be non-null.
     */
    private static void notifySuccess(final VCAdMaterialLoadListener loadListener, final HashMap<String, String> materialMap, final VastModel vastModel) {
        ThreadHelper.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadListener.onSuccess(materialMap, vastModel);
            }
        });
    }

    private static void notifyFailed(final VCAdMaterialLoadListener loadListener, final InternalAdError error) {
        ThreadHelper.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadListener.onFailed(error);
            }
        });
    }


    /**
     * Receives the load result on the UI thread; the map pairs the ad's html string with the
     * cached video path.
     */
    public interface VCAdMaterialLoadListener {
        void onSuccess(HashMap<String, String> materialMap, VastModel vastModel);

        void onFailed(InternalAdError error);
    }


}
