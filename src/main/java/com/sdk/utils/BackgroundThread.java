package com.sdk.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One IO thread for the SDK's short background jobs (settings, storage, requests), and the
 * start of AsyncTasks.
 */
public class BackgroundThread {
    private static HandlerThread sThread;
    private static Handler sHandler;

    private static synchronized Handler handler() {
        if (sHandler == null || !sThread.isAlive()) {
            sThread = new HandlerThread("sdk-io");
            sThread.start();
            sHandler = new Handler(sThread.getLooper());
        }
        return sHandler;
    }

    public static void postOnIOThread(Runnable runnable) {
        handler().post(runnable);
    }

    /** Runs inline when already on the IO thread, else posts it there. */
    public static void runOnIOThread(Runnable runnable) {
        Handler h = handler();
        if (Looper.myLooper() == h.getLooper()) {
            runnable.run();
        } else {
            h.post(runnable);
        }
    }

    /** Starts the task on the thread pool; callable from any thread. */
    @SuppressWarnings("unchecked")
    public static <P, Q, R> void executeAsyncTask(final AsyncTask<P, Q, R> task, final P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
