/*
 * Plays a local video file onto a Surface through an Android MediaPlayer, driven by a state
 * machine whose states follow the player's lifecycle. Callers set a target state, a surface and a
 * file path, and each change is handed to one private HandlerThread. On that thread the current
 * state's next() picks the next hop, and moveToState runs that state's transition and then its
 * next(), chaining until the target is reached or a transition fails. State changes reach a
 * listener on the UI thread, and while playing a 200 ms polling task reports position. An error
 * releases the player and surface, and a later target, surface or path change can rebuild from
 * IDLE.
 */
package com.sdk.imp.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.sdk.utils.FileUtil;
import com.sdk.utils.ThreadHelper;

import java.io.FileInputStream;
import java.util.HashMap;

public class Mp4Player {
    /**
     * These values are the keys getState uses to pick a state class, and the codes passed to
     * Mp4StateListener.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_STOPPED = 6;
    public static final int STATE_RELEASED = 7;
    public static final int STATE_ERROR = 8;
    /**
     * No state class handles this value: getState returns null for it and no next() has a case for
     * it, so as a target it leaves the machine where it is.
     */
    public static final int STATE_DOWNLOAD_FAILED = 9;

    private final static String TAG = "Mp4Player";

    private MediaPlayer mediaPlayer;
    /**
     * Playback length in milliseconds, reported to the progress listener; a positive value set
     * before preparing is kept, otherwise Mp4Prepared reads it from the player.
     */
    private int duration;

    private Context context;

    /**
     * When false, Mp4Initialized mutes the player whatever the stored volumes are.
     */
    private boolean supportAudio = true;

    private Mp4StateMachine stateMachine;
    private Mp4StateListener mp4StateListener;
    private Mp4ProgressListener mp4ProgressListener;

    private boolean looping;

    private boolean autoPlay;

    /**
     * Stored so that every MediaPlayer rebuilt after an error gets them at initialization;
     * setVolume keeps them within 0..1.
     */
    private float leftVolume;
    private float rightVolume;

    private String videoPath;

    /**
     * Receives the raw MediaPlayer error after the ERROR transition has been queued.
     */
    private MediaPlayer.OnErrorListener mediaPlayerErrorListener;

