package com.sdk.imp;

/**
 * Told by VastAgent when the video is shown, completes and its learn-more is clicked.
 */
public interface FeedItemProxyListener {
    void onVideoComplete();

    void onLearnMoreClick();

    void onViewShow();
}
