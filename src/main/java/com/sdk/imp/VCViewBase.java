/*
 * Declares what every video card view offers: pause, resume and destroy, mute and unmute, a click
 * listener, the video aspect ratio, the VastAgent behind playback, and one getter for each control
 * that UIConfig holds a Config for.
 */
package com.sdk.imp;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The video card view that VCAdViewBuilder builds (VCViewL landscape, VCViewP portrait) and that
 * VideoCardAd and IncentiveVideoPlayActivity drive.
 */
public abstract class VCViewBase extends RelativeLayout {

    public VCViewBase(Context context) {
        super(context);
    }

    public abstract void onPause();

    public abstract void onResume();

    public abstract void destroy();

    public abstract void mute();

    public abstract void unmute();

    public abstract void setOnViewClickListener(View.OnClickListener onViewClickListener);

    public abstract void setVideoAspectRatio(float ratio);

    public abstract VastAgent getVastAgent();

    public abstract View getSkipView();

    public abstract View getMuteView();

    public abstract View getReplayView();

    public abstract View getLearnMoreView();

    public abstract View getProgressBarView();

    public abstract View getSponsoredView();

    public abstract View getCountDownVIew();
}
