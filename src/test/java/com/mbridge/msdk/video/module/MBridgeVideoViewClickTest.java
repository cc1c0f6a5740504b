/*
 * Checks that a click on a plain View, wired through the two nested click listener classes of
 * MBridgeVideoView, leaves exactly one "video_play_click" entry in the video view's received list.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MBridgeVideoViewClickTest {
    @Test
    public void playClickReachesTheVideoView() {
        MBridgeVideoView videoView = new MBridgeVideoView();
        View play = new View(RuntimeEnvironment.getApplication());
        play.setOnClickListener(new MBridgeVideoView$12$1(new MBridgeVideoView$12(videoView)));
        play.performClick();
        assertEquals(List.of("video_play_click"), videoView.received);
    }
}
