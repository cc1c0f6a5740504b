package com.sdk.imp;

/**
 * Codes VideoCardAd sends with its BS_* event reports.
 */
public class BrandsConst {
    public static final int SUCCESS_IMPRESSION = 1;
    public static final int SPLASH_CLICK_SKIP = 2;
    public static final int CLICK_VIEW = 3;
    public static final int VIDEO_REPLAY = 4;
    public static final int SUCCESS_IMPRESSION_END = 5;
}
