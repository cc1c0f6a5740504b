/*
 * Shows a rewarded video ad full screen and, when the video ends, hands off to
 * VideoAdDetailActivity. The static startActivity stores the ad in a static field, picks the
 * orientation from the splash view's type and launches the activity with mute and orientation
 * extras. onCreate takes the ad from that static field, clears it, wires this class's card
 * listener and places the ad's splash view in the layout; lifecycle calls are forwarded to the
 * card ad. So startActivity must run before each creation, and sListener must be set beforehand to
 * receive show and failure callbacks.
 */
package com.sdk.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sdk.api.IncentiveVideoAd;
import com.sdk.api.R;
import com.sdk.api.VideoCardAd;
import com.sdk.utils.Logger;
import com.sdk.utils.ThreadHelper;

public class IncentiveVideoPlayActivity extends Activity {
    public static final String TAG = "IncentiveVideoPlayActivity";

    private static final String KEY_MUTED = "key_muted";
    private static final String KEY_ORIENTATION = "key_orientation";
    /**
     * Static, so it outlives one instance: set in onCreate from the ad, read by the view click
     * handler and passed on to the detail activity in jumpToDetail.
     */
    private static IncentiveVideoAd.IncentiveUserBehaviorListener mUserBehaviorListener = null;

    private RelativeLayout mRootView;

    private VideoCardAd mBrandVideoCardAd;
    private VastModel mVastModel;
    private VastAgent mVastAgent;
    private boolean mIsMutedByDefault = false;

    /**
     * Hand-off from startActivity to onCreate; it is nulled once consumed, so a later onCreate
     * with no new startActivity takes the "no cache ad" failure path.
     */
    private static IncentiveVideoAd sIncentiveVideoAd;
    /**
     * Only rewritten when the ad has a splash view, otherwise it keeps the previous call's value;
     * it sets both this activity's orientation and the detail activity's.
     */
    private static boolean isLandscape;

    public static void setIncentiveVideoAdListener(IncentiveVideoAd.IncentiveVideoAdListener listener) {
        sListener = listener;
    }

    private static IncentiveVideoAd.IncentiveVideoAdListener sListener;

    /**
     * Returns false only for a null context or ad; true means the intent was sent, not that the ad
     * will show, since onCreate can still fail and finish.
     */
    public static boolean startActivity(Context context, IncentiveVideoAd incentiveVideoAd, boolean muted) {
        if (context == null || incentiveVideoAd == null) {
            return false;
        }

        sIncentiveVideoAd = incentiveVideoAd;
        if (sIncentiveVideoAd != null
            && sIncentiveVideoAd.getVideoCardAd() != null
            && sIncentiveVideoAd.getVideoCardAd().getSplashView() != null) {
            View view = sIncentiveVideoAd.getVideoCardAd().getSplashView();
            // A splash view of type VCViewL selects landscape; any other view type selects
            // portrait.
            if (view instanceof VCViewL) {
                isLandscape = true;
            } else {
                isLandscape = false;
            }
        }

        Intent intent = new Intent(context, IncentiveVideoPlayActivity.class);
        intent.putExtra(KEY_MUTED, muted);
        intent.putExtra(KEY_ORIENTATION, isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Required when the context is not an Activity, because Android rejects starting an
        // activity from such a context without a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "video activity:onCreate");

        setRequestedOrientation(getIntent().getIntExtra(KEY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        setContentView(R.layout.activity_incentive_video);
        // If state of sdk is abnormal.
        if (sIncentiveVideoAd == null
            || sIncentiveVideoAd.getVideoCardAd() == null
            || sIncentiveVideoAd.getVideoCardAd().getVastModel() == null
            || sIncentiveVideoAd.getVideoCardAd().getVastAgent() == null) {
            // The failure callback is posted to the UI thread, and finish runs whether or not a
            // listener is set.
            if (sListener != null) {
                ThreadHelper.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sListener.onViewShowFail("no cache ad");
                    }
                });
            }
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(KEY_MUTED)) {
            mIsMutedByDefault = intent.getBooleanExtra(KEY_MUTED, false);
        }

        mBrandVideoCardAd = sIncentiveVideoAd.getVideoCardAd();
        mUserBehaviorListener = sIncentiveVideoAd.getUserBehaviorListener();
        // Dropping the static reference leaves this instance as the only holder of the card ad,
        // which onDestroy later destroys.
        sIncentiveVideoAd = null;

        // The listener must be attached before the view is shown so that onImpression and
        // onFinished reach this activity.
        mBrandVideoCardAd.setSplashAdListener(mBrandVideoCardAdListener);
        if (mIsMutedByDefault) {
            mBrandVideoCardAd.mute();
        } else {
            mBrandVideoCardAd.unmute();
        }

        mVastModel = mBrandVideoCardAd.getVastModel();
        mVastAgent = mBrandVideoCardAd.getVastAgent();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);

