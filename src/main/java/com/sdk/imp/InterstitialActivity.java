/*
 * Shows an interstitial ad in a full-screen portrait activity whose close button stays hidden
 * during a countdown. The static startActivity stores the ad view, listener, countdown seconds and
 * background color in static fields, which onCreate reads; an optional banner view set through
 * setBannerView replaces the ad view in the container. A Timer ticks once a second and posts each
 * decrement to the UI thread, revealing the close button at zero. Dismissal is reported at most
 * once per instance through notifyDismiss, and onDestroy clears the static fields, so
 * startActivity must be called again before each showing.
 */
package com.sdk.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sdk.api.CommonAdView;
import com.sdk.api.InternalAdError;
import com.sdk.api.InterstitialAdListener;
import com.sdk.api.R;
import com.sdk.imp.download.FileFetcher;
import com.sdk.utils.DeviceUtils;
import com.sdk.utils.Logger;
import com.sdk.utils.ThreadHelper;

import java.util.Timer;
import java.util.TimerTask;

public class InterstitialActivity extends Activity {

    public static final int DOWNLOAD_MT_TYPE = 8;
    private static final String TAG = "PicksInterstitialActivity";
    private static CommonAdView sCommonAdView;
    private RelativeLayout rlRootView;
    private RelativeLayout mAdParentView;
    /**
     * Starts as opaque white, is overwritten by startActivity, and a value of 0 is replaced with
     * the resource color in onCreate.
     */
    private static int mBgColor = 0xFFFFFFFF;
    /**
     * mIsDismissed makes notifyDismiss run once per instance; mIsClicked is set by the ad's click
     * callback and read in onResume.
     */
    private volatile boolean mIsDismissed;
    private volatile boolean mIsClicked;
    private ImageView mAdCloseView;

    private Timer mCountDownTimer;
    /**
     * Per-instance working counter, copied in onCreate from the static mSeconds and decremented by
     * the timer.
     */
    private int mShowSeconds = 3;
    private static int mSeconds;
    private TextView mCountDownView;

    /**
     * When non-null, this view replaces the common ad view in the container; it is cleared in
     * onDestroy.
     */
    private static View sBannerView;

    private static InterstitialAdListener sInterstitialAdListener;

