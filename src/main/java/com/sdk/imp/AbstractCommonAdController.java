package com.sdk.imp;

import android.content.Context;
import android.view.View;

import com.sdk.imp.internal.CommonAdSupportInterface;
import com.sdk.imp.internal.loader.Ad;

/**
 * Base of the controllers CommonAdControllerCenter picks per ad style: each one turns an Ad into a
 * view and reports what happens to it through the CommonAdControlInterface.
 */
public abstract class AbstractCommonAdController {

    protected Context mContext;
    protected String mPosid;
    protected CommonAdControlInterface mCommonAdControlCallBack;
    /**
     * The api object (NativeAd, BannerView...) that loads the ad handed to adControl.
     */
    protected CommonAdSupportInterface mCommonAdInt;

    public AbstractCommonAdController(Context context, String posid, CommonAdControlInterface controlInterface) {
        mContext = context;
        mPosid = posid;
        mCommonAdControlCallBack = controlInterface;
    }

    public abstract void adControl(Ad ad);

    /**
     * False until a controller knows its ad can be shown.
     */
    public boolean canShow() {
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * Only controllers that play sound use it.
     */
    public void setDefaultMute(boolean defaultMute) {
    }

    public interface CommonAdControlInterface {
        void onViewPrepared(View view);

        void onViewPrepareFailed(int errorCode);

        void onImpresssion();

        void onAdClick();

        void onWebViewReady();
    }
}
