package com.sdk.imp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * An ImageView that can also play an animated GIF (setGifImage); a still image is shown as a bitmap.
 */
public class GifImageView extends ImageView {

    private Movie mMovie;
    private long mStartTime;

    public GifImageView(Context context) {
        this(context, null);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the GIF of the stream; a stream that is not a playable GIF is shown as a still image.
     */
    public void setGifImage(InputStream inputStream) {
        InputStream in = new BufferedInputStream(inputStream, 64 * 1024);
        in.mark(64 * 1024);
        Movie movie = Movie.decodeStream(in);
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            mMovie = movie;
            mStartTime = 0;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setImageDrawable(null);
            invalidate();
            return;
        }
        mMovie = null;
        try {
            in.reset();
        } catch (Exception ignored) {
            // the mark was passed: decode what is left
        }
        setImageBitmap(BitmapFactory.decodeStream(in));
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
