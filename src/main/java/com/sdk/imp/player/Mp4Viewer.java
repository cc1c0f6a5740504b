/*
 * Plays a local video file on this view's texture through an Mp4Player that the view owns.
 * setVideoPath checks the file, reads its pixel size and hands the path to the player. The texture
 * callbacks give the player a Surface when one exists and take it away when it goes. Each time the
 * size or scale type changes, the texture matrix is recomputed. While the view is attached, a
 * receiver for the system volume broadcast calls the optional volume listener.
 */
package com.sdk.imp.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.sdk.imp.VastUtils;
import com.sdk.utils.FileUtil;

/**
 * A view that plays a local video file through Mp4Player, on the surface of its texture. The
 * player starts by itself once a path and a surface are there; start() and stop() set its target.
 */
public class Mp4Viewer extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Broadcast action matched by the receiver that is registered while the view is attached.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    /** As VideoCardAd.SCALE_CENTER_INSIDE and SCALE_CENTER_CROP; any other value fills the view. */
    private static final int SCALE_CENTER_INSIDE = 1;
    private static final int SCALE_CENTER_CROP = 2;

    /**
     * Created in the constructor and owned by this view; every setter below only forwards to it.
     */
    private final Mp4Player mMp4Player;
    /**
     * Starts at 0, a value for which updateTransform sets no matrix.
     */
    private int mScaleType;
    /**
     * Read from the file by setVideoPath; 0 means unknown, and updateTransform then does nothing.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private OnSystemVolumeChangedListener mVolumeListener;

    /**
     * Passes no data from the intent; the listener field is read on each broadcast, so it can be
     * set or cleared at any time.
     */
    private final BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mVolumeListener != null) {
                mVolumeListener.onVolumeChanged();
            }
        }
    };

    public interface OnSystemVolumeChangedListener {
        void onVolumeChanged();
    }

    /**
     * Registers itself as the texture listener so the surface callbacks below can feed the player.
     */
    public Mp4Viewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMp4Player = new Mp4Player(context);
        setSurfaceTextureListener(this);
    }

    /** False when the file is not there. */
    public boolean setVideoPath(String path) {
        // On a missing file this returns before touching the player, so the previous path and
        // dimensions stay in place.
        if (!FileUtil.isFileExist(path)) {
            return false;
        }
        mVideoWidth = VastUtils.getVideoWidth(path);
        mVideoHeight = VastUtils.getVideoHeight(path);
        mMp4Player.setVideoPath(path);
        return true;
    }

    public void setSupportAudio(boolean supportAudio) {
        mMp4Player.setSupportAudio(supportAudio);
    }

    public void setDuration(int duration) {
        mMp4Player.setDuration(duration);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mMp4Player.setVolume(leftVolume, rightVolume);
    }

    public void setScaleType(int scaleType) {
        mScaleType = scaleType;
        // Takes effect at once only if the view and video sizes are already known.
        updateTransform();
    }

    public void start() {
        // Only records the wanted state; the player acts on it.
        mMp4Player.setTargetState(Mp4Player.STATE_STARTED);
    }

    public void stop() {
        mMp4Player.setTargetState(Mp4Player.STATE_STOPPED);
    }

    public void seekTo(int msec) {
        mMp4Player.seekTo(msec);
    }

    public int getTargetState() {
        return mMp4Player.getTargetState();
    }

    public void setMp4StateListener(Mp4Player.Mp4StateListener listener) {
        mMp4Player.setMp4StateListener(listener);
    }

    public void setMp4ProgressListener(Mp4Player.Mp4ProgressListener listener) {
        mMp4Player.setMp4ProgressListener(listener);
    }

    public void setMp4ErrorListener(MediaPlayer.OnErrorListener listener) {
        mMp4Player.setMediaPlayerErrorListener(listener);
    }

    public void setOnSystemVolumeChangedListener(OnSystemVolumeChangedListener listener) {
        mVolumeListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(VOLUME_CHANGED_ACTION);
        // The system sends it; from API 33 a receiver says whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(mVolumeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(mVolumeReceiver, filter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Matches the registration in onAttachedToWindow.
        getContext().unregisterReceiver(mVolumeReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The view has a size by now, so the transform can be computed for the first time here.
        mMp4Player.setSurface(new Surface(surfaceTexture));
        updateTransform();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player drops its surface before the texture goes; returning true lets TextureView
        // release the SurfaceTexture itself.
        mMp4Player.setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * The texture is stretched to the view; this scales it back to the video's proportions,
     * inside the view or cropped to fill it.
     */
    private void updateTransform() {
        int width = getWidth();
        int height = getHeight();
        // Also returns for any scale type other than the two handled below.
        if (width == 0 || height == 0 || mVideoWidth == 0 || mVideoHeight == 0
                || mScaleType != SCALE_CENTER_INSIDE && mScaleType != SCALE_CENTER_CROP) {
            return;
        }
        // These factors undo the stretch: texture space times scaleX gives the video's own width
        // in view pixels.
        float scaleX = (float) mVideoWidth / width;
        float scaleY = (float) mVideoHeight / height;
        // Example: view 1000x500, video 1920x1080. Center-inside takes min(0.5208, 0.463) = 0.463.
        // Center-crop takes max = 0.5208.
        float scale = mScaleType == SCALE_CENTER_INSIDE
                ? Math.min((float) width / mVideoWidth, (float) height / mVideoHeight)
                : Math.max((float) width / mVideoWidth, (float) height / mVideoHeight);
        Matrix matrix = new Matrix();
        // Continuing the example, center-inside gives x 1.92*0.463 = 0.889 and y 1.0, so the video
        // is 889x500 and centred. Center-crop gives 1.0 and 1.125, so it is 1000x562 and cropped
        // at top and bottom.
        matrix.setScale(scaleX * scale, scaleY * scale, width / 2f, height / 2f);
        setTransform(matrix);
    }
}
