/*
 * Shows a landscape video-card ad. It inflates a layout, plays a local MP4 file through Mp4Viewer,
 * and lays skip, mute, replay, learn-more, countdown, progress and sponsored views over the video.
 * build must run first: it checks the inputs, loads the video, creates the VastAgent and sets the
 * starting overlay, and onResume then starts playback. Mp4Viewer calls back into onStateInUiThread
 * and onProgressInUiThread, which share the stored position, total length and player state to
 * drive VAST tracking, quartile callbacks, the countdown and the end screen. Clicks go through
 * onClick, which dispatches to skip, mute toggling, replay or click-through handling.
 */
package com.sdk.imp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sdk.api.Const;
import com.sdk.api.R;
import com.sdk.api.VideoCardAd;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.player.Mp4Player;
import com.sdk.imp.player.Mp4Viewer;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.FileUtil;

import java.util.HashMap;

public class VCViewL extends VCViewBase implements Mp4Player.Mp4StateListener, View.OnClickListener,
        Mp4Player.Mp4ProgressListener {
    private static final String TAG = "VideoCardAd" + " : " + VCViewL.class.getSimpleName();

    private Mp4Viewer mMp4Viewer;
    private TextView mSkipLayout;
    private TextView mCountDownView;
    private TextView mLearnMoreButton;
    private ImageButton mMuteButton;
    private RelativeLayout mReplayLayout;
    private View mMp4ViewerShadow;
    private View mMp4ViewerCover;
    private AspectRatioRelativeLayout mMp4ViewerContainer;
    private ProgressBar mProgressBar;
    private TextView mSponsoredView;

    private VastAgent mVastAgent;

    /**
     * Last state reported by the player. onStateInUiThread updates it only at its very end, so
     * during that call it still holds the previous state.
     */
    private int mCurrentPlayerState;
    /**
     * Last accepted playback position in milliseconds. onProgressInUiThread never moves it
     * backwards; only a replay click resets it to 0.
     */
    private int mCurrentPosition;
    private boolean mIsMuted;
    /**
     * Total length in milliseconds as last reported by the player, 0 until the first progress
     * callback.
     */
    private int mTotalLength;
    private VastModel mVastModel;
    private VideoCardAd mBrandSplashAd;
    /**
     * Together with mIsImpressionReported, keeps skip and impression tracking to at most one
     * report each for this view.
     */
    private boolean mIsSkipReported;
    private boolean mIsImpressionReported;
    /**
     * Video length in whole seconds, set by build. The countdown shows this minus elapsed seconds,
     * and skip unlocks once the position reaches it times 1000.
     */
    private int mMaxCountDownValue = 0;

    private VideoCardAd.BrandVideoCardAdListener mListener;
    private View.OnClickListener mOnViewClickedListener;

    private String mPosId;

    private Ad mAd;
    private String mVideoFile;

    /**
     * True when the player entered STARTED at a nonzero position while its target state was not
     * STARTED. While it is set, pause events are not reported.
     */
    private boolean isMiddleStartState;

    /**
     * Posted 100 ms after a mid-video start. It rechecks the state when it runs, so a stop in
     * between cancels both the resume report and the seek to the stored position.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // 3: playing
            if (mCurrentPlayerState == Mp4Player.STATE_STARTED) {
                mVastAgent.reportEvent(VastAgent.ReportEvent.RESUME, mTotalLength, mCurrentPosition);
                Log.d(TAG, "onStateInUiThread: seekTo = " + mCurrentPosition);
                mMp4Viewer.seekTo(mCurrentPosition);
                isMiddleStartState = false;
            }
        }
    };

    /**
     * Make each quartile listener callback fire once, even though reportProcess runs on every
     * progress tick inside a quartile range.
     */
    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;

    private UIConfig mUIConfig;

    public VCViewL(Context context, UIConfig uiConfig) {
        super(context);
        // A null config falls back to a default UIConfig, so mUIConfig itself is never null.
        if (uiConfig != null) {
            mUIConfig = uiConfig;
        } else {
            mUIConfig = new UIConfig();
        }
        init(context);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        // This stops rather than pauses, but mCurrentPosition is kept, so the next start goes
        // through the mid-start seek path in onStateInUiThread.
        stopMp4();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        long duration = 0;
        if (mVastModel != null) {
            duration = mVastModel.getDuration();
        }
        // A finished video is detected by the stored position reaching the VAST duration, and the
        // end screen is shown again instead of restarting. Example: duration 15000 and position
        // 15000 shows replay, while position 8000 restarts playback.
        if (mTotalLength != 0 && mCurrentPosition >= duration) {
            if (mCurrentPosition > 0 && mCurrentPosition >= duration) {
                updateView(mReplayLayout, mUIConfig.mReplayConfig, View.VISIBLE);
                updateView(mMuteButton, mUIConfig.mMuteConfig, View.GONE);
                updateView(mSkipLayout, mUIConfig.mSkipConfig, View.GONE);
                if (haveClickThrough()) {
                    updateView(mLearnMoreButton, mUIConfig.mLearnMoreConfig, View.VISIBLE);
                }
                updateView(mCountDownView, mUIConfig.mCountDownViewConfig, View.GONE);
                mMp4ViewerShadow.setVisibility(View.VISIBLE);
            }
        } else {
            startMp4();
        }
    }

    private void init(Context context) {
        // The inflated root is this view. Its touch listener consumes touches no child takes, so
        // they do not reach views behind the card.
        LayoutInflater.from(context).inflate(R.layout.brand_vc_video_landscape, this)
                .setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

        mMp4Viewer = (Mp4Viewer) findViewById(R.id.brand_vc_mp4_viewer);
        mSkipLayout = (TextView) findViewById(R.id.button_skip);
        mCountDownView = (TextView) findViewById(R.id.brand_vc_button_seconds);
        mLearnMoreButton = (TextView) findViewById(R.id.brand_vc_button_learn_more);
        mProgressBar = (ProgressBar) findViewById(R.id.brand_vc_progress_bar);
        mSponsoredView = (TextView) findViewById(R.id.brand_vc_sponsored_view);
        mMuteButton = (ImageButton) findViewById(R.id.brand_vc_button_mute_unmute);
        mReplayLayout = (RelativeLayout) findViewById(R.id.brand_vc_replay_layout);
        mMp4ViewerCover = findViewById(R.id.brand_vc_mp4_viewer_cover);
        mMp4ViewerShadow = findViewById(R.id.brand_vc_mp4_viewer_shadow);
        mMp4ViewerContainer = (AspectRatioRelativeLayout) findViewById(R.id.brand_vc_mp4_viewer_container);


        // Each interactive child routes to this class's onClick, which dispatches on the view id.
        findViewById(R.id.brand_vc_replay_button).setOnClickListener(this);
        mLearnMoreButton.setOnClickListener(this);
        mMuteButton.setOnClickListener(this);
        mSkipLayout.setOnClickListener(this);
        mMp4Viewer.setOnClickListener(this);

        mMp4Viewer.setOnSystemVolumeChangedListener(new Mp4Viewer.OnSystemVolumeChangedListener() {
            @Override
            public void onVolumeChanged() {
                // A zero ratio of system volume to max volume mutes. Any other value unmutes,
                // which also re-syncs the player volume when it is already unmuted.
                if (VastUtils.getSystemVolume(getContext()) / VastUtils.getStreamMaxVolume(getContext()) == 0.0F) {
                    mute();
                } else {
                    unmute();
                }
            }
        });

        mMp4Viewer.setMp4ErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Errors are only reported with the MediaPlayer what code. Returning false does
                // not mark the error as handled.
                if (mBrandSplashAd != null) {
                    mBrandSplashAd.doReport(Const.Event.BS_PLAYBACK_ERROR, what, 0l);
                }
                return false;
            }
        });

    }


    public void setListener(VideoCardAd.BrandVideoCardAdListener listener) {
        mListener = listener;
    }

    @Override
    public void destroy() {

    }

    public boolean build(VideoCardAd videoCardAd, String posId, Ad ad, HashMap<String, String> mainAssets,
                         VastModel vastModel, final String lockPkg) {
        // Returns false before storing anything when a required input is missing. videoCardAd,
        // posId and lockPkg are not checked.
        if (ad == null || mainAssets == null || vastModel == null) {
            return false;
        }

        mBrandSplashAd = videoCardAd;
        mAd = ad;
        mPosId = posId;
        mVastModel = vastModel;
        mVastAgent = new VastAgent(mVastModel);
        mVastAgent.setLockPkg(lockPkg);

        // The ad's html value is the key into mainAssets for the local video path. A missing file
        // or a failed setVideoPath aborts the build.
        final String videoFile = mainAssets.get(ad.getHtml());
        if (FileUtil.isFileExist(videoFile)) {
            if (!mMp4Viewer.setVideoPath(videoFile)) {
                return false;
            }
        } else {
            return false;
        }
        mVideoFile = videoFile;

        mMp4Viewer.setSupportAudio(true);
        mMp4Viewer.setDuration((int) mVastModel.getDuration());
        // Playback always starts muted. Sound comes only from the mute button or a system volume
        // change.
        mMp4Viewer.setVolume(0, 0);
        mIsMuted = true;
        mMuteButton.setImageResource(R.drawable.brand_volume_off);

        mMp4Viewer.setMp4StateListener(this);
        mMp4Viewer.setMp4ProgressListener(this);

        if (haveClickThrough()) {
            // The label comes from the VAST model, falling back to the string resource, and to the
            // literal text if the resource lookup throws.
            String btnText = mVastModel.getButtonTxt();
            if (TextUtils.isEmpty(btnText)) {
                btnText = "LEARN MORE";
                try {
                    btnText = getContext().getString(R.string.brand_learn_more_text);
                } catch (Exception e) {
                    //Ignore
                }
            }
            mLearnMoreButton.setText(btnText);
        }

        // The countdown starts at the full length. Example: a 15-second file shows "15s" before
        // any progress arrives.
        int totalLengthInSeconds = VastUtils.getVideoLengthInSeconds(videoFile);
        mMaxCountDownValue = totalLengthInSeconds;
        mCountDownView.setText(String.format("%ds", totalLengthInSeconds));

        // -1 marks an unset show delay. It is replaced here by the video length value from
        // getVideoLengthInSeconds.
        if (mUIConfig.mReplayConfig.mWhenToShowMs == -1) {
            mUIConfig.mReplayConfig.mWhenToShowMs = totalLengthInSeconds;
        }

        if (mUIConfig.mLearnMoreConfig.mWhenToShowMs == -1) {
            mUIConfig.mLearnMoreConfig.mWhenToShowMs = totalLengthInSeconds;
        }

        // Starting overlay: end-screen views hidden and in-play views requested visible. Visible
        // requests take effect only once their show delay has passed.
        updateView(mReplayLayout, mUIConfig.mReplayConfig, View.GONE);
        updateView(mLearnMoreButton, mUIConfig.mLearnMoreConfig, View.GONE);
        updateView(mMuteButton, mUIConfig.mMuteConfig, View.VISIBLE);
        updateView(mProgressBar, mUIConfig.mProgressBarConfig, View.VISIBLE);
        updateView(mSponsoredView, mUIConfig.mSponsoredConfig, View.VISIBLE);
        updateView(mSkipLayout, mUIConfig.mSkipConfig, View.VISIBLE);
        updateView(mCountDownView, mUIConfig.mCountDownViewConfig, View.VISIBLE);

        // The thumbnail is decoded off the UI thread. Any failure yields null, and the cover then
        // keeps its current background.
        BackgroundThread.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                Object preview = null;
                try {
                    preview = VastUtils.createVideoThumbnail(mVideoFile);
                } catch (Throwable e) {
                }
                return preview;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the UI thread. setBackground is used from Jelly Bean on, and the older
                // setBackgroundDrawable before that.
                if (o != null && o instanceof Bitmap) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMp4ViewerCover.setBackground(new BitmapDrawable((Bitmap) o));
                    } else {
                        mMp4ViewerCover.setBackgroundDrawable(new BitmapDrawable((Bitmap) o));
                    }
                }
            }
        });
        return true;
    }

    /**
     * Applies one overlay view's config. A view with mShouldShow false is always hidden, whatever
     * state is requested. A null view or config is ignored.
     */
    private void updateView(View view, UIConfig.Config config, int viewState) {
        if (view == null || config == null) {
            return;
        }

        // 是否展示
        if (config.mShouldShow) {
            // 是否到达展示时间
            if (viewState == View.VISIBLE) {
                // A VISIBLE request before the delay leaves visibility unchanged and only a later
                // call can apply it. Example: mWhenToShowMs 3000 and position 1200 keeps the view
                // as it was.
                if (mCurrentPosition >= config.mWhenToShowMs) {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                view.setVisibility(viewState);
            }
            // 位置
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (lp != null) {
                lp.setMargins(
                        config.mMarginLeft == -1 ? lp.leftMargin : config.mMarginLeft,
                        config.mMarginTop == -1 ? lp.topMargin : config.mMarginTop,
                        config.mMarginRight == -1 ? lp.rightMargin : config.mMarginRight,
                        config.mMarginBottom == -1 ? lp.bottomMargin : config.mMarginBottom);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }


    private boolean haveClickThrough() {
        // Needs build to have set mVastModel. An empty or null click-through URL disables both the
        // learn-more button and video taps.
        return !TextUtils.isEmpty(mVastModel.getClickThrough());
    }

    @Override
    public void onClick(View view) {
        // The external listener sees every click first, including clicks the branches below then
        // ignore.
        if (mOnViewClickedListener != null) {
            mOnViewClickedListener.onClick(view);
        }
        int clickViewId = view.getId();

        if (clickViewId == R.id.button_skip) {
            // Skip is ignored until the position reaches the countdown length, unless the ad
            // enables skip. Example: a 15-second video at 9000 ms stays locked, and at 15000 ms it
            // is accepted.
            if (!mBrandSplashAd.isSkipEnabled() && mCurrentPosition < mMaxCountDownValue * 1000) {
                return;
            }
            if (mListener != null) {
                mListener.onSkip();
            }
            // The listener hears every accepted skip, but VAST and ad tracking are sent only once,
            // and playback stops afterwards.
            if (!mIsSkipReported) {
                mVastAgent.reportEvent(VastAgent.ReportEvent.SKIP, mTotalLength, mCurrentPosition);
                mBrandSplashAd.doReport(Const.Event.BS_SKIP, 0, mCurrentPosition);
                mIsSkipReported = true;
            }

            stopMp4();
        } else if (clickViewId == R.id.brand_vc_button_learn_more) {
            handleGoThrough();
        } else if (clickViewId == R.id.brand_vc_button_mute_unmute) {
            // Toggling only works while playing. Taps in any other state change nothing.
            if (isPlaying()) {
                if (mIsMuted) {
                    unmute();
                } else {
                    mute();
                }
            }
        } else if (clickViewId == R.id.brand_vc_replay_button) {
            // Cancels any pending resume seek and resets the position to 0, so the restart counts
            // as a fresh start and the progress filter accepts early ticks again.
            removeCallbacks(seekRunnable);
            mCurrentPosition = 0;
            mMp4ViewerCover.setVisibility(View.GONE);
            mMp4ViewerShadow.setVisibility(View.GONE);
            startMp4();

            updateView(mReplayLayout, mUIConfig.mReplayConfig, View.GONE);
            updateView(mLearnMoreButton, mUIConfig.mLearnMoreConfig, View.GONE);
            updateView(mMuteButton, mUIConfig.mMuteConfig, View.VISIBLE);

            if (mListener != null) {
                mListener.onReplay();
            }
        } else if (clickViewId == R.id.brand_vc_mp4_viewer) {
            handleGoThrough();
        }
    }

    @Override
    public void setOnViewClickListener(View.OnClickListener onViewClickListener) {
        mOnViewClickedListener = onViewClickListener;
    }

    /**
     * Without a click-through URL nothing happens and playback continues. Otherwise the listener
     * is told, the URL is opened unless the client handles it, click tracking is sent and playback
     * stops.
     */
    private void handleGoThrough() {
        if (!haveClickThrough()) {
            return;
        }
        if (mVastAgent != null) {
            if (mListener != null) {
                mListener.onLearnMore(mVastModel.getClickThrough());
            }
            if (!mBrandSplashAd.isClientHandleClickThrough()) {
                mVastAgent.goTartgetUrl(getContext());
            }
            mVastAgent.reportEvent(VastAgent.ReportEvent.CLICK_TRACKING, mTotalLength, mCurrentPosition);
            mBrandSplashAd.doReport(Const.Event.CLICKED, 0, mCurrentPosition);
        }

        mAd.getMtType();
        stopMp4();

    }

    private void startMp4() {
        Log.d(TAG, "startMp4: ");
        if (mMp4Viewer != null) {
            mMp4Viewer.start();
        }
    }

    private void stopMp4() {
        Log.d(TAG, "stopMp4: ");
        if (mMp4Viewer != null) {
            mMp4Viewer.stop();
        }
    }

    @Override
    public void mute() {
        // Already muted is a no-op, so no duplicate MUTE event is sent.
        if (mIsMuted) {
            return;
        }
        mMp4Viewer.setVolume(0, 0);
        mIsMuted = true;
        mMuteButton.setImageResource(R.drawable.brand_volume_off);
        mVastAgent.reportEvent(VastAgent.ReportEvent.MUTE, mTotalLength, mCurrentPosition);
    }

    @Override
    public void unmute() {
        // When not muted, this only re-syncs the player volume to the system volume and reports
        // nothing.
        if (!mIsMuted) {
            float volume = VastUtils.getSystemVolume(getContext()) / VastUtils.getStreamMaxVolume(getContext());
            mMp4Viewer.setVolume(volume, volume);
            return;
        }
        float volume = VastUtils.getSystemVolume(getContext()) / VastUtils.getStreamMaxVolume(getContext());
        mMp4Viewer.setVolume(volume, volume);
        // A system volume of zero keeps the player marked muted and sends no UNMUTE event.
        mIsMuted = volume > 0 ? false : true;
        if (!mIsMuted) {
            mMuteButton.setImageResource(R.drawable.brand_volume_on);
            mVastAgent.reportEvent(VastAgent.ReportEvent.UNMUTE, mTotalLength, mCurrentPosition);
        }
    }

    @Override
    public void onStateInUiThread(int state) {
        Log.d(TAG, "onStateInUiThread: state = " + state);
        // 3: playing
        if (state == Mp4Player.STATE_STARTED) {
            // Starting from 0 is a fresh start. A nonzero position with a STARTED target schedules
            // the seek back to it. Otherwise the start is flagged as a mid start.
            if (mCurrentPosition == 0) {
                isMiddleStartState = false;
            } else if (mMp4Viewer.getTargetState() == Mp4Player.STATE_STARTED) {
                postDelayed(seekRunnable, 100);
            } else {
                isMiddleStartState = true;
            }
        }

        // Pause tracking fires only when leaving STARTED into error, pause, release or stop, and
        // not during a mid start.
        if ((mCurrentPlayerState == Mp4Player.STATE_STARTED)
                && !isMiddleStartState) {
            if ((state == Mp4Player.STATE_ERROR)
                    || (state == Mp4Player.STATE_PAUSED)
                    || (state == Mp4Player.STATE_RELEASED)
                    || (state == Mp4Player.STATE_STOPPED)) {
                // No pause is reported exactly at the end, at position 0, or once the agent is
                // marked ended.
                if ((mTotalLength != mCurrentPosition) && (mCurrentPosition > 0) && !mVastAgent.isEnd()) {
                    mVastAgent.reportEvent(VastAgent.ReportEvent.PAUSE, mTotalLength, mCurrentPosition);
                }
            }
        }

        // 5: playback completed
        if (state == Mp4Player.STATE_PLAYBACK_COMPLETED) {
            // Marks the agent ended, which stops later pause reports, then switches to the same
            // end screen that onResume rebuilds for a finished video.
            mVastAgent.setIsEnd(true, mTotalLength, true);
            if (mListener != null) {
                mListener.onFinished();
            }
            updateView(mReplayLayout, mUIConfig.mReplayConfig, View.VISIBLE);
            updateView(mMuteButton, mUIConfig.mMuteConfig, View.GONE);
            updateView(mSkipLayout, mUIConfig.mSkipConfig, View.GONE);
            if (haveClickThrough()) {
                updateView(mLearnMoreButton, mUIConfig.mLearnMoreConfig, View.VISIBLE);
            }
            updateView(mCountDownView, mUIConfig.mCountDownViewConfig, View.GONE);
            mMp4ViewerShadow.setVisibility(View.VISIBLE);
        }
        // Stored last so the checks above compare against the previous state.
        mCurrentPlayerState = state;
    }

    @Override
    public void onProgressInUiThread(int totalLength, int currentPosition) {
        Log.d(TAG, "onProgressInUiThread: totalLength = " + totalLength + "; currentPosition = " + currentPosition);
        // The total length is stored even when the position below is rejected.
        mTotalLength = totalLength;
        // Rejects ticks that move backwards. After a reset to 0, the first accepted tick must be
        // at most 500 ms. Example: after replay, a stale 12000 is dropped until a tick such as 300
        // arrives.
        if (mCurrentPosition != 0 && currentPosition < mCurrentPosition) {
            return;
        }
        if (mCurrentPosition == 0 && currentPosition > 500) {
            return;
        }
        mCurrentPosition = currentPosition;

        reportProcess(totalLength, currentPosition);

        // The first accepted tick counts as the impression, sending creative-view and show
        // tracking with position 0.
        if (!mIsImpressionReported) {
            mIsImpressionReported = true;
            mVastAgent.reportEvent(VastAgent.ReportEvent.CREATE_VIEW, mTotalLength, 0);
            mVastAgent.reportShow(mTotalLength, 0);
        }

        // Linear tracking by progress is sent only while playing or after completion.
        if ((mCurrentPlayerState == Mp4Player.STATE_STARTED) | (mCurrentPlayerState == Mp4Player.STATE_PLAYBACK_COMPLETED)) {
            mVastAgent.reportLinearTrackingUrlByProgress(totalLength, currentPosition);
        }

        // CountDown
        if (currentPosition != 0) {
            // Remaining seconds use whole elapsed seconds. Example: max 15 at 4300 ms gives 15 - 4
            // = 11, shown as "11s". At zero or below, the last text stays.
            int countDownValue = mMaxCountDownValue - currentPosition / 1000;
            if (countDownValue > 0) {
                mCountDownView.setText(String.format("%ds", countDownValue));
                updateView(mCountDownView, mUIConfig.mCountDownViewConfig, VISIBLE);
            }
        }

        // ProgressBar
        if (mTotalLength > 0) {
            // The bar uses the player's millisecond length as its max, and is skipped while the
            // length is still 0.
            mProgressBar.setMax(mTotalLength);
            mProgressBar.setProgress(currentPosition);
        }
    }

    private void reportProcess(int totalLength, int currentPosition) {
        // The VAST event for a range is sent on every tick inside it, while the listener hears
        // each quartile once. Example: 7500 of 30000 is 0.25, so FIRSTQUARTILE is sent.
        if (totalLength > 0 && currentPosition > 0) {
            float percent = percent(currentPosition, totalLength);
            if (percent >= 0.25F && percent < 0.5F) {
                mVastAgent.reportEvent(VastAgent.ReportEvent.FIRSTQUARTILE, totalLength, currentPosition);
                if (!firstQuartileReported) {
                    firstQuartileReported = true;
                    if (mListener != null) {
                        mListener.onKeyPercentProgress(0.25f);
                    }
                }
            } else if (percent >= 0.5F && percent < 0.75F) {
                mVastAgent.reportEvent(VastAgent.ReportEvent.MIDPOINT, totalLength, currentPosition);
                if (!midpointReported) {
                    midpointReported = true;
                    if (mListener != null) {
                        mListener.onKeyPercentProgress(0.5f);
                    }
                }
            } else if (percent >= 0.75F && percent <= 1F) {
                mVastAgent.reportEvent(VastAgent.ReportEvent.THIRDQUARTILE, totalLength, currentPosition);
                if (!thirdQuartileReported) {
                    thirdQuartileReported = true;
                    if (mListener != null) {
                        mListener.onKeyPercentProgress(0.75f);
                    }
                }
            }
        }
    }


    private float percent(int currentTime, int totalLength) {
        // Both values are divided by 1000, which cancels out, so the result is the plain fraction.
        // Example: 22500 of 30000 gives 0.75.
        return (currentTime * 1.0f / 1000) / (totalLength * 1.0f / 1000);
    }

    private boolean isPlaying() {
        return mCurrentPlayerState == Mp4Player.STATE_STARTED;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.d(TAG, "onWindowVisibilityChanged: visibility = " + visibility);
        // The first visible window triggers the GET_VIEW report, marks the model used and calls
        // onImpression, once per view.
        if (visibility == View.VISIBLE && firstVisible) {
            firstVisible = false;
            mBrandSplashAd.doReport(Const.Event.GET_VIEW, 0, 0);
            if (mVastModel != null) {
                mVastModel.setIsUsed(true);
            }
            if (mListener != null) {
                mListener.onImpression();
            }
        }

        // The aspect ratio is applied again on every visibility change, not only the first.
        setVideoAspectRatio(mBrandSplashAd.getVideoAspectRatio());
    }

    /**
     * Declared after its use, but field initializers run before any callback, so it starts true.
     */
    private boolean firstVisible = true;

    @Override
    public View getSkipView() {
        return mSkipLayout;
    }

    @Override
    public View getMuteView() {
        return mMuteButton;
    }

    @Override
    public View getReplayView() {
        return mReplayLayout;
    }

    @Override
    public View getLearnMoreView() {
        return mLearnMoreButton;
    }

    @Override
    public View getProgressBarView() {
        return mProgressBar;
    }

    @Override
    public View getSponsoredView() {
        return mSponsoredView;
    }

    @Override
    public void setVideoAspectRatio(float ratio) {
        mMp4ViewerContainer.setAspectRatio(ratio);
    }

    @Override
    public View getCountDownVIew() {
        return mCountDownView;
    }

    @Override
    public VastAgent getVastAgent() {
        return mVastAgent;
    }
}
