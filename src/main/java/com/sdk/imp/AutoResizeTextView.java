/*
 * Each text change requests a layout. Each layout then measures the content box and tries text
 * sizes from the starting size downward until a StaticLayout of the text fits the height, and
 * posts the result. Because every pass starts again from mMaxTextSize, shorter text can grow back
 * up to that size.
 */
package com.sdk.imp;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size (down to a floor) until the text fits its height.
 */
public class AutoResizeTextView extends TextView {

    /**
     * In sp; converted to pixels on every pass with the current display metrics.
     */
    private static final float MIN_TEXT_SIZE_SP = 8;
    private float mMaxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size in pixels from XML or the theme. The fitted sizes set later never change it, so
        // it stays the ceiling.
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Compound padding includes any compound drawables, so the text box excludes them.
        fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
    }

    private void fitText(int width, int height) {
        CharSequence text = getText();
        // Sizes are zero before the first measure, and empty text has nothing to fit.
        if (width <= 0 || height <= 0 || mMaxTextSize <= 0 || text == null || text.length() == 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        while (size > minSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            if (layout.getHeight() <= height) {
                break;
            }
            // Steps down 1 px at a time. For example, with a 20 px start that first fits at 17 px,
            // the loop tries 20, 19, 18 and 17, then stops at 17.
            size -= 1;
        }
        // If nothing fits before the floor, the floor is used. For example, a 30.5 px start with a
        // 16 px floor ends the loop at 15.5, so 16 is used. A start already below the floor, say
        // 12 px, skips the loop and stays 12.
        final float fitSize = size < minSize ? Math.min(minSize, mMaxTextSize) : size;
        if (fitSize != getTextSize()) {
            // Applied after this layout pass; the next pass finds the same size and stops.
            post(new Runnable() {
                @Override
                public void run() {
                    // fitSize is in pixels, so the size must be set in pixels, not sp.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, fitSize);
                }
            });
        }
    }
}
