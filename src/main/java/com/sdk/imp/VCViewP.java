/*
 * Plays a cached MP4 video ad inside a portrait card, with overlay controls and VAST and SDK event
 * reporting. build() checks the inputs, loads the player muted, places each control by its
 * UIConfig rule and makes a cover thumbnail off the UI thread. After that the player drives the
 * view through two callbacks: state changes control pause and resume reporting and the end screen,
 * and progress updates move the position, countdown, progress bar and quartile tracking.
 * mCurrentPosition is the shared clock read by onResume, the seek runnable, updateView and the
 * skip check. build must succeed before playback or clicks, because most handlers dereference
 * mVastAgent, mVastModel and mBrandSplashAd.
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

/**
 * This class is used to show a portrait video card.
 */
public class VCViewP extends VCViewBase implements Mp4Player.Mp4StateListener, View.OnClickListener, Mp4Player.Mp4ProgressListener {

    private static final String TAG = "VideoCardAd" + " : " + "VCViewP";
    /**
     * Becomes true when the player reports started at a nonzero position but its target state is
     * not started. While it is true, pause tracking is suppressed. It is cleared by a fresh start
     * from zero or when the seek runnable runs.
     */
    private boolean isMiddleStartState = false;   //播放器开始播放时,判断是否是播到一半开始播放

    // Control part from here.
    private TextView mSponsoredView;            // Sponsored view.
    private TextView mSkipLayout;          // Skip view.
    private TextView mCountDownView;            // Count down view.
    private TextView mLearnMoreButton;          // Learn more view.
    private RelativeLayout mReplayLayout;      // Replay layout.
    private View mMP4ViewerCover;                // A cover image for mp4 viewer.
    private View mMP4ViewerShadow;               // A shadow cover for mp4 viewer when video ends.
    private ProgressBar mProgressBar;           // Progress bar view.
    private ImageButton mMuteButton;            // Mute button view.
    private Mp4Viewer mMP4Viewer;          // MP4 video player.
    // Control part ends here.

    private View.OnClickListener mOnViewClickedListener;
    /**
     * All of these are set by build(). mVastAgent sends the VAST tracking events, and
     * mBrandSplashAd receives SDK events and decides whether skip and client-handled click-through
     * are enabled.
     */
    private Ad mAd;
    private UIConfig mUIConfig;
    private VastAgent mVastAgent;
    private VastModel mVastModel;
    private VideoCardAd mBrandSplashAd;
    private VideoCardAd.BrandVideoCardAdListener mListener;

    /**
     * Playback position in milliseconds. The progress callback only lets it move forward, and
     * replay resets it to 0.
     */
    private int mCurrentPosition;
    private int mTotalLength;
    /**
     * Last state passed to onStateInUiThread. It is written at the end of that method, so the
     * checks inside it compare the previous state with the new one.
     */
    private int mCurrentPlayerState;
    /**
     * Each of these flags is set once and never cleared, so each related report happens at most
     * once per instance.
     */
    private boolean mIsImpressionReported;
    private boolean mIsSkipReported;
    private boolean mIsMuted;
    private String mPosId;  // ad place id
    private String mVideoFile;
    /**
     * Video length in whole seconds, read from the file. The countdown starts here, and skip is
     * allowed once mCurrentPosition reaches this value times 1000.
     */
    private int mMaxCountDownValue = 0;

    /**
     * Fractions of the total length that separate the first-quartile, midpoint and third-quartile
     * bands in reportProcess.
     */
    private float quartile1 = 0.25f;
    private float quartile2 = 0.5f;
    private float quartile3 = 0.75f;

