package com.sdk.imp;

/**
 * The banner HTML BannerViewController renders instead of the served one while
 * AdSdk.setTestDataEnable(true) is on.
 */
public class MockBannerData {

    public static String bannerMockData = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"
            + "<body style=\"margin:0\"><a href=\"market://details?id=com.dorrinex.game\" style=\"display:block;"
            + "width:100%;height:100%;background:#3F51B5;color:#FFFFFF;font:bold 16px sans-serif;text-align:center;"
            + "text-decoration:none;line-height:50px\">Test Ad</a></body></html>";
}
