// Stand-in for the Mintegral (MBridge) ad SDK's listener inside its video view (the SDK is an ad
// service that is not served): it only holds the video view that the click handler reaches.
package com.mbridge.msdk.video.module;

final class MBridgeVideoView$12 {
    final MBridgeVideoView videoView;

    MBridgeVideoView$12(MBridgeVideoView videoView) {
        this.videoView = videoView;
    }
}
