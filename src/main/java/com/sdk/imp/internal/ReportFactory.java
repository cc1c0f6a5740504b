/*
 * Sends ad tracking pings and keeps per-ad show counts up to date. Every public report overload
 * funnels into internal, which acts only when the ad is non-null and posId and eventType are
 * non-empty. A view event pings the third-party impression URLs and then updates the stored
 * status, a click event pings the click-tracking URLs, and any other event type does nothing here.
 * reportTracking reads a JSON array of URLs, appends one shared query string to each through
 * addParams and hands each to ParseUrlUtils. updateAdStatus adjusts the show count through
 * MarketConfig and persists the ad through MarketStorage.
 */
package com.sdk.imp.internal;

import android.os.Build;
import android.text.TextUtils;

import com.sdk.api.AdSdk;
import com.sdk.api.AdStatus;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.imp.internal.loader.MarketStorage;
import com.sdk.imp.webview.UrlParseResult;
import com.sdk.utils.Commons;
import com.sdk.utils.Logger;
import com.sdk.utils.Networking;
import com.sdk.utils.internal.ParseUrlUtils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;

public class ReportFactory {

    public static final String VIEW = "view";// 展示
    public static final String CLICK = "click";// 被点击
    public static final String DOWN_SUCCESS = "down_success";// 下载成功
    public static final String INSTALL_SUCCESS = "install_success";// 安装完成
    public static final String CLICK_FAILED = "click_failed";// 点击触发跳转失败
    public static final String URL_REDIRECTED = "url_redirected";// 点击触发跳转结果url
    public static final String INSERTVIEW = "insertview";// 广告变为曝光状态

    public static final String WORLD_INSTALL = "world_install";// WORLD 安装上报

    // vast
    public static final String VAST_PARSE_START = "vast_parse_start";// 广告开始解析
    public static final String VAST_PARSE_END = "vast_parse_end";// 广告解析完毕
    public static final String VAST_PLAY = "vast_play";// 广告开始播放
    public static final String VAST_CLICK = "vast_click";// 视频点击

    // detail page
    public static final String JUMP_DETAIL_PAGE = "jump_detail_page";
    public static final String DETAIL_CLICK = "detail_click";
    public static final String DETAIL_PAGE_SHOW = "detail_page_show";
    public static final String DETAIL_PAGE_CLOSE = "detail_page_close";

    public static final String MPA_SHOW = "mpa_show";
    public static final String MPA_CLICK = "mpa_click";

    public static void report(String eventType, Ad ad, String posId, String type) {
        report(eventType, ad, posId, type, null);
    }

    public static void report(String eventType, Ad ad, String posId, String type, Map<String, String> map) {
        report(eventType, ad, posId, type, map, null, null, 0);
    }

    public static void reportForMpa(String eventType, Ad ad, String posId, String type, Map<String, String> map, int adCount) {
        report(eventType, ad, posId, type, map, null, null, adCount);
    }

    public static void report(String eventType, Ad ad, String posId, String type, Map<String, String> map, String playPutTime, String reportActivityName, int adCount) {
        internal(eventType, ad, posId, type, map, playPutTime, reportActivityName, adCount, null);
    }

    /**
     * The ad is null-checked first because its own posid replaces the posId argument, and getPosid
     * would otherwise be called on null.
     */
    public static void report(String eventType, Ad ad, Map<String, String> map, Networking.HttpListener listener) {
        if (ad == null) return;
        internal(eventType, ad, ad.getPosid(), null, map, null, null, 0, listener);
    }

    private static void internal(String eventType, Ad ad, String posId, String type, Map<String, String> map, String playPutTime, String reportActivityName, int adCount, Networking.HttpListener listener) {
        boolean isReport = ad != null && !TextUtils.isEmpty(posId) && !TextUtils.isEmpty(eventType);
        if (!isReport) return;

        // The view branch updates status after the pings are started, so an empty impression URL
        // list still counts the show.
        if (VIEW.equals(eventType)) {
            // view
            reportTracking(ad.getThirdImpUrl());
            updateAdStatus(posId, ad);
        } else if (CLICK.equals(eventType)) {
            // click
            reportTracking(ad.getClickTrackingUrl());
        }
    }

    public static void updateAdStatus(String posId, Ad ad) {
        updateAdStatus(posId, ad, null);
    }

    /**
     * A non-null adStatus only writes its mValue and skips the count logic. Otherwise sday and
     * eday are treated as seconds: with sday 100, eday 200 and the clock at 150000 ms, the counter
     * keyed by appId and eday is incremented and read back. Outside that window the show count
     * becomes 1 and the counter is reset. An imp of -1 also sets 1, while other non-positive imp
     * values leave the show count as it is.
     */
    public static void updateAdStatus(String posId, Ad ad, AdStatus adStatus) {
        if (ad == null) return;
        if (adStatus != null) {
            ad.setStatus(adStatus.mValue);
        } else {
            if (ad.getImp() > 0) {
                //展示+1
                if (ad.getEday() * 1000L >= System.currentTimeMillis()
                        && ad.getSday() * 1000L <= System.currentTimeMillis()) {
                    // 增加当前时间段展示次数
                    MarketConfig.increaseShownNumber(ad.getAppId(), ad.getEday());
                    ad.setShow(MarketConfig.getShownNumber(ad.getAppId(), ad.getEday()));
                } else {
                    ad.setShow(1);
                    MarketConfig.resetShownNumber(ad.getAppId(), ad.getEday());
                }
            } else if (ad.getImp() == -1) {
                //已展示次数置为1
                ad.setShow(1);
            }
        }
        // Persisting happens on every non-null path, including the explicit-status path.
        MarketStorage.getInstance().updateAdStatus(posId, ad);
        Logger.d("updateDatabases" + ",thread name:" + Thread.currentThread().getName() + "ad title:" + ad.getTitle());
    }

    public static void reportTracking(String urlStr) {
        // Empty input and the literal text "null" are skipped before parsing.
        if (!TextUtils.isEmpty(urlStr) && !"null".equals(urlStr)) {
            try {
                // Input that is not a JSON array throws here and is caught below, so no URL is
                // requested.
                JSONArray objs = new JSONArray(urlStr);
                // The query string is built once per call and shared by every URL in the array.
                final StringBuffer sb = new StringBuffer();
                try {
                    // If encoding fails, bud is left out, so the string starts with "&mod=" and
                    // addParams yields "?&mod=...".
                    sb.append("bud=").append(URLEncoder.encode(Commons.getPackageName(AdSdk.getContext()), "UTF-8"));
                } catch (Exception e) {
                }
                // model
                sb.append("&mod=").append(Commons.getSystemPropertyOrModel("ro.product.model", "unknow"));
                // version
                sb.append("&osv=").append(Build.VERSION.SDK_INT);
                // library version
                sb.append("&sv=").append("1.0.20");
                int len = objs.length();
                if (len > 0) {
                    String url;
                    for (int i = 0; i < len; i++) {
                        url = objs.getString(i);
                        if (url != null) {
                            // The callback is empty, so whatever the parse finds is not used.
                            new ParseUrlUtils(addParams(url, sb.toString()), new ParseUrlUtils.UrlParseListener() {

                                @Override
                                public void onGetGooglePlayUrl(UrlParseResult result) {

                                }
                            }).parse();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String addParams(String url, String params) {
        if (!TextUtils.isEmpty(url)) {
            if (url.trim().endsWith("?")) {
                url = url + params;
            } else if (url.trim().contains("?")) {
                url += "&" + params;
            } else {
                url += "?" + params;
            }
        }
        return url;
    }
}
