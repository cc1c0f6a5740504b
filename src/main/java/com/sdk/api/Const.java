package com.sdk.api;

/**
 * Constants of the SDK. Event names are sent as is (name()) in the event reports (BrandReport).
 */
public class Const {

    public enum Event {
        // native / common loads
        LOAD, LOADED, LOADFAIL,
        LOAD_PICKS_AD_START, LOAD_PICKS_AD_SUCCESS, LOAD_PICKS_AD_FAIL,
        // ad request (AppLoader)
        START_NET_REQUEST,
        LOAD_PICKS_CACHE_SUCCESS, LOAD_PICKS_CACHE_FAIL,
        LOAD_PICKS_NET_SUCCESS, LOAD_PICKS_NET_FAIL,
        // banner
        BannerView_loadAd, BannerView_onLoaded, BannerView_onFailed, BannerView_onClicked,
        BannerView_onAdPrepared, BannerView_onAdPrepareFail,
        BannerViewController_loadAd, BannerViewController_loadBannerFromAd,
        BannerViewController_onAdLoaded, BannerViewController_onFailed,
        BannerViewController_parseHtmlData,
        // brand video
        BS_LOAD, BS_LOAD_SUCCESS, BS_LOAD_FAIL,
        BS_PRELOAD, BS_PRELOAD_SUCCESS, BS_PRELOAD_FAIL,
        BS_IMPRESSION, BS_SKIP, BS_LEARN_MORE, BS_REPLAY, BS_FINISHED, BS_PLAYBACK_ERROR,
        // material
        PARSE_START, PARSE_SUCCESS, PARSE_FAIL,
        DOWNLOAD_START, DOWNLOAD_SUCCESS, DOWNLOAD_FAIL,
        GET_VIEW, CLICKED, REPORT_CLICK
    }
}
