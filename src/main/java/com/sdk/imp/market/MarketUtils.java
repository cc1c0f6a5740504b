/*
 * Opens an ad after a click. The reporting entry copies the caller's extras, adds click_from,
 * reports CLICKED through BrandReport and hands over to openOrDownloadAdNoReport, which picks one
 * target. The listener's callback runs before any target is opened, whichever target is chosen.
 */
package com.sdk.imp.market;

import android.content.Context;
import android.text.TextUtils;

import com.sdk.api.Const;
import com.sdk.imp.internal.BrandReport;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.webview.MarketAppWebActivity;
import com.sdk.imp.webview.UrlParseResult;
import com.sdk.utils.Commons;
import com.sdk.utils.ThreadHelper;
import com.sdk.utils.internal.ParseUrlUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens an ad's target: its deep link when the app takes it, else by mtType the landing page in
 * MarketAppWebActivity (8), the browser (2), or the store (others): a store link is opened
 * directly, any other click URL is first followed through its redirects to the store link.
 */
public class MarketUtils {

    public interface DiaLogListener {
        void onHandleDialogPositive();
    }

    public static void openOrDownloadAdNoDialog(Context context, String posId, Ad ad, String tabId,
                                                Map<String, String> extras, String from) {
        openOrDownloadAdNoDialog(context, posId, ad, tabId, extras, from, null);
    }

    /** Opens the target at once (no download dialog) and reports the CLICKED event. */
    public static void openOrDownloadAdNoDialog(Context context, String posId, Ad ad, String tabId,
                                                Map<String, String> extras, String from,
                                                DiaLogListener listener) {
        if (context == null || ad == null) return;
        // A new map leaves the caller's extras unchanged when click_from is added.
        Map<String, String> map = new HashMap<>();
        if (extras != null) {
            map.putAll(extras);
        }
        if (!TextUtils.isEmpty(from)) {
            map.put("click_from", from);
        }
        BrandReport.report(Const.Event.CLICKED, ad, posId, 0, 0L, map);
        openOrDownloadAdNoReport(context, posId, ad, listener);
    }

    public static void openOrDownloadAdNoReport(final Context context, String posId, final Ad ad,
                                                DiaLogListener listener) {
        if (context == null || ad == null) return;
        if (listener != null) {
            listener.onHandleDialogPositive();
        }
        // All three must hold: a deep link, the package present, and the app opening. If any of
        // them fails, the mtType rules below decide.
        if (!TextUtils.isEmpty(ad.getDeepLink())
                && Commons.isHasPackageContainSysApp(context, ad.getPkg(), true)
                && Commons.openAppByDeeplink(context, ad.getPkg(), ad.getDeepLink())) {
            return;
        }
        String url = ad.getPkgUrl();
        if (ad.getMtType() == Ad.MT_TYPE_WEBVIEW) {
            // An empty land_url falls back to pkgUrl.
            String land = TextUtils.isEmpty(ad.getLand_url()) ? url : ad.getLand_url();
            MarketAppWebActivity.startActivity(context, land, ad.getTitle());
        } else if (ad.getMtType() == Ad.MT_TYPE_BROWSER) {
            Commons.openUriByBrowser(context, url, null);
        } else if (TextUtils.isEmpty(url)) {
            Commons.openGooglePlayByUrl("market://details?id=" + ad.getPkg(), context, ad);
        } else if (Commons.isGooglePlayUrl(url)) {
            Commons.openGooglePlayByUrl(url, context, ad);
        } else {
            new ParseUrlUtils(url, new ParseUrlUtils.UrlParseListener() {
                @Override
                public void onGetGooglePlayUrl(final UrlParseResult result) {
                    // The store is opened on the UI thread, whichever thread delivers the result.
                    ThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If resolution gives nothing or a URL that is not a store URL, the
                            // package's details page opens instead, so the click still goes to the
                            // store.
                            if (result != null && Commons.isGooglePlayUrl(result.url)) {
                                Commons.openGooglePlayByUrl(result.url, context, ad);
                            } else {
                                Commons.openGooglePlayByUrl("market://details?id=" + ad.getPkg(), context, ad);
                            }
                        }
                    });
                }
            }).parse();
        }
    }
}