    /**
     * Posted 100 ms after the player restarts at a nonzero position. If the player is still
     * started by then, it reports RESUME and seeks back to the remembered position, so playback
     * continues where it stopped instead of from the start. Replay cancels it.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentPlayerState == Mp4Player.STATE_STARTED) { // playing
                mVastAgent.reportEvent(VastAgent.ReportEvent.RESUME, mTotalLength, mCurrentPosition);
                Log.d(TAG, "onStateInUiThread: seekTo = " + mCurrentPosition);
                mMP4Viewer.seekTo(mCurrentPosition);
                isMiddleStartState = false;
            }
        }
    };

    public VCViewP(Context context, UIConfig uiConfig) {
        super(context);

        // A null config is replaced by defaults, so later reads of mUIConfig fields need no null
        // checks.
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
        // Only the player is stopped. mCurrentPosition is kept, so onResume can restart playback
        // and the seek runnable can restore the position.
        stopMp4();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        // Duration stays 0 if build never ran. If progress has arrived and the position has
        // reached the duration, the end screen is shown again instead of restarting playback. For
        // example, with a duration of 15000, position 15000 shows the replay layout and position
        // 7000 falls through to startMp4.
        long duration = 0;
        if (mVastModel != null) {
            duration = mVastModel.getDuration();
        }
        //如果是播放完整视频，不做处理
        if (mTotalLength != 0 && mCurrentPosition >= duration) {
            //播放一次以上完整视频
            if (mCurrentPosition > 0 && mCurrentPosition >= duration) {
                updateView(mReplayLayout, mUIConfig.mReplayConfig, ImageButton.VISIBLE);
                updateView(mMuteButton, mUIConfig.mMuteConfig, ImageButton.GONE);
                updateView(mSkipLayout, mUIConfig.mSkipConfig, ImageButton.GONE);
                if (haveClickThrough()) {
                    updateView(mLearnMoreButton, mUIConfig.mLearnMoreConfig, ImageButton.VISIBLE);
                }
                updateView(mCountDownView, mUIConfig.mCountDownViewConfig, ImageButton.GONE);
                mMP4ViewerShadow.setVisibility(VISIBLE);
            }
            return;
        }
        startMp4();
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.brand_vc_video, this);
        // Touches that no child control takes are consumed here, so they do not reach views behind
        // the card. The child controls still get their own click listeners.
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mMP4Viewer = (Mp4Viewer) rootView.findViewById(R.id.brand_vc_mp4_viewer);

        mSkipLayout = (TextView) rootView.findViewById(R.id.button_skip);
        mCountDownView = (TextView) rootView.findViewById(R.id.brand_vc_button_seconds);
        mLearnMoreButton = (TextView) rootView.findViewById(R.id.brand_vc_button_learn_more);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.brand_vc_progress_bar);
        mSponsoredView = (TextView) rootView.findViewById(R.id.brand_vc_sponsored_view);
        mMuteButton = (ImageButton) rootView.findViewById(R.id.brand_vc_button_mute_unmute);
        mReplayLayout = (RelativeLayout) rootView.findViewById(R.id.brand_vc_replay_layout);
        mMP4ViewerCover = rootView.findViewById(R.id.brand_vc_mp4_viewer_cover);
        mMP4ViewerShadow = rootView.findViewById(R.id.brand_vc_mp4_viewer_shadow);
        rootView.findViewById(R.id.brand_vc_replay_button).setOnClickListener(this);
        mLearnMoreButton.setOnClickListener(this);
        mMuteButton.setOnClickListener(this);
        mSkipLayout.setOnClickListener(this);
        mMP4Viewer.setOnClickListener(this);

        // When the system volume changes, the ad mutes if the ratio of system volume to stream
        // maximum is 0 and unmutes otherwise. Both mute and unmute return early or only reapply
        // volume when nothing changes.
        mMP4Viewer.setOnSystemVolumeChangedListener(new Mp4Viewer.OnSystemVolumeChangedListener() {
            @Override
            public void onVolumeChanged() {
                if (VastUtils.getSystemVolume(getContext()) / VastUtils.getStreamMaxVolume(getContext()) == 0) {
                    mute();
                } else {
                    unmute();
                }
            }
        });
        // Reports the player error code `what` to the ad. Returning false leaves the error marked
        // as not handled by this listener.
        mMP4Viewer.setMp4ErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mBrandSplashAd != null) {
                    mBrandSplashAd.doReport(Const.Event.BS_PLAYBACK_ERROR, what, 0L);
                }
                return false;
            }
        });
    }

    public void setListener(VideoCardAd.BrandVideoCardAdListener listener) {
        mListener = listener;
    }

    /**
     * Returns false if ad, cachedFiles or vastModel is null, if the cached path stored under
     * ad.getHtml() does not exist, or if the player rejects that path. The ad, position id and
     * agent are already assigned before the file checks, so a false result can leave them set.
     */
    public boolean build(VideoCardAd brandSplashAd, String posId, Ad ad, HashMap<String, String> cachedFiles, VastModel vastModel, String
            lockPkg) {
        if (ad == null || cachedFiles == null || vastModel == null) {
            return false;
        }
        mBrandSplashAd = brandSplashAd;
        mAd = ad;
        mPosId = posId;

        mVastModel = vastModel;
        mVastAgent = new VastAgent(vastModel);
        mVastAgent.setLockPkg(lockPkg);
        String mp4Path = cachedFiles.get(ad.getHtml());
        if (!FileUtil.isFileExist(mp4Path)) {
            return false;
        }
        if (!mMP4Viewer.setVideoPath(mp4Path)) {
            return false;
        }
        mVideoFile = mp4Path;
        mMP4Viewer.setSupportAudio(true);
        mMP4Viewer.setDuration((int) mVastModel.getDuration());
        if (mUIConfig != null) {
            mMP4Viewer.setScaleType(mUIConfig.mVideoScaleType);
        }
        // Playback always starts silent. Setting mIsMuted and the off icon here keeps the button
        // in step with the audio, so the first unmute reports UNMUTE.
        mMP4Viewer.setVolume(0.0f, 0.0f);
        mIsMuted = true;
        mMuteButton.setImageResource(R.drawable.brand_volume_off);
        mMP4Viewer.setMp4StateListener(this);
        mMP4Viewer.setMp4ProgressListener(this);
        if (haveClickThrough()) {
            // The label is the model's button text if it has one, otherwise the string resource.
            // The hard-coded text is used only if the resource lookup throws.
            String buttonText = vastModel.getButtonTxt();
            if (TextUtils.isEmpty(buttonText)) {
                buttonText = "LEARN MORE";
                try {
                    buttonText = getContext().getString(R.string.brand_learn_more_text);
                } catch (Exception e) {
                }
            }
            mLearnMoreButton.setText(buttonText);
        }

        int countDown = VastUtils.getVideoLengthInSeconds(mp4Path);
        mMaxCountDownValue = countDown;
        mCountDownView.setText(String.format("%ds", countDown));
        // A show time of -1 is replaced by the countDown value. Other show times are kept as
        // configured.
        if (mUIConfig.mReplayConfig.mWhenToShowMs == -1) {
            mUIConfig.mReplayConfig.mWhenToShowMs = countDown;
        }
        if (mUIConfig.mLearnMoreConfig.mWhenToShowMs == -1) {
            mUIConfig.mLearnMoreConfig.mWhenToShowMs = countDown;
        }
        // Sets the starting layout: replay and learn-more are hidden, and the other controls are
        // requested visible, subject to their config and show time.
        updateView(mReplayLayout, mUIConfig.mReplayConfig, ImageButton.GONE);
        updateView(mLearnMoreButton, mUIConfig.mLearnMoreConfig, ImageButton.GONE);
        updateView(mMuteButton, mUIConfig.mMuteConfig, ImageButton.VISIBLE);
        updateView(mProgressBar, mUIConfig.mProgressBarConfig, ImageButton.VISIBLE);
        updateView(mSponsoredView, mUIConfig.mSponsoredConfig, ImageButton.VISIBLE);
        updateView(mSkipLayout, mUIConfig.mSkipConfig, ImageButton.VISIBLE);
        updateView(mCountDownView, mUIConfig.mCountDownViewConfig, ImageButton.VISIBLE);

        // Use thread to perform cover creation.
        BackgroundThread.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // Makes a thumbnail from the cached video file on a background thread. Any
                // Throwable yields null, and then the cover keeps its current background.
                try {
                    return VastUtils.createVideoThumbnail(mVideoFile);
                } catch (Throwable t) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the UI thread. Anything other than a Bitmap is ignored.
                if (result == null || !(result instanceof Bitmap)) {
                    return;
                }
                // View.setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mMP4ViewerCover.setBackground(new BitmapDrawable((Bitmap) result));
                } else {
                    mMP4ViewerCover.setBackgroundDrawable(new BitmapDrawable((Bitmap) result));
                }
            }
        });
        return true;
    }

    /**
     * If the config disables the control, the view is always set to GONE. Otherwise a VISIBLE
     * request only applies once mCurrentPosition reaches mWhenToShowMs, and an early request
     * leaves the view unchanged. For example, with a show time of 5000, position 3200 keeps the
     * view as it is and 5100 shows it. Other visibilities apply at once. Margins set to -1 keep
     * the layout's current value. The cast assumes the view sits in a RelativeLayout.
     */
    private void updateView(View view, UIConfig.Config config, int wantVisibility) {
        if (view == null || config == null) {
            return;
        }
        if (config.mShouldShow) {
            if (wantVisibility == VISIBLE) {
                if (mCurrentPosition >= config.mWhenToShowMs) { // 当前进度大于配置时间，显示
                    view.setVisibility(VISIBLE);
                }
            } else {
                view.setVisibility(wantVisibility);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (params != null) {
                params.setMargins(
                        config.mMarginLeft != -1 ? config.mMarginLeft : params.leftMargin,
                        config.mMarginTop != -1 ? config.mMarginTop : params.topMargin,
                        config.mMarginRight != -1 ? config.mMarginRight : params.rightMargin,
                        config.mMarginBottom != -1 ? config.mMarginBottom : params.bottomMargin
                );
            }
        } else {
            view.setVisibility(ImageButton.GONE);
        }
    }

    /**
     * Depends on mVastModel, so it can only be called after build.
     */
    private boolean haveClickThrough() {
        return !TextUtils.isEmpty(mVastModel.getClickThrough());
    }

    /**
     * Every click is first forwarded to the external listener and then dispatched by view id.
     */
    @Override
    public void onClick(final View v) {
        if (mOnViewClickedListener != null) {
            mOnViewClickedListener.onClick(v);
        }
        int id = v.getId();
        if (id == R.id.button_skip) {
            // Skip works when the ad allows it or when the countdown has run out. For example, a
            // 15-second video allows skip at 15000 ms. onSkip fires on every accepted tap, but the
            // skip tracking is sent only once.
            if (mBrandSplashAd.isSkipEnabled() || mCurrentPosition >= mMaxCountDownValue * 1000) {
                if (mListener != null) {
                    mListener.onSkip();
                }
                if (!mIsSkipReported) {
                    mVastAgent.reportEvent(VastAgent.ReportEvent.SKIP, mTotalLength, mCurrentPosition);
                    mBrandSplashAd.doReport(Const.Event.BS_SKIP, 0, mCurrentPosition);
                    mIsSkipReported = true;
                }
                stopMp4();
            }
        } else if (id == R.id.brand_vc_button_learn_more) {
            handleGoThrough();
        } else if (id == R.id.brand_vc_button_mute_unmute) {
            // The mute toggle only works while the last reported state is started. Taps at other
            // times are ignored.
            if (isPlaying()) {
                if (mIsMuted) {
                    unmute();
                } else {
                    mute();
                }
            }
        } else if (id == R.id.brand_vc_replay_button) {
            // Cancelling the pending seek stops it from jumping back to the old position.
            // Resetting the position to 0 makes onStateInUiThread treat the next start as fresh,
            // and makes the progress filter accept early positions again.
            removeCallbacks(seekRunnable);
            mCurrentPosition = 0;
            mMP4ViewerCover.setVisibility(GONE);
            mMP4ViewerShadow.setVisibility(GONE);
            startMp4();
            updateView(mReplayLayout, mUIConfig.mReplayConfig, ImageButton.GONE);
            updateView(mLearnMoreButton, mUIConfig.mLearnMoreConfig, ImageButton.GONE);
            updateView(mMuteButton, mUIConfig.mMuteConfig, ImageButton.VISIBLE);
            if (mListener != null) {
                mListener.onReplay();
            }
        } else if (id == R.id.brand_vc_mp4_viewer) {
            handleGoThrough();
        }
    }

    @Override
    public void setOnViewClickListener(OnClickListener listener) {
        mOnViewClickedListener = listener;
    }

    /**
     * If this Ad has a click-through url, notifies the listener, opens the url
     * unless the client handles it, reports the click and stops playback.
     */
    private void handleGoThrough() {
        if (!haveClickThrough()) {
            return;
        }

        // do click report
        if (mVastAgent != null) {
            if (mListener != null) {
                mListener.onLearnMore(mVastModel.getClickThrough());
            }
            if (!mBrandSplashAd.isClientHandleClickThrough()) {
                mVastAgent.goTartgetUrl(getContext());
            }
            // The VAST click tracking and the SDK click event are both stamped with the current
            // position.
            mVastAgent.reportEvent(VastAgent.ReportEvent.CLICK_TRACKING, mTotalLength, mCurrentPosition);
            mBrandSplashAd.doReport(Const.Event.CLICKED, 0, mCurrentPosition);
        }

        mAd.getMtType();
        stopMp4();
    }

    /**
     * Both wrappers ignore calls when the viewer is missing, so onPause and onResume can call them
     * safely at any time.
     */
    private void startMp4() {
        Log.d(TAG, "startMp4: ");
        if (mMP4Viewer != null) {
            mMP4Viewer.start();
        }
    }

    private void stopMp4() {
        Log.d(TAG, "stopMp4: ");
        if (mMP4Viewer != null) {
            mMP4Viewer.stop();
        }
    }

    @Override
    public void mute() {
        if (mIsMuted) {
            return;
        }
        mMP4Viewer.setVolume(0.0f, 0.0f);
        mIsMuted = true;
        mMuteButton.setImageResource(R.drawable.brand_volume_off);
        mVastAgent.reportEvent(VastAgent.ReportEvent.MUTE, mTotalLength, mCurrentPosition);
    }

    @Override
    public void unmute() {
        if (!mIsMuted) { // 没有静音
            float volume = VastUtils.getSystemVolume(getContext()) / VastUtils.getStreamMaxVolume(getContext());
            mMP4Viewer.setVolume(volume, volume);
            return;
        }
        float volume = VastUtils.getSystemVolume(getContext()) / VastUtils.getStreamMaxVolume(getContext());
        mMP4Viewer.setVolume(volume, volume);
        mIsMuted = (volume <= 0);
        if (!mIsMuted) {
            mMuteButton.setImageResource(R.drawable.brand_volume_on);
            mVastAgent.reportEvent(VastAgent.ReportEvent.UNMUTE, mTotalLength, mCurrentPosition);
        }
    }

    @Override
    public void onStateInUiThread(int state) {
        Log.d(TAG, "onStateInUiThread: state = " + state);
        if (state == Mp4Player.STATE_STARTED) { // playing
            if (mCurrentPosition == 0) {
                isMiddleStartState = false;
            } else {
                if (mMP4Viewer.getTargetState() == Mp4Player.STATE_STARTED) {
                    postDelayed(seekRunnable, 100);
                } else {
                    isMiddleStartState = true;
                }
            }
        }

        // Report pause.
        if ((mCurrentPlayerState == Mp4Player.STATE_STARTED) && !isMiddleStartState) { //刚开始播放一半时暂停不汇报暂停tracking
            switch (state) {
                case Mp4Player.STATE_PAUSED:
                case Mp4Player.STATE_STOPPED:
                case Mp4Player.STATE_RELEASED:
                case Mp4Player.STATE_ERROR:
                    if (mTotalLength != mCurrentPosition && mCurrentPosition > 0) {
                        if (!mVastAgent.isEnd()) {
                            mVastAgent.reportEvent(VastAgent.ReportEvent.PAUSE, mTotalLength, mCurrentPosition);
                        }
                    }
                    break;
            }
        }

        // Marks the agent as ended, which also blocks later pause reports. It then shows the same
        // end screen that onResume restores.
        if (state == Mp4Player.STATE_PLAYBACK_COMPLETED) { // playback completed
            mVastAgent.setIsEnd(true, mTotalLength, true);
            if (mListener != null) {
                mListener.onFinished();
            }
            updateView(mReplayLayout, mUIConfig.mReplayConfig, ImageButton.VISIBLE);
            updateView(mMuteButton, mUIConfig.mMuteConfig, ImageButton.GONE);
            updateView(mSkipLayout, mUIConfig.mSkipConfig, ImageButton.GONE);
            if (haveClickThrough()) {
                updateView(mLearnMoreButton, mUIConfig.mLearnMoreConfig, ImageButton.VISIBLE);
            }
            updateView(mCountDownView, mUIConfig.mCountDownViewConfig, ImageButton.GONE);
            mMP4ViewerShadow.setVisibility(VISIBLE);
        }
        // Stored last so that the checks above see the previous state.
        mCurrentPlayerState = state;
    }

    /**
     * This method will be called in main thread.
     */
    @Override
    public void onProgressInUiThread(int totalLength, int currentPosition) {
        // mTotalLength is updated even when the position is rejected below.
        Log.d(TAG, "onProgressInUiThread: totalLength = " + totalLength + "; currentPosition = " + currentPosition);
        mTotalLength = totalLength;
        // Once a nonzero position is stored, smaller values are dropped. While the stored position
        // is 0, values above 500 are dropped. For example, with 0 stored a report of 8000 is
        // ignored and 300 is accepted. With 8000 stored, a report of 0 is ignored.
        if (mCurrentPosition != 0) {  //处理seek时video播放一半POSITION为0的问题，避免进度条重置
            if (currentPosition < mCurrentPosition) {
                return;
            }
        } else {
            if (currentPosition > 500) {
                return;
            }
        }
        mCurrentPosition = currentPosition;
        reportProcess(totalLength, currentPosition);
        // Create-view, full-screen and show are reported together on the first accepted progress,
        // with position 0.
        if (!mIsImpressionReported) {
            mIsImpressionReported = true;
            mVastAgent.reportEvent(VastAgent.ReportEvent.CREATE_VIEW, mTotalLength, 0L);
            mVastAgent.reportEvent(VastAgent.ReportEvent.FULL_SCREEN, mTotalLength, 0L);
            mVastAgent.reportShow(mTotalLength, 0);
        }
        // Progress-based linear tracking is sent only while the last state is started or
        // completed.
        if (mCurrentPlayerState == Mp4Player.STATE_STARTED || mCurrentPlayerState == Mp4Player.STATE_PLAYBACK_COMPLETED) {
            mVastAgent.reportLinearTrackingUrlByProgress(totalLength, currentPosition);
        }
        if (currentPosition != 0) {
            // Counts down in whole seconds. For example, a maximum of 15 at position 4200 gives 15
            // - 4 = 11, shown as "11s". At 0 or below the text keeps its last value.
            int countDown = mMaxCountDownValue - currentPosition / 1000;
            if (countDown > 0) {
                mCountDownView.setText(String.format("%ds", countDown));
                updateView(mCountDownView, mUIConfig.mCountDownViewConfig, ImageButton.VISIBLE);
            }
        }
        // The maximum is refreshed on each update, so the bar follows the length the player
        // reports.
        if (mTotalLength > 0) {
            mProgressBar.setMax(mTotalLength);
            mProgressBar.setProgress(currentPosition);
        }
    }

    /**
     * These flags limit onKeyPercentProgress to one call per quartile. The VAST quartile event
     * itself is sent on every progress update inside its band.
     */
    private boolean firstQuartileReported = false;
    private boolean midpointReported = false;
    private boolean thirdQuartileReported = false;


    /**
     * Each update falls into one band: from 0.25 up to but not including 0.5, from 0.5 up to but
     * not including 0.75, or from 0.75 up to 1.0. For example, a total of 20000 with a playhead of
     * 10000 gives 0.5, which is a midpoint. Values below 0.25 send nothing.
     */
    private void reportProcess(int totalDuration, int playHead) {
        if (totalDuration > 0 && playHead > 0) {
            float percent = percent(playHead, totalDuration);
            if (percent >= quartile1 && percent < quartile2) {
                //进度大于1/4 小于1/2上报
                mVastAgent.reportEvent(VastAgent.ReportEvent.FIRSTQUARTILE, totalDuration, playHead);
                if (!firstQuartileReported) {
                    firstQuartileReported = true;
                    if (mListener != null) {
                        mListener.onKeyPercentProgress(quartile1);
                    }
                }
            } else if (percent >= quartile2 && percent < quartile3) {
                //进度大于1/2 小于3/4上报
                mVastAgent.reportEvent(VastAgent.ReportEvent.MIDPOINT, totalDuration, playHead);
                if (!midpointReported) {
                    midpointReported = true;
                    if (mListener != null) {
                        mListener.onKeyPercentProgress(quartile2);
                    }
                }
            } else if (percent >= quartile3 && percent <= 1.0f) {
                //进度大于3/4 小于1上报
                mVastAgent.reportEvent(VastAgent.ReportEvent.THIRDQUARTILE, totalDuration, playHead);
                if (!thirdQuartileReported) {
                    thirdQuartileReported = true;
                    if (mListener != null) {
                        mListener.onKeyPercentProgress(quartile3);
                    }
                }
            }

        }
    }

    /**
     * Dividing both values by 1000 does not change the ratio. A total of zero never reaches here
     * because reportProcess checks totalDuration > 0 first.
     */
    private float percent(int playHead, int totalDuration) {
        float playheadTemp = (playHead * 1.0f) / 1000.0f;
        float durationTemp = ((totalDuration * 1.0f) / 1000.0f);
        return playheadTemp / durationTemp;
    }

    /**
     * Based on the last state the player reported, not on a query to the player.
     */
    private boolean isPlaying() {
        return mCurrentPlayerState == Mp4Player.STATE_STARTED;
    }

    /**
     * The first time the window becomes visible, GET_VIEW is reported, the model is marked as used
     * and onImpression is called, once per instance.
     */
    private boolean firstVisible = true;

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.d(TAG, "onWindowVisibilityChanged: visibility = " + visibility);
        if (visibility == VISIBLE) {
            if (firstVisible) {
                firstVisible = false;
                mBrandSplashAd.doReport(Const.Event.GET_VIEW, 0, 0L);
                if (mVastModel != null) {
                    mVastModel.setIsUsed(true);
                }
                if (mListener != null) {
                    mListener.onImpression();
                }
            }
        }
    }

    /**
     * These accessors return the control views inflated in init, so the base class can work with
     * the same widgets.
     */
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
    public View getCountDownVIew() {
        return mCountDownView;
    }

    /**
     * Returns null until build has run.
     */
    @Override
    public VastAgent getVastAgent() {
        return this.mVastAgent;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void setVideoAspectRatio(float aspectRatio) {

    }
}