    /**
     * Returns silently on a null context or ad view; the static fields are shared, so the most
     * recent call's values are the ones the next onCreate sees.
     */
    public static void startActivity(Context context, CommonAdView commonAdView,
                                     InterstitialAdListener interstitialAdListener, int seconds, int bgColor) {
        if (context == null) {
            Logger.d(TAG, "context should not be null");
            return;
        }
        if (commonAdView == null) {
            Logger.e("InterstitialAd should be init before show");
            return;
        }
        mSeconds = seconds;

        sCommonAdView = commonAdView;
        mBgColor = bgColor;
        sInterstitialAdListener = interstitialAdListener;

        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.interstital);
        // requestWindowFeature must come before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_interstitial_new);
        // 0, the value callers pass when they set no color, falls back to the resource color. Any
        // other color is kept, including opaque ones, which are negative as an int.
        if (mBgColor == 0) {
            // The getColor overload that takes a theme exists only from API 23 (M); older devices
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBgColor = getResources().getColor(R.color.common_ad_default_bg, null);
            } else {
                mBgColor = getResources().getColor(R.color.common_ad_default_bg);
            }
        }
        ViewGroup rootView = (ViewGroup) findViewById(R.id.ll_ad_body_inner);
        rootView.setBackgroundColor(mBgColor);

        if (sCommonAdView == null) {
            finish();
            return;
        }

        // An impression is forwarded as onAdDisplayed; a click also sets mIsClicked, so the next
        // onResume closes the activity.
        sCommonAdView.setCommonAdLoadListener(new CommonAdView.CommonLoadListener() {

            @Override
            public void onAdFailed(CommonAdView view, int errorCode) {

            }

            public void onAdLoaded(CommonAdView view) {
            }

            public void onAdImpression() {
                if (sInterstitialAdListener != null) {
                    sInterstitialAdListener.onAdDisplayed();
                }
            }

            public void onAdClicked() {
                mIsClicked = true;
                if (sInterstitialAdListener != null) {
                    sInterstitialAdListener.onAdClicked();
                }
            }
        });

        // Must run before initUI, which reads mShowSeconds to decide whether to hide the close
        // button.
        mShowSeconds = mSeconds;
        initUI();
        fillCommonAdView();
        // fillCommonAdView runs first, and fillBanerView then clears the container, so a banner
        // view takes the ad view's place.
        if (sBannerView != null) {
            fillBanerView();
        }
    }

    public void initUI() {
        rlRootView = (RelativeLayout) findViewById(R.id.ll_ad_body_inner);
        mAdParentView = (RelativeLayout) findViewById(R.id.ll_ad_container);
        //init show close & close count down
        mAdCloseView = (ImageView) findViewById(R.id.iv_close);
        mAdCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyDismiss();
                finish();
            }
        });

        // With zero or negative seconds the close button stays visible from the start and no
        // countdown runs.
        if (mShowSeconds > 0) {
            mCountDownView = (TextView) findViewById(R.id.seconds_view);
            mCountDownView.setText(mShowSeconds + "s");
            mAdCloseView.setVisibility(View.GONE);
            startCountDown();
        }
    }

    //启动倒计时
    private synchronized void startCountDown() {
        // The null check on the timer ensures that repeated calls never start a second timer.
        if (mShowSeconds <= 0) {
            //不显示倒计时
            return;
        }
        if (mCountDownTimer == null) {
            // The timer is not a daemon thread. Each tick posts to the UI thread, so mShowSeconds
            // only changes there. With 3 seconds the view shows "3s" at once, then "2s", "1s" and
            // "0s" at one-second steps, after which the timer is cancelled and the close button
            // appears.
            mCountDownTimer = new Timer("native interstitial time count", false);
            mCountDownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mShowSeconds--;
                            if (mCountDownView != null) {
                                mCountDownView.setVisibility(View.VISIBLE);
                                mCountDownView.setText(String.format("%ds", mShowSeconds));
                            }

                            if (mShowSeconds <= 0) {
                                //倒计时结束
                                cancelCountDownTask();

                                showCloseBtn();
                            }
                        }
                    });
                }
            }, 1 * 1000, 1 * 1000);//1秒之后每秒执行一次

            //先显示一遍
            if (mCountDownView != null) {
                mCountDownView.setVisibility(View.VISIBLE);
                mCountDownView.setText(String.format("%ds", mShowSeconds));
            }
        }
    }

    private void showCloseBtn() {
        mAdCloseView.setVisibility(View.VISIBLE);
        mCountDownView.setVisibility(View.GONE);
    }

    //取消倒计时任务
    private synchronized void cancelCountDownTask() {
        // Nulling the field lets startCountDown create a fresh timer if called again; cancel also
        // makes repeated calls harmless.
        if (mCountDownTimer != null) {
            mCountDownTimer.purge();
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    private void fillBanerView() {
        mAdParentView.removeAllViews();
        // The banner is sized at a fixed 320x480 dp, converted to pixels for this device.
        mAdParentView.addView(sBannerView, new ViewGroup.LayoutParams(DeviceUtils.dipsToIntPixels(320, this), DeviceUtils.dipsToIntPixels(480, this)));
    }

    public void fillCommonAdView() {
        if (sCommonAdView != null) {
            mAdParentView.removeAllViews();
            mAdParentView.addView(sCommonAdView);
            sCommonAdView.setDefaultMute(false);
        } else {
            finish();
        }
    }

    public void loadImage(final Context context, final ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl) || imageView == null) {
            return;
        }

        // Fetch failures are ignored and leave the image view unchanged; if the file cannot be
        // decoded, decodeFile returns null and the image is cleared.
        FileFetcher.fetch(context, imageUrl, false, new FileFetcher.FetchListener() {
            @Override
            public void onComplete(String url, String filePath, boolean isHit) {
                imageView.setVisibility(View.VISIBLE);
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailed(String url, InternalAdError errorCode) {
            }
        });
    }

    public static void setBannerView(View view) {
        sBannerView = view;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the activity after a click, for example from a landing page, closes it and
        // reports the dismissal.
        if (mIsClicked) {
            if (rlRootView != null) {
                rlRootView.setVisibility(View.GONE);
            }
            finish();
            notifyDismiss();
            return;
        }
        // Portrait is requested again on every resume.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (sCommonAdView != null) {
            sCommonAdView.onResume();
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26 (O) exactly, all orientation requests are dropped, including the one made in
        // onResume.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sCommonAdView != null) {
            sCommonAdView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer and reports dismissal if that has not happened yet, then clears the
        // static fields so a later showing cannot reuse them.
        cancelCountDownTask();
        notifyDismiss();
        sBannerView = null;
        sCommonAdView = null;
        sInterstitialAdListener = null;
    }

    /**
     * Called from the close button, from onResume after a click and from onDestroy; the flag lets
     * only the first call destroy the ad view and notify the listener.
     */
    private void notifyDismiss() {
        if (!mIsDismissed) {
            mIsDismissed = true;
            if (sCommonAdView != null) {
                sCommonAdView.onDestroy();
            }
            if (sInterstitialAdListener != null) {
                sInterstitialAdListener.onAdDismissed();
            }
        }
    }
}