        initView();
    }

    private void initView() {
        // Relies on mBrandVideoCardAd having been set in onCreate; removeAllViews clears any
        // placeholder children from the layout.
        mRootView = (RelativeLayout) findViewById(R.id.full_screen_brand_root_view);
        mRootView.removeAllViews();

        // The cast requires the splash view to be a VCViewBase, otherwise a ClassCastException is
        // thrown here.
        VCViewBase vcViewBase = (VCViewBase) mBrandVideoCardAd.getSplashView();

        vcViewBase.setOnViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserBehaviorListener != null) {
                    mUserBehaviorListener.onVideoClicked();
                }
            }
        });

        mRootView.addView(vcViewBase);

        // Calculate video aspect ratio.
        if (mVastModel != null) {
            VastModel.MediaFile mediaFile = mVastModel.getBestMediaFile(this);
            if (mediaFile != null) {
                int videoWidth = mediaFile.getVideoWidth();
                int videoHeight = mediaFile.getVideoHeight();
                // For example, a 1280x720 file gives about 1.78; float division means a height of
                // 0 yields Infinity (or NaN for 0/0) rather than an exception.
                mBrandVideoCardAd.setVideoAspectRatio((float) videoWidth / (float) videoHeight);
            } else {
                // With no usable media file, error code 403 is reported against the model and the
                // aspect ratio is left unset.
                VastAgent.reportError(mVastModel, 403);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(TAG, "video activity:onResume");
        // Null when onCreate took the early-exit path, so each lifecycle forward is guarded.
        if (mBrandVideoCardAd != null) {
            mBrandVideoCardAd.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.d(TAG, "video activity: onPause");
        if (mBrandVideoCardAd != null) {
            mBrandVideoCardAd.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.d(TAG, "video activity:onDestroy");
        if (mBrandVideoCardAd != null) {
            mBrandVideoCardAd.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //屏蔽掉返回，以免误操作关闭Activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //禁止back键生效
            return false;
        }
        // Only keys other than back reach the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        Logger.d(TAG, "video activity:finish");
        super.finish();
    }

    /**
     * Does nothing, and the activity stays open, when mVastAgent is null. Otherwise the listeners
     * are handed over before the detail activity starts, and finishing here leads onDestroy to
     * destroy the card ad.
     */
    private void jumpToDetail() {
        if (mVastAgent != null) {
            VideoAdDetailActivity.setIncentiveVideoAdListener(sListener, mUserBehaviorListener);
            VideoAdDetailActivity.startActivity(this, mVastAgent, isLandscape);
            finish();
        }
    }

    /**
     * Only impression and finish events act; the other callbacks are deliberately empty.
     */
    private VideoCardAd.BrandVideoCardAdListener mBrandVideoCardAdListener = new VideoCardAd.BrandVideoCardAdListener() {
        @Override
        public void onKeyPercentProgress(float percentProgress) {
        }

        @Override
        public void onLearnMore(String url) {

        }

        @Override
        public void onReplay() {

        }

        @Override
        public void onImpression() {
            if (sListener != null) {
                ThreadHelper.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sListener.onAdShow();
                    }
                });
            }
        }

        @Override
        public void onSkip() {
        }

        @Override
        public void onFinished() {
            // The end of the video is the only trigger for the detail page.
            jumpToDetail();
        }
    };
}