    /**
     * Building the state machine also starts its HandlerThread, so each player owns a live thread
     * until a RELEASED target quits it.
     */
    public Mp4Player(Context context) {
        this.context = context;
        this.mediaPlayer = new MediaPlayer();
        stateMachine = new Mp4StateMachine();

        autoPlay = true;
        looping = false;
        leftVolume = 0.5f;
        rightVolume = 0.5f;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Null or empty paths are ignored. With autoPlay on a fresh machine the target becomes STARTED
     * and the chain is started from IDLE; otherwise the current state re-evaluates toward the
     * existing target, so a path that arrives after the surface, or after an error, resumes the
     * chain.
     */
    public void setVideoPath(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        this.videoPath = videoPath;
        // From a caller thread both tasks are queued in order: the first sets STARTED and steps
        // IDLE toward INITIALIZED, which stops there while the surface or file is missing;
        // moveToState(IDLE) then tries the same step again.
        if (autoPlay && stateMachine.getTargetState() == STATE_IDLE) {
            setTargetState(STATE_STARTED);
            stateMachine.moveToState(STATE_IDLE);
        } else {
            stateMachine.fightForTarget();
        }
    }

    /**
     * When called from another thread this only queues the change, so getTargetState right
     * afterwards may still return the old value.
     */
    public void setTargetState(int targetState) {
        stateMachine.setTargetState(targetState);
    }

    public int getTargetState() {
        return stateMachine.getTargetState();
    }

    /**
     * A null surface sends the machine to ERROR, which releases the player; a non-null one resumes
     * the chain toward the target.
     */
    public void setSurface(Surface surface) {
        stateMachine.setSurface(surface);
    }

    public interface Mp4StateListener {
        void onStateInUiThread(int state);
    }

    public void setMp4StateListener(Mp4StateListener mp4StateListener) {
        this.mp4StateListener = mp4StateListener;
    }

    public interface Mp4ProgressListener {
        void onProgressInUiThread(int duration, int progress);
    }

    public void setMp4ProgressListener(Mp4ProgressListener mp4ProgressListener) {
        this.mp4ProgressListener = mp4ProgressListener;
    }

    /**
     * The listener field is read when the posted task runs on the UI thread, not when the state
     * changed, so a listener swapped in between still receives the event.
     */
    private void notifyStateChanged(final int state) {
        ThreadHelper.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mp4StateListener != null) {
                    mp4StateListener.onStateInUiThread(state);
                }
            }
        });
    }

    private void notifyProgress(final int duration, final int progress) {
        ThreadHelper.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mp4ProgressListener != null) {
                    mp4ProgressListener.onProgressInUiThread(duration, progress);
                }
            }
        });
    }

    public void setSupportAudio(boolean supportAudio) {
        this.supportAudio = supportAudio;
    }

    /**
     * Each channel is clamped to 0..1; for example (1.4, -0.2) is stored and applied as (1, 0).
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (leftVolume < 0) {
            leftVolume = 0;
        } else if (leftVolume > 1) {
            leftVolume = 1;
        }

        if (rightVolume < 0) {
            rightVolume = 0;
        } else if (rightVolume > 1) {
            rightVolume = 1;
        }
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        if (mediaPlayer != null) {
            try {
                // Any exception from the player is dropped; the stored values still reach the next
                // MediaPlayer built at INITIALIZED.
                mediaPlayer.setVolume(leftVolume, rightVolume);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called directly on the caller's thread, outside the state machine; a released player is
     * skipped and failures are swallowed.
     */
    public void seekTo(int msec) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(msec);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 once the player has been released; the progress task on the player thread also
     * reads position through here.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * run() performs the transition into this state from the machine's current state and returns
     * false to halt the chain; next() reads the target and moves one hop toward it, doing nothing
     * when this state is already the target.
     */
    private abstract class Mp4State {

        public abstract String name();

        public abstract boolean run();

        public abstract boolean next();

        /**
         * Order matters: currentState is written first because the progress task runs inline here
         * and reschedules itself only while currentState is STARTED.
         */
        public void updateState(int state) {
            stateMachine.setCurrentState(state);
            notifyStateChanged(state);

            if (state == STATE_STARTED) {
                stateMachine.handlerProgress(true);
            } else {
                stateMachine.handlerProgress(false);
            }

            // An error drops both the MediaPlayer and the surface, so recovery needs Mp4Idle to
            // build a new player and setSurface to supply a new surface.
            if (state == STATE_ERROR) {
                releaseMediaPlayer();
            }
        }

        public void toNextState(int majorState) {
            if (stateMachine != null) {
                stateMachine.moveToState(majorState);
            }
        }

        /**
         * Runs reset and then release, and clears the field so that Mp4Idle knows to create a new
         * player. It also releases the surface, so a fresh one must arrive through setSurface
         * before INITIALIZED can succeed.
         */
        public synchronized void releaseMediaPlayer() {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                stateMachine.releaseSurface();
            }
        }
    }

    /**
     * moveToState reaches this state only from setSurface(null). Other states call
     * updateState(STATE_ERROR) directly and return false, which leaves the chain stopped until a
     * later fightForTarget lets next() here restart it.
     */
    private class Mp4Error extends Mp4State {

        @Override
        public String name() {
            return "STATE_ERROR";
        }

        @Override
        public boolean run() {
            // Skipped when already in ERROR, so a second null surface does not notify or release
            // again.
            if (stateMachine.getCurrentState() != STATE_ERROR) {
                updateState(STATE_ERROR);
            }
            return true;
        }

        @Override
        public boolean next() {
            int targetState = stateMachine.getTargetState();
            // Any defined target, RELEASED included, restarts from IDLE, and Mp4Idle.next then
            // routes RELEASED onward. A target of ERROR or DOWNLOAD_FAILED has no case, so the
            // machine stays in ERROR.
            switch (targetState) {
                case STATE_IDLE:
                case STATE_INITIALIZED:
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PAUSED:
                case STATE_PLAYBACK_COMPLETED:
                case STATE_STOPPED:
                case STATE_RELEASED:
                    toNextState(STATE_IDLE);
                    break;
            }
            return true;
        }
    }

    /**
     * A RELEASED target keeps the machine here and ends the player thread, so a release is final:
     * no later target is taken, and the rebuild from IDLE below is not reached after it.
     */
    private class Mp4Released extends Mp4State {

        @Override
        public String name() {
            return "STATE_RELEASED";
        }

        @Override
        public boolean run() {
            // The guard means release, notification and the thread quit happen once, however often
            // this state runs.
            if (stateMachine.getCurrentState() != STATE_RELEASED) {
                releaseMediaPlayer();
                updateState(STATE_RELEASED);
                stateMachine.mp4Thread.handlerThread.quitSafely();
            }
            return true;
        }

        @Override
        public boolean next() {
            int targetState = stateMachine.getTargetState();
            switch (targetState) {
                case STATE_IDLE:
                case STATE_INITIALIZED:
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PAUSED:
                case STATE_PLAYBACK_COMPLETED:
                case STATE_STOPPED:
                    toNextState(STATE_IDLE);
                    break;
            }
            return true;
        }
    }

    private class Mp4Stopped extends Mp4State {

        @Override
        public String name() {
            return "STATE_STOPPED";
        }

        @Override
        public boolean run() {
            // Stop is attempted only from these four states; from any other state the machine goes
            // to ERROR and the chain halts.
            if (mediaPlayer != null && (stateMachine.getCurrentState() == STATE_PREPARED ||
                    stateMachine.getCurrentState() == STATE_STARTED || stateMachine.getCurrentState() == STATE_PAUSED
                    || stateMachine.getCurrentState() == STATE_PLAYBACK_COMPLETED)) {
                mediaPlayer.stop();
                updateState(STATE_STOPPED);
                return true;
            }
            updateState(STATE_ERROR);
            return false;
        }

        @Override
        public boolean next() {
            int targetState = stateMachine.getTargetState();
            // A play or pause target must be prepared again first: STOPPED, then PREPARED, then
            // STARTED, because Mp4Prepared accepts STOPPED as a source.
            switch (targetState) {
                case STATE_IDLE:
                case STATE_INITIALIZED:
                    toNextState(STATE_IDLE);
                    break;
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PAUSED:
                case STATE_PLAYBACK_COMPLETED:
                    toNextState(STATE_PREPARED);
                    break;
                case STATE_STOPPED:
                    break;
                case STATE_RELEASED:
                    toNextState(STATE_RELEASED);
                    break;
            }
            return true;
        }
    }

    private class Mp4PlaybackComplete extends Mp4State {

        @Override
        public String name() {
            return "STATE_PLAYBACK_COMPLETED";
        }

        @Override
        public boolean run() {
            // No player call is made here; this state only records completion, and only coming
            // from STARTED.
            if (mediaPlayer != null && stateMachine.getCurrentState() == STATE_STARTED) {
                updateState(STATE_PLAYBACK_COMPLETED);
                return true;
            }
            updateState(STATE_ERROR);
            return false;
        }

        @Override
        public boolean next() {
            int targetState = stateMachine.getTargetState();
            // STARTED and PAUSED targets both go through STARTED, which calls start() again; a
            // PREPARED target goes through STOPPED so that it can be prepared again.
            switch (targetState) {
                case STATE_IDLE:
                case STATE_INITIALIZED:
                    toNextState(STATE_IDLE);
                    break;
                case STATE_PREPARED:
                    toNextState(STATE_STOPPED);
                    break;
                case STATE_STARTED:
                case STATE_PAUSED:
                    toNextState(STATE_STARTED);
                    break;
                case STATE_PLAYBACK_COMPLETED:
                    break;
                case STATE_STOPPED:
                    toNextState(STATE_STOPPED);
                    break;
                case STATE_RELEASED:
                    toNextState(STATE_RELEASED);
                    break;
            }
            return true;
        }
    }

    private class Mp4Paused extends Mp4State {

        @Override
        public String name() {
            return "STATE_PAUSED";
        }

        @Override
        public boolean run() {
            // Pausing is accepted only from STARTED; a pause target reached from anywhere else is
            // routed through STARTED first by the other states' next().
            if (mediaPlayer != null && stateMachine.getCurrentState() == STATE_STARTED) {
                mediaPlayer.pause();
                updateState(STATE_PAUSED);
                return true;
            }
            updateState(STATE_ERROR);
            return false;
        }

        @Override
        public boolean next() {
            int targetState = stateMachine.getTargetState();
            // A PREPARED target goes through STOPPED because Mp4Prepared accepts only INITIALIZED
            // or STOPPED as a source.
            switch (targetState) {
                case STATE_IDLE:
                case STATE_INITIALIZED:
                    toNextState(STATE_IDLE);
                    break;
                case STATE_PREPARED:
                    toNextState(STATE_STOPPED);
                    break;
                case STATE_STARTED:
                case STATE_PLAYBACK_COMPLETED:
                    toNextState(STATE_STARTED);
                    break;
                case STATE_PAUSED:
                    break;
                case STATE_STOPPED:
                    toNextState(STATE_STOPPED);
                    break;
                case STATE_RELEASED:
                    toNextState(STATE_RELEASED);
                    break;
            }
            return true;
        }
    }

    private class Mp4Started extends Mp4State {

        @Override
        public String name() {
            return "STATE_STARTED";
        }

        @Override
        public boolean run() {
            // start() is issued from PREPARED, PAUSED or PLAYBACK_COMPLETED. Already being STARTED
            // counts as success, so next() still runs, and any other source is an error.
            if (mediaPlayer != null
                    && (stateMachine.getCurrentState() == STATE_PREPARED ||
                    stateMachine.getCurrentState() == STATE_PAUSED || stateMachine.getCurrentState() == STATE_PLAYBACK_COMPLETED)) {
                mediaPlayer.start();
                updateState(STATE_STARTED);
            } else if (stateMachine.getCurrentState() == STATE_STARTED) {
                return true;
            } else {
                updateState(STATE_ERROR);
                return false;
            }
            return true;
        }

        @Override
        public boolean next() {
            int targetState = stateMachine.getTargetState();
            // A PLAYBACK_COMPLETED target has no case here, so once playing the machine stays
            // STARTED and completion arrives only through the completion listener.
            switch (targetState) {
                case STATE_IDLE:
                case STATE_INITIALIZED:
                    toNextState(STATE_IDLE);
                    break;
                case STATE_PREPARED:
                    toNextState(STATE_STOPPED);
                    break;
                case STATE_STARTED:
                    break;
                case STATE_PAUSED:
                    toNextState(STATE_PAUSED);
                    break;
                case STATE_STOPPED:
                    toNextState(STATE_STOPPED);
                    break;
                case STATE_RELEASED:
                    toNextState(STATE_RELEASED);
                    break;
            }
            return true;
        }
    }

    private class Mp4Prepared extends Mp4State {

        @Override
        public String name() {
            return "STATE_PREPARED";
        }

        @Override
        public boolean run() {
            // prepare() is synchronous on the player thread, so a slow file holds back later tasks
            // queued there. Unlike most states, a wrong source returns false without entering
            // ERROR.
            if (mediaPlayer != null && (stateMachine.getCurrentState() == STATE_INITIALIZED ||
                    stateMachine.getCurrentState() == STATE_STOPPED)) {
                try {
                    mediaPlayer.prepare();
                    // Fills the duration only when none was supplied through setDuration.
                    if (duration <= 0) {
                        duration = mediaPlayer.getDuration();
                        // Lengths of 24 hours (86,400,000 ms) or more are reported as 0; for
                        // example 90,000,000 becomes 0, while 5,400,000 (90 minutes) is kept.
                        if (duration >= 24 * 60 * 60 * 1000) {
                            duration = 0;
                        }
                        Log.d(TAG, "media player getDuration " + duration);
                    }
                    updateState(STATE_PREPARED);
                } catch (Exception e) {
                    e.printStackTrace();
                    updateState(STATE_ERROR);
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean next() {
            int targetState = stateMachine.getTargetState();
            // A PREPARED target has no case, so the machine rests here.
            switch (targetState) {
                case STATE_IDLE:
                case STATE_INITIALIZED:
                    toNextState(STATE_IDLE);
                    break;
                case STATE_STARTED:
                case STATE_PAUSED:
                case STATE_PLAYBACK_COMPLETED:
                    toNextState(STATE_STARTED);
                    break;
                case STATE_STOPPED:
                    toNextState(STATE_STOPPED);
                    break;
                case STATE_RELEASED:
                    toNextState(STATE_RELEASED);
                    break;
            }
            return true;
        }

    }

    private class Mp4Initialized extends Mp4State {

        @Override
        public String name() {
            return "STATE_INITIALIZED";
        }

        @Override
        public boolean run() {
            // All four conditions must hold. If any fails, run returns false without an error, and
            // the chain waits for setSurface, setVideoPath or setTargetState to try again.
            Surface surface = stateMachine.getSurface();
            if (mediaPlayer != null && stateMachine.getCurrentState() == STATE_IDLE
                    && surface != null && FileUtil.isFileExist(videoPath)) {
                try {
                    // Audio goes to the music stream only when enabled and at least one channel is
                    // above 0; for example volumes (0, 0.3) still play sound, while (0, 0) mutes.
                    if (supportAudio && (leftVolume > 0 || rightVolume > 0)) {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setVolume(leftVolume, rightVolume);
                    } else {
                        mediaPlayer.setVolume(0, 0);
                    }
                    mediaPlayer.setLooping(looping);
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                            // The callback may arrive on another thread, so the state change is
                            // posted to the player thread; postTask runs it inline if it is
                            // already there.
                            stateMachine.mp4Thread.postTask(new Runnable() {
                                @Override
                                public void run() {
                                    updateState(STATE_ERROR);
                                }
                            });
                            try {
                                if (mediaPlayerErrorListener != null) {
                                    mediaPlayerErrorListener.onError(mp, what, extra);
                                }
                            } catch (Throwable e) {
                                Log.d("Mp4Player", "media player onError: " + e.getMessage());
                            }

                            // Returning false marks the error as unhandled, which under
                            // MediaPlayer's contract also triggers the completion listener.
                            return false;
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stateMachine.mp4Thread.postTask(new Runnable() {
                                @Override
                                public void run() {
                                    updateState(STATE_PLAYBACK_COMPLETED);
                                }
                            });
                            // Reports a final full-length progress, because the polling task stops
                            // once the state leaves STARTED.
                            notifyProgress(duration, duration);
                        }
                    });
                    mediaPlayer.setSurface(surface);

                    // MediaPlayer leaves closing the descriptor to the caller, so the stream is
                    // closed as soon as setDataSource returns.
                    FileInputStream fileInputs = new FileInputStream(videoPath);
                    try {
                        mediaPlayer.setDataSource(fileInputs.getFD());
                    } finally {
                        fileInputs.close();
                    }
                    updateState(STATE_INITIALIZED);
                } catch (Exception e) {
                    e.printStackTrace();
                    updateState(STATE_ERROR);
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean next() {
            int targetState = stateMachine.getTargetState();
            // An INITIALIZED target rests here; every later playback target must pass through
            // PREPARED.
            switch (targetState) {
                case STATE_IDLE:
                    toNextState(STATE_IDLE);
                    break;
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PAUSED:
                case STATE_PLAYBACK_COMPLETED:
                case STATE_STOPPED:
                    toNextState(STATE_PREPARED);
                    break;
                case STATE_INITIALIZED:
                    break;
                case STATE_RELEASED:
                    toNextState(STATE_RELEASED);
                    break;
            }
            return true;
        }
    }

    private class Mp4Idle extends Mp4State {

        @Override
        public String name() {
            return "STATE_IDLE";
        }

        @Override
        public boolean run() {
            // Recreates the player after an error or a release set the field to null.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            // reset() returns a used player to idle; a machine already in IDLE skips it and sends
            // no notification.
            if (stateMachine.getCurrentState() != STATE_IDLE) {
                mediaPlayer.reset();
                updateState(STATE_IDLE);
            }
            return true;
        }

        @Override
        public boolean next() {
            int targetState = stateMachine.getTargetState();
            // An IDLE target rests here. Every later playback target first needs INITIALIZED, and
            // RELEASED goes straight on.
            switch (targetState) {
                case STATE_IDLE:
                    break;
                case STATE_INITIALIZED:
                case STATE_PREPARED:
                case STATE_STARTED:
                case STATE_PAUSED:
                case STATE_PLAYBACK_COMPLETED:
                case STATE_STOPPED:
                    toNextState(STATE_INITIALIZED);
                    break;
                case STATE_RELEASED:
                    toNextState(STATE_RELEASED);
                    break;
            }
            return true;
        }
    }

    /**
     * One HandlerThread per player runs all state work serially, so the machine's current and
     * target states are written from that thread only.
     */
    private class Mp4Thread {

        private static final String TAG = "Mp4Thread_";
        private HandlerThread handlerThread;
        private Handler handler;

        private Mp4Thread() {
            handlerThread = new HandlerThread(TAG + System.currentTimeMillis());
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        private boolean isMp4Thread() {
            return handlerThread.getId() == Thread.currentThread().getId();
        }

        private void postTask(Runnable runnable) {
            // Running inline when already on this thread lets a whole moveToState chain, such as
            // IDLE, INITIALIZED, PREPARED, STARTED, finish within a single task instead of one
            // task per hop.
            if (isMp4Thread()) {
                runnable.run();
            } else {
                handler.post(runnable);
            }
        }

        /**
         * Always posted, even from the player thread, so the progress task schedules its next run
         * instead of calling itself.
         */
        private void postDelayedTask(Runnable runnable, int delay) {
            handler.postDelayed(runnable, delay);
        }

        private void removeTask(Runnable runnable) {
            handler.removeCallbacks(runnable);
        }
    }

    private class Mp4StateMachine {
        private Mp4Thread mp4Thread;
        private int currentState;
        private int targetState;
        private Surface surface;
        private HashMap<Integer, Mp4State> stateHashMap;

        /**
         * Re-posts itself every 200 ms while STARTED, so 3 seconds of playback yields about 15
         * progress callbacks; any other state removes pending copies.
         */
        private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                int duration = Mp4Player.this.duration;
                int progress = getCurrentPosition();
                notifyProgress(duration, progress);
                if (currentState == STATE_STARTED) {
                    mp4Thread.postDelayedTask(this, 200);
                } else {
                    mp4Thread.removeTask(this);
                }
            }
        };

        public Mp4StateMachine() {
            stateHashMap = new HashMap<Integer, Mp4State>();
            mp4Thread = new Mp4Thread();
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }

        /**
         * Stopping removes only queued runs; a run already executing checks currentState itself
         * before rescheduling.
         */
        void handlerProgress(boolean run) {
            if (run) {
                mp4Thread.postTask(progressRunnable);
            } else {
                mp4Thread.removeTask(progressRunnable);
            }
        }

        private int getCurrentState() {
            return currentState;
        }

        /**
         * Applied on the player thread; when called from there it takes effect before the caller's
         * next line.
         */
        private void setCurrentState(final int state) {
            mp4Thread.postTask(new Runnable() {
                @Override
                public void run() {
                    currentState = state;
                }
            });
        }

        private int getTargetState() {
            return targetState;
        }

        /**
         * Stores the target and then re-evaluates from the current state; for example a PAUSED
         * target while STARTED pauses, and a STARTED target while PAUSED resumes.
         */
        public void setTargetState(final int state) {
            mp4Thread.postTask(new Runnable() {
                @Override
                public void run() {
                    targetState = state;
                    fightForTarget();
                }
            });
        }

        public void setSurface(final Surface surface) {
            mp4Thread.postTask(new Runnable() {
                @Override
                public void run() {
                    Mp4StateMachine.this.surface = surface;
                    if (Mp4StateMachine.this.surface == null) {
                        moveToState(STATE_ERROR);
                    } else {
                        fightForTarget();
                    }
                }
            });
        }

        public Surface getSurface() {
            return this.surface;
        }

        /**
         * Runs the state's transition and, only if it succeeds, its next(), which may call
         * moveToState again inline. A failed run therefore stops the chain where it is, and
         * numbers without a state class are ignored.
         */
        private void moveToState(final int majorState) {
            mp4Thread.postTask(new Runnable() {
                @Override
                public void run() {
                    Mp4State mp4State = getState(majorState);
                    if (mp4State != null) {
                        boolean runSuccess = mp4State.run();
                        if (runSuccess) {
                            mp4State.next();
                        }
                    }
                }
            });
        }

        // Steps from the current state towards the target without re-running the current state.
        public void fightForTarget() {
            // Called when an input changes: the target, the surface or the path. If the current
            // state's next() has no case for the target, nothing happens.
            mp4Thread.postTask(new Runnable() {
                @Override
                public void run() {
                    Mp4State state = getState(currentState);
                    if (state != null) {
                        state.next();
                    }
                }
            });
        }

        /**
         * Each state object is created on first use and cached, giving one instance per state per
         * player. Numbers without a class, such as STATE_DOWNLOAD_FAILED, return null and are not
         * cached.
         */
        private Mp4State getState(int majorState) {
            Mp4State state = null;
            if (stateHashMap.containsKey(majorState)) {
                state = stateHashMap.get(majorState);
            } else {
                switch (majorState) {
                    case STATE_IDLE:
                        state = new Mp4Idle();
                        break;
                    case STATE_INITIALIZED:
                        state = new Mp4Initialized();
                        break;
                    case STATE_PREPARED:
                        state = new Mp4Prepared();
                        break;
                    case STATE_STARTED:
                        state = new Mp4Started();
                        break;
                    case STATE_PAUSED:
                        state = new Mp4Paused();
                        break;
                    case STATE_PLAYBACK_COMPLETED:
                        state = new Mp4PlaybackComplete();
                        break;
                    case STATE_STOPPED:
                        state = new Mp4Stopped();
                        break;
                    case STATE_RELEASED:
                        state = new Mp4Released();
                        break;
                    case STATE_ERROR:
                        state = new Mp4Error();
                        break;
                }
                if (state != null) {
                    stateHashMap.put(majorState, state);
                }
            }
            return state;
        }

        public void releaseSurface() {
            if (surface != null) {
                // Surface.release is called only on API 14 and up, but the field is cleared either
                // way, so Mp4Initialized refuses to run until setSurface supplies a new surface.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    surface.release();
                }
                surface = null;
            }
        }
    }

    /**
     * The listener is called from the player's onError after the ERROR transition is queued; any
     * exception it throws is logged and dropped.
     */
    public void setMediaPlayerErrorListener(MediaPlayer.OnErrorListener listener){
        this.mediaPlayerErrorListener = listener;
    }
}
