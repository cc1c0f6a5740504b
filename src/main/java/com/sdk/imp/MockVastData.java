package com.sdk.imp;

/**
 * The VAST XML VCAdMaterialLoader uses instead of the ad's own when AdSdk.setTestDataEnable(true)
 * and this is not empty. No creative is bundled (it would name outside hosts); set one to test.
 */
public class MockVastData {
    public static String vastMockData = "";
}
