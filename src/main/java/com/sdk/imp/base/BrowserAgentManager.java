package com.sdk.imp.base;

import com.sdk.imp.internal.loader.Ad;

/**
 * Which browser the last ad served asks for: the in-app landing page or the device's own.
 */
public class BrowserAgentManager {

    public enum BrowserAgent {
        IN_APP,
        NATIVE;

        /** mtType 8 opens in the app's landing page, any other in the device's apps. */
        public static BrowserAgent fromHeader(int mtType) {
            return mtType == Ad.MT_TYPE_WEBVIEW ? IN_APP : NATIVE;
        }
    }

    private static volatile BrowserAgent sBrowserAgent = BrowserAgent.NATIVE;

    public static void setBrowserAgentFromAdServer(BrowserAgent agent) {
        sBrowserAgent = agent;
    }
}
