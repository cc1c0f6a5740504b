package com.sdk.imp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * A view that plays an animated GIF, scaled to fit its size.
 */
public class GifMovieView extends View {

    private Movie mMovie;
    private long mStartTime;

    public GifMovieView(Context context) {
        super(context);
        // Movie draws in software only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Decodes the GIF; false when the stream holds no playable GIF.
     */
    public boolean build(InputStream inputStream) {
        Movie movie = Movie.decodeStream(inputStream);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return false;
        }
        mMovie = movie;
        mStartTime = 0;
        requestLayout();
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = resolveSize(mMovie.width(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * mMovie.height() / mMovie.width(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMovieFrame(mMovie, canvas, getWidth(), getHeight(), mStartTime == 0 ? (mStartTime = SystemClock.uptimeMillis()) : mStartTime);
        if (mMovie != null) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Draws the frame due now (the GIF looping since startTime) scaled into width x height.
     */
    static void drawMovieFrame(Movie movie, Canvas canvas, int width, int height, long startTime) {
        if (movie == null || width <= 0 || height <= 0) {
            return;
        }
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((SystemClock.uptimeMillis() - startTime) % duration));
        canvas.save();
        canvas.scale((float) width / movie.width(), (float) height / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }
}
