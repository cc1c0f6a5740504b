package com.sdk.imp;

/**
 * The end card of VideoAdDetailActivity for a landscape video; the manifest locks it to landscape.
 */
public class VideoAdDetailLandscapeActivity extends VideoAdDetailActivity {
}
