/*
 * adControl makes a VideoCardAd that turns its impression and learn-more events into onImpresssion
 * and onAdClick, then loads the ad into it. On success the stored mute choice is reapplied, the
 * card is wrapped with the text and button, and the result goes to onViewPrepared; on failure the
 * error code is passed on. setDefaultMute can be called before any card exists. Lifecycle calls
 * reach the card only while one exists.
 */
package com.sdk.imp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sdk.api.InternalAdError;
import com.sdk.api.R;
import com.sdk.api.VideoCardAd;
import com.sdk.imp.download.FileFetcher;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.utils.Logger;

/**
 * Shows a video-style ad (app show type 3) in a CommonAdView: the ad's material goes through
 * VideoCardAd.loadCommonAd, and the video card is placed in common_video_ad_layout above the ad's
 * icon, title, description and call-to-action button.
 */
public class CommonVideoAdController extends AbstractCommonAdController {

    /**
     * Replaced by each adControl call; null until the first one.
     */
    private VideoCardAd mVideoCardAd;
    /**
     * Starts muted. The value is kept so that a choice made before the card exists takes effect
     * when it loads.
     */
    private boolean mDefaultMute = true;

    public CommonVideoAdController(Context context, String posid, CommonAdControlInterface controlInterface) {
        super(context, posid, controlInterface);
    }

    @Override
    public boolean canShow() {
        return mVideoCardAd != null && mVideoCardAd.canShow();
    }

    @Override
    public void adControl(final Ad ad) {
        // Skip, replay, finish and progress events are not passed on.
        mVideoCardAd = new VideoCardAd(mContext, mPosid, new VideoCardAd.BrandVideoCardAdListener() {
            @Override
            public void onImpression() {
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onImpresssion();
                }
            }

            @Override
            public void onLearnMore(String url) {
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onAdClick();
                }
            }

            @Override
            public void onSkip() {
            }

            @Override
            public void onReplay() {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onKeyPercentProgress(float percent) {
            }
        });
        mVideoCardAd.loadCommonAd(ad, new VideoCardAd.VideoCardAdLoadListener() {
            @Override
            public void onLoadSuccess(View adView, int appShowType, int pcache) {
                Logger.d("CommonAdView", "CommonVideoAdController onLoadSuccess");
                // Applies the stored choice now that the card is loaded, since setDefaultMute may
                // have been called before it existed.
                setDefaultMute(mDefaultMute);
                View view = buildView(adView, ad);
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onViewPrepared(view);
                }
            }

            @Override
            public void onFailed(int errorCode) {
                Logger.d("CommonAdView", "CommonVideoAdController onFailed:" + errorCode);
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onViewPrepareFailed(errorCode);
                }
            }
        });
    }

    private View buildView(View cardView, Ad ad) {
        ViewGroup root = (ViewGroup) View.inflate(mContext, R.layout.common_video_ad_layout, null);
        // Inserted as the first child, ahead of the layout's own views.
        root.addView(cardView, 0);
        VastModel vastModel = mVideoCardAd.getVastModel();
        // The VAST title and description win; the Ad's own values are used when the VAST ones are
        // null or empty.
        String title = !TextUtils.isEmpty(vastModel.getAdTitle()) ? vastModel.getAdTitle() : ad.getTitle();
        String desc = !TextUtils.isEmpty(vastModel.getDescription()) ? vastModel.getDescription() : ad.getDesc();
        ((TextView) root.findViewById(R.id.video_title)).setText(title);
        ((TextView) root.findViewById(R.id.video_desc)).setText(desc);
        Button cta = (Button) root.findViewById(R.id.video_cta);
        String buttonTxt = !TextUtils.isEmpty(vastModel.getButtonTxt()) ? vastModel.getButtonTxt() : ad.getButtonTxt();
        // When both button texts are empty, the button keeps its text from the layout.
        if (!TextUtils.isEmpty(buttonTxt)) {
            cta.setText(buttonTxt);
        }
        cta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no VastAgent, the click only reaches onAdClick. Otherwise it also opens the
                // target URL and reports CLICK_TRACKING with the video's duration.
                VastAgent vastAgent = mVideoCardAd.getVastAgent();
                if (vastAgent != null) {
                    vastAgent.goTartgetUrl(mContext);
                    vastAgent.reportEvent(VastAgent.ReportEvent.CLICK_TRACKING, vastAgent.getDuration(), 0);
                }
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onAdClick();
                }
            }
        });
        // The icon was fetched into the cache with the video's material.
        final ImageView icon = (ImageView) root.findViewById(R.id.video_icon_image);
        String iconUrl = vastModel.getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            FileFetcher.fetch(mContext, iconUrl, false, new FileFetcher.FetchListener() {
                @Override
                public void onComplete(String url, String filePath, boolean isFromCache) {
                    // decodeFile gives null for an unreadable file, and a null bitmap clears the
                    // image. A failed fetch leaves the icon as the layout set it.
                    icon.setImageBitmap(BitmapFactory.decodeFile(filePath));
                }

                @Override
                public void onFailed(String url, InternalAdError error) {
                }
            });
        }
        return root;
    }

    @Override
    public void setDefaultMute(boolean defaultMute) {
        mDefaultMute = defaultMute;
        // Before adControl the choice is only stored, and onLoadSuccess applies it later.
        if (mVideoCardAd == null) {
            return;
        }
        if (defaultMute) {
            mVideoCardAd.mute();
        } else {
            mVideoCardAd.unmute();
        }
    }

    @Override
    public void onPause() {
        // Does nothing until adControl has created a card.
        if (mVideoCardAd != null) {
            mVideoCardAd.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mVideoCardAd != null) {
            mVideoCardAd.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (mVideoCardAd != null) {
            mVideoCardAd.destroy();
        }
    }
}
