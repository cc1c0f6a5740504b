package com.sdk.imp;

/**
 * How the video card shows its controls; VideoCardAd's setters fill it and VCViewL/VCViewP read
 * it.
 */
public class UIConfig {
    /** Passed to Mp4Viewer.setScaleType (VideoCardAd.SCALE_CENTER_INSIDE / SCALE_CENTER_CROP). */
    public int mVideoScaleType;
    public Config mSkipConfig = new Config();
    public Config mMuteConfig = new Config();
    /** Replay and learn more are shown at the end of the video. */
    public Config mReplayConfig = new Config(-1);
    public Config mLearnMoreConfig = new Config(-1);
    public Config mProgressBarConfig = new Config();
    public Config mSponsoredConfig = new Config();
    public Config mCountDownViewConfig = new Config();

    public static class Config {
        public boolean mShouldShow = true;
        /** The play position from which the control shows; -1 means at the end of the video. */
        public int mWhenToShowMs;
        /** -1 keeps the layout's margin. */
        public int mMarginLeft = -1;
        public int mMarginTop = -1;
        public int mMarginRight = -1;
        public int mMarginBottom = -1;

        public Config() {
        }

        Config(int whenToShowMs) {
            mWhenToShowMs = whenToShowMs;
        }
    }
}
