package com.sdk.imp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * <code>RelativeLayout</code> that resizes itself to match a specified aspect ratio.
 */
public class AspectRatioRelativeLayout extends RelativeLayout {

  /** The maximum aspect ratio deformation allowed (as a fraction). */
  private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

  /**
   * Width divided by height. Both constructors start it at 16:9.
   */
  private float videoAspectRatio;

  public AspectRatioRelativeLayout(Context context) {
    super(context);
    videoAspectRatio = 16f / 9f;
  }

  public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    videoAspectRatio = 16f / 9f;
  }

  /** Set the video aspect ratio that this {@code AspectRatioRelativeLayout} should enforce. */
  public void setAspectRatio(float widthHeightRatio) {
    // Only a change in value triggers a new layout pass.
    if (this.videoAspectRatio != widthHeightRatio) {
      this.videoAspectRatio = widthHeightRatio;
      requestLayout();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Super.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // A ratio of zero disables correction and leaves the size chosen by super.onMeasure unchanged.
    if (videoAspectRatio == 0) {
      // Aspect ratio not set.
      return;
    }
    // Width and height set by super.
    int measuredWidth = getMeasuredWidth();
    int measuredHeight = getMeasuredHeight();
    float viewAspectRatio = (float) measuredWidth / measuredHeight;
    // Positive when the view is taller than the target ratio and negative when it is wider. For
    // example, 16:9 in a 1000x600 view gives 1.778/1.667 - 1, about 0.067, which exceeds the 1%
    // tolerance.
    float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;
    if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
      // We're within the allowed tolerance.
      return;
    }
    // We're not. Spec constraints depend on the specified SizeSpec.modes.
    int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    // When both dimensions are equally constrained, the correction only ever shrinks the measured
    // size. A positive deformation lowers the height and a negative one lowers the width.
    if ((widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.AT_MOST)
        || (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY)) {
      if (aspectDeformation > 0) {
        measuredHeight = (int) (measuredWidth / videoAspectRatio);
      } else {
        measuredWidth = (int) (measuredHeight * videoAspectRatio);
      }
    } else if (widthSpecMode == MeasureSpec.EXACTLY
        || (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.UNSPECIFIED)) {
      measuredHeight = (int) (measuredWidth / videoAspectRatio);
    } else if (heightSpecMode == MeasureSpec.EXACTLY
        || (heightSpecMode == MeasureSpec.AT_MOST && widthSpecMode == MeasureSpec.UNSPECIFIED)) {
      measuredWidth = (int) (measuredHeight * videoAspectRatio);
    } else {
      // We're either UNSPECIFIED or completely free. Don't bother correcting.
      return;
    }
    // Measures a second time with both sizes EXACTLY so that children are laid out against the
    // corrected dimensions.
    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
  }
}
