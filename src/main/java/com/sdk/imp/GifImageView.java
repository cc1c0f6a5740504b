/*
 * Plays an animated GIF inside an ImageView: setGifImage decodes the stream into a Movie, and
 * onDraw hands each frame to GifMovieView.drawMovieFrame scaled to the view's size. Without a
 * Movie the view draws as a plain ImageView.
 */
package com.sdk.imp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * An ImageView that can also play an animated GIF (setGifImage).
 */
public class GifImageView extends ImageView {

    private Movie mMovie;
    private long mStartTime;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the GIF of the stream.
     */
    public void setGifImage(InputStream inputStream) {
        mMovie = Movie.decodeStream(inputStream);
        // Zero makes the next onDraw restart the loop from the first frame.
        mStartTime = 0;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setImageDrawable(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            super.onDraw(canvas);
            return;
        }
        if (mStartTime == 0) {
            mStartTime = SystemClock.uptimeMillis();
        }
        GifMovieView.drawMovieFrame(mMovie, canvas, getWidth(), getHeight(), mStartTime);
        postInvalidateOnAnimation();
    }
}
