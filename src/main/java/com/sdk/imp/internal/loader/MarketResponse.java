package com.sdk.imp.internal.loader;

import com.sdk.utils.Commons;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ad server's answer: {"code":0,"offset":n,"ads":[ad objects, see AdUtil.Colums]}; code 0
 * means success. A response built from the cache is a success.
 */
public class MarketResponse {
    private int mCode;
    private int mOffset;
    private final List<Ad> mAds = new ArrayList<>();

    public MarketResponse() {
    }

    public MarketResponse(MarketResponse other) {
        mCode = other.mCode;
        mOffset = other.mOffset;
        mAds.addAll(other.mAds);
    }

    public List<Ad> ads() {
        return mAds;
    }

    public void addAds(List<Ad> ads) {
        mAds.addAll(ads);
    }

    public boolean success() {
        return mCode == 0;
    }

    public int offset() {
        return mOffset;
    }

    /** Parses the server's text; null (error 116) when it is not a response object. */
    public static MarketResponse fromJson(String posid, String json, SDKError error) {
        try {
            JSONObject obj = new JSONObject(json);
            MarketResponse response = new MarketResponse();
            response.mCode = obj.optInt("code", -1);
            response.mOffset = obj.optInt("offset", 0);
            JSONArray ads = obj.optJSONArray("ads");
            if (ads != null) {
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject adObj = ads.optJSONObject(i);
                    if (adObj != null) {
                        response.mAds.add(AdUtil.fromJSONObject(posid, adObj));
                    }
                }
            }
            return response;
        } catch (Exception e) {
            SDKError.setErrorCode(error, 116);
            return null;
        }
    }

    /**
     * Drops, in place, the network ads that cannot be served: not in normal status, outside
     * their st/et window (for a preload only their end counts), or of an mtType not handled.
     */
    public static void filterAdsNet(List<Ad> ads, boolean isPreload) {
        Iterator<Ad> it = ads.iterator();
        while (it.hasNext()) {
            Ad ad = it.next();
            if (ad == null || !ad.isStatusNormal() || !ad.isMtTypeAvail()) {
                it.remove();
            } else if (!Commons.checkStEtIsNull(ad.getExtension())
                    && !Commons.checkAdAttributeStEt(ad.getExtension(), false, isPreload)) {
                it.remove();
            }
        }
    }
}
