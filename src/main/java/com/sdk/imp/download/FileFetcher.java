/*
 * Downloads a file from a URL into a disk LRU cache and reports the cached file's path to
 * listeners. Concurrent requests for the same URL are merged into one download. fetch looks up or
 * creates a FileDownloadTask in the static URL map. The task checks the cache first and otherwise
 * issues an HTTP GET, copies the body to a temp file and hands it to the cache. Each task removes
 * itself from the map before posting its result to the UI thread, where every registered listener
 * is called and the list is then cleared. saveToLocal and getFilePath use the same shared cache
 * object directly.
 */
package com.sdk.imp.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sdk.api.InternalAdError;
import com.sdk.imp.dislrucache.CacheUtil;
import com.sdk.utils.FileUtil;
import com.sdk.utils.Networking;
import com.sdk.utils.StreamUtil;
import com.sdk.utils.ThreadHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class FileFetcher {

    private static final String TAG = FileFetcher.class.getSimpleName();

    /**
     * Cache object shared by every task and by the static helpers; each entry point calls
     * initializeDiskCache on it before using it.
     */
    private static CacheUtil sFileCacheUtil = new CacheUtil();
    /**
     * Maps a URL to its in-flight task, so a second fetch of that URL joins the existing download
     * instead of starting another. Access is guarded by synchronizing on the map itself, and an
     * entry is removed as soon as its task starts notifying.
     */
    private static HashMap<String, FileDownloadTask> sDownloadingMap = new HashMap<String, FileDownloadTask>();

    private FileFetcher() {
    }

    /**
     * Starts or joins the download of url. For an empty url the listener's onFailed is called
     * directly on the calling thread; every other result arrives through a task's notify runnable
     * on the UI thread. onlyCache only matters when this call creates the task, since a joining
     * caller inherits the existing task's setting.
     */
    public static void fetch(Context context, String url, boolean onlyCache, FetchListener listener) {
        if (TextUtils.isEmpty(url)) {
            Log.d(TAG, "fetch: invalid url");
            if (listener != null) {
                listener.onFailed(url, InternalAdError.NETWORK_URL_ERROR);
            }
            return;
        }

        if (isDownloading(url)) {
            FileDownloadTask task = getTask(url);
            if (task != null) {
                task.addListener(listener);
            } else {
                // The task finished between the two calls, so this fetch starts over.
                fetch(context, url, onlyCache, listener);
            }
        } else {
            // The task is recorded before start, so a fetch arriving while start runs joins it
            // instead of starting a duplicate. addListener is called before start so that its
            // runnable is posted ahead of any result runnable that start posts.
            FileDownloadTask task = new FileDownloadTask(url);
            recordTask(url, task);
            task.setCacheOnly(onlyCache);
            task.addListener(listener);
            task.start(context);
        }
    }

    private static boolean isDownloading(String url) {
        synchronized (sDownloadingMap) {
            return sDownloadingMap.containsKey(url);
        }
    }

    private static void recordTask(String url, FileDownloadTask task) {
        synchronized (sDownloadingMap) {
            sDownloadingMap.put(url, task);
        }
    }

    private static FileDownloadTask getTask(String url) {
        synchronized (sDownloadingMap) {
            return sDownloadingMap.get(url);
        }
    }

    private static void removeTask(String url) {
        synchronized (sDownloadingMap) {
            sDownloadingMap.remove(url);
        }
    }

    static class FileDownloadTask {
        /**
         * 30720 * 1024 = 31,457,280 bytes (30 MiB). A response whose declared length reaches this
         * fails with NETWORK_MAX_SIZE_ERROR.
         */
        private static final int FILE_MAX_SIZE = 30720 * 1024;

        private String mDownloadUrl;
        /**
         * Temp file holding the body of the current download; it is deleted once the cache put
         * reports back or the copy fails.
         */
        private File mTmpFile = null;
        private boolean mCacheOnly;
        private Context mContext;
        /**
         * Set on the UI thread when the result is delivered. After that, addListener re-fetches
         * instead of registering, because the listener list has already been walked and cleared.
         */
        private boolean mNotified;
        private ArrayList<FetchListener> mListeners = new ArrayList<FetchListener>();

        public FileDownloadTask(String downloadUrl) {
            mDownloadUrl = downloadUrl;
        }

        public void setCacheOnly(boolean cacheOnly) {
            mCacheOnly = cacheOnly;
        }

        /**
         * Listener changes are posted to the UI thread so they are ordered with the notify loops,
         * which also run there; mListeners is never touched from another thread. A listener that
         * arrives after the notify loop ran is passed to a new fetch of the URL instead.
         */
        public void addListener(final FetchListener listener) {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && mNotified) {
                        fetch(mContext, mDownloadUrl, mCacheOnly, listener);
                    } else if (listener != null && !mListeners.contains(listener)) {
                        mListeners.add(listener);
                    }
                }
            });
        }

        /**
         * Takes effect only if its UI-thread runnable runs before the notify loop; after that the
         * list is cleared anyway.
         */
        public void removeListener(final FetchListener listener) {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && mListeners.contains(listener)) {
                        mListeners.remove(listener);
                    }
                }
            });
        }

        /**
         * Called from the notify runnables after their loop, so the clear never happens while
         * mListeners is being iterated.
         */
        public void removeAllListener() {
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListeners != null) {
                        mListeners.clear();
                    }
                }
            });
        }

        /**
         * Resolves the task in a fixed order: cache init, URL check, cache hit, cache-only
         * refusal, then network. Each early branch ends in a notify call. The network path ends in
         * one from onResponse, onPut or onError, and that notify call also removes the task from
         * the URL map.
         */
        public void start(Context context) {
            mContext = context;
            if (!sFileCacheUtil.initializeDiskCache(context)) {
                notifyFailed(InternalAdError.LUR_INIT_ERROR);
                return;
            }

            if (TextUtils.isEmpty(mDownloadUrl)) {
                notifyFailed(InternalAdError.NETWORK_URL_ERROR);
                return;
            }

            Log.d(TAG, "start: mDownloadUrl = " + mDownloadUrl);

            // contains url key means has native cache
            if (sFileCacheUtil.isContainsKey(mDownloadUrl)) {
                // A cache hit completes with fromCache true; the network path reports false.
                notifyComplete(sFileCacheUtil.getFilePath(mDownloadUrl), true);
                return;
            }

            // On a cache miss, a cache-only request stops here with UNKNOWN_ERROR instead of
            // downloading.
            if (mCacheOnly) {
                notifyFailed(InternalAdError.UNKNOWN_ERROR.withMessage("Only cache error"));
                return;
            }

            Networking.get(mDownloadUrl, new Networking.HttpListener() {
                @Override
                public void onResponse(int code, HashMap<String, String> headers, InputStream is,
                        String charset, int contentLength) {
                    if (code == HttpURLConnection.HTTP_OK) {
                        // contentLength is -1 when the server sends no length; -1 passes this
                        // check, so such bodies are copied with no size limit.
                        if (contentLength < FILE_MAX_SIZE) {

                            Log.d(TAG, "onResponse: to create tmp file");
                            File tmpFile = null;
                            BufferedOutputStream bos = null;
                            FileOutputStream fos = null;

                            File tmpDir = sFileCacheUtil.getTmpDirectory();
                            // Requires free space of at least twice the declared length, so a
                            // 10,485,760-byte body needs 20,971,520 bytes free. Because the size
                            // cap above was passed, the doubled value stays below 60 MiB, well
                            // inside int range. An unknown length (-1) skips the free-space check.
                            if (tmpDir == null || (contentLength != -1
                                    && FileUtil.diskFreeSize(tmpDir) < contentLength * 2)) {
                                // NOT enough disk space
                                notifyFailed(InternalAdError.NETWORK_DISK_SPACE_ERROR);
                                return;
                            }

                            try {
                                // A plain file occupying the temp directory's path is deleted so
                                // that mkdirs can create the directory there.
                                if (!tmpDir.isDirectory()) {
                                    tmpDir.delete();
                                }
                                if (!tmpDir.exists()) {
                                    tmpDir.mkdirs();
                                }

                                // The name starts with the current time in milliseconds; createTempFile
                                // adds a unique part, so two downloads never share one file.
                                tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), null, tmpDir);
                                mTmpFile = tmpFile;
                                fos = new FileOutputStream(tmpFile);
                                bos = new BufferedOutputStream(fos);
                                // The whole body is copied before the cache put; a read or write
                                // failure lands in the catch below.
                                StreamUtil.copyContent(is, bos);

                                // The result arrives through onPut under the URL key. onPut
                                // notifies listeners and then deletes the temp file, whichever way
                                // the put went.
                                sFileCacheUtil.putFile(mDownloadUrl, mTmpFile,
                                        new CacheUtil.DiskLruCachePutListener() {
                                            @Override
                                            public void onPut(String key, int result) {
                                                // Only PUT_SUCCEED is a successful put; any other
                                                // value is a failure.
                                                if (result == CacheUtil.PUT_SUCCEED) {
                                                    // The reported path comes from the cache entry for
                                                    // key, not from the temp file, which is deleted just
                                                    // below.
                                                    String filePath = CacheUtil.getFilePath(key);

                                                    Log.d(TAG, "onPut: succeed : key = " + key);
                                                    notifyComplete(filePath, false);
                                                } else {
                                                    notifyFailed(InternalAdError.LRU_PUT_ERROR);
                                                }

                                                mTmpFile.delete();
                                            }
                                        });
                            } catch (Throwable e) {
                                // Any throw while preparing the directory, creating the file,
                                // copying or calling putFile ends here, and the partly written
                                // temp file is removed.
                                notifyFailed(InternalAdError.NETWORK_OTHER_ERROR.withMessage(e.getMessage()));

                                if (tmpFile != null) {
                                    tmpFile.delete();
                                }
                            } finally {
                                StreamUtil.closeStream(fos);
                                StreamUtil.closeStream(bos);
                            }
                        } else {
                            notifyFailed(InternalAdError.NETWORK_MAX_SIZE_ERROR);
                        }
                    } else {
                        // Any status other than 200 fails with NETWORK_OTHER_ERROR.
                        notifyFailed(InternalAdError.NETWORK_OTHER_ERROR);
                    }
                }

                @Override
                public void onError(int code, InternalAdError error) {
                    notifyFailed(error);
                }
            });
        }

        /**
         * The URL is removed from the map at once, on the calling thread, so a fetch arriving
         * after this point starts a new task. The listener calls themselves run later on the UI
         * thread.
         */
        private void notifyFailed(final InternalAdError error) {
            removeTask(mDownloadUrl);

            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set before the loop, so any addListener runnable that runs after this one
                    // re-fetches instead of joining a list that is about to be cleared.
                    mNotified = true;
                    for (FetchListener listener : mListeners) {
                        listener.onFailed(mDownloadUrl, error);
                    }

                    removeAllListener();
                }
            });
        }

        /**
         * Same sequence as notifyFailed, but each listener receives the file path and whether it
         * came from the cache.
         */
        private void notifyComplete(final String filePath, final boolean fromCache) {
            removeTask(mDownloadUrl);

            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNotified = true;
                    for (FetchListener listener : mListeners) {
                        listener.onComplete(mDownloadUrl, filePath, fromCache);
                    }

                    removeAllListener();
                }
            });
        }
    }

    /**
     * Puts an existing file into the shared cache under url. If the cache cannot be initialized,
     * it returns without calling listener.
     */
    public static void saveToLocal(Context context, String url, File file, CacheUtil.DiskLruCachePutListener listener) {
        if (!sFileCacheUtil.initializeDiskCache(context)) {
            return;
        }

        sFileCacheUtil.putFile(url, file, listener);
    }

    /**
     * Returns the cached file path for url from the shared cache, or null when the cache cannot be
     * initialized.
     */
    public static String getFilePath(Context context, String url) {
        if (!sFileCacheUtil.initializeDiskCache(context)) {
            return null;
        }

        return sFileCacheUtil.getFilePath(url);
    }

    /**
     * A listener is registered at most once per task, because addListener checks contains. Only
     * the empty-URL failure in fetch is delivered outside a task's UI-thread notify runnable.
     */
    public interface FetchListener {
        void onComplete(String url, String filePath, boolean isFromCache);

        void onFailed(String url, InternalAdError error);
    }
}
