package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.a_2;

final class MBridgeVideoView$12$1 extends a_2 {
  /**
   * Held so the click handler can reach the enclosing listener's video view when the click
   * arrives.
   */
  final MBridgeVideoView$12 outer;

  /**
   * Captures the enclosing instance at construction, so each handler is bound to one video view.
   */
  MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
    this.outer = outer;
  }
  
  // Forwards a click on the play control to the video view as "video_play_click".
  @Override
  protected final void a(View view) {
    MBridgeVideoView.access$68500(this.outer.videoView, "video_play_click");
  }
}
