// Stand-in for the Mintegral (MBridge) ad SDK's video view (the SDK is an ad service that is not
// served): only the static accessor the click handler calls; it records each event the view receives.
package com.mbridge.msdk.video.module;

import java.util.ArrayList;
import java.util.List;

public class MBridgeVideoView {
    public final List<String> received = new ArrayList<>();

    static void access$68500(MBridgeVideoView view, String event) {
        view.received.add(event);
    }
}
