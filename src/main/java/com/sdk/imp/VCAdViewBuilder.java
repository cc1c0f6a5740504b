/*
 * Chooses and builds the view for a video card ad. It rejects null arguments and show types other
 * than 3, builds a landscape view when width is at least height and a portrait one otherwise, and
 * returns the view only if its build succeeds.
 */
package com.sdk.imp;

import android.content.Context;

import com.sdk.api.VideoCardAd;
import com.sdk.imp.internal.loader.Ad;

import java.util.HashMap;

public class VCAdViewBuilder {
    public static VCViewBase createSplashView(Context context, VideoCardAd brandSplashAd, Ad ad, HashMap<String,String> entityHashMap, VastModel vastModel, VideoCardAd.BrandVideoCardAdListener listener, UIConfig uiConfig,String lockPkg) {
        if(context == null ||brandSplashAd ==null ||ad ==null || entityHashMap ==null || listener ==null){
            return null;
        }
        if(ad.getAppShowType() != 3){
            return null;
        }
        // Equal sides count as landscape; a 640 by 640 ad takes the VCViewL path.
        if(ad.getWidth() >= ad.getHeight()){
            VCViewL vcViewL =new VCViewL(context,uiConfig);
            vcViewL.setListener(listener);
            if(vcViewL.build(brandSplashAd,brandSplashAd.getPosId(),ad,entityHashMap,vastModel,lockPkg)){
                return vcViewL;
            }
        }else {
            VCViewP vcViewP = new VCViewP(context,uiConfig);
            vcViewP.setListener(listener);
            if(vcViewP.build(brandSplashAd,brandSplashAd.getPosId(),ad,entityHashMap,vastModel,lockPkg)){
                return vcViewP;
            }
        }
        // Reached when build returns false, so callers must handle null.
        return null;
    }
}
