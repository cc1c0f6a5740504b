/*
 * Wraps one shared DiskLruCache for the SDK. It is kept under VAST_CACHE in external app storage
 * when that is mounted, or in internal storage otherwise, and its size limit comes from free disk
 * space. initializeDiskCache must succeed first, purging expired files from the cache and older
 * video folders before opening; until then every access method acts as a miss or a failure. Caller
 * keys are hashed with MD5 before they reach the cache. Reads, writes and removals run one at a
 * time on a background executor and report through listeners, while isContainsKey and getFilePath
 * answer on the calling thread.
 */
package com.sdk.imp.dislrucache;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.sdk.api.AdSdk;
import com.sdk.utils.FileUtil;
import com.sdk.utils.Logger;
import com.sdk.utils.MD5Util;
import com.sdk.utils.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CacheUtil {
    private static final String TAG = "CacheUtil";
    /**
     * The cache is opened with this limit, and a directory whose computed budget falls below it is
     * rejected.
     */
    private static final long MIN_DISK_CACHE_SIZE = 65 * 1024 * 1024; // The minimum when disk LRU cache can be used, 65M
    private static final long MAX_DISK_CACHE_SIZE = 150 * 1024 * 1024; // 150M
    private static final long PRESERVED_DISK_SIZE = 100 * 1024 * 1024; // Reserve free disk space (after excluding this storage space),if less than it, LRU cache will not be created
    public static final int PUT_SUCCEED = 1;
    public static final int PUT_FAIL = 2;
    /**
     * Changing APP_VERSION makes DiskLruCache.open discard the existing entries; VALUE_COUNT of
     * one means each entry holds a single file, read and written at DISK_CACHE_INDEX.
     */
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;
    private static final int DISK_CACHE_INDEX = 0;
    private static final int THREAD_KEEP_LIVE_TIME = 60;
    /**
     * Lets initializeDiskCache return at once; it is set only by a call that finds sDiskLruCache
     * already open.
     */
    public static boolean mIsInitialized = false;
    /**
     * Set together with sDiskLruCache on a successful open; getTmpDirectory derives its path from
     * it.
     */
    private static File mCacheDirectory;
    private static File mVideoDownloadTmpDir;
    private static DiskLruCache sDiskLruCache;
    /**
     * With zero core threads and an unbounded queue, at most one worker exists, so queued tasks
     * run one at a time in submission order; the worker exits after 60 ms idle.
     */
    private static Executor sReadWriteExecutor = new ThreadPoolExecutor(0, 1, THREAD_KEEP_LIVE_TIME, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory());
    private static final String CACHE_ROOT_NAME = "VAST_CACHE";
    private static final String VIDEO_DOWNLOAD_TMP_DIR = "VIDEO_DOWNLOAD_TMP";
    /**
     * Seven days in milliseconds: 86400 × 7 × 1000 = 604,800,000, which still fits in int
     * arithmetic before widening to long.
     */
    private static final long FILE_CACHE_TIME = 86400 * 7 * 1000;
    private static final String OLD_VIDEO_PATH = "VastVideo";
    private static final String OLD_VIDEO_PATH2 = "BRAND_SPLASH_CACHE";
    private static final String OLD_VIDEO_PATH3 = "BRAND_SPLASH_CACHE_TMP";

    /**
     * Returns true once a cache is open, and false for a null context, for both candidate
     * directories failing, or for any exception.
     */
    public static boolean initializeDiskCache(Context context) {
        if (mIsInitialized) {
            return true;
        }
        if (context == null) {
            return false;
        }
        try {
            if (sDiskLruCache == null) {
                // Expired files are purged before the cache opens, so the index is rebuilt from
                // what remains.
                clearCacheOverTime();
                // External storage is tried first, and internal storage is used only when the
                // external directory cannot host a large enough cache.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // External memory is available, preferably on external memory.
                    if (!initializeWithDirectory(context.getExternalFilesDir(null))) {
                        // Initialization Failure, Initialize to Internal Memory
                        if (!initializeWithDirectory(context.getFilesDir())) {
                            return false;
                        }
                    }
                } else {
                    if (!initializeWithDirectory(context.getFilesDir())) {
                        return false;
                    }
                }
                // The call that opens the cache returns here without setting mIsInitialized; a
                // later call finds sDiskLruCache non-null and sets the flag below.
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        mIsInitialized = true;
        return true;
    }

    /**
     * Opens the cache in VAST_CACHE under the given directory and publishes it only if the disk
     * can afford at least MIN_DISK_CACHE_SIZE.
     */
    private static boolean initializeWithDirectory(File file) {
        if (file == null) {
            return false;
        }

        try {
            File cacheRootDirectory = new File(file.getAbsolutePath() + File.separator + CACHE_ROOT_NAME);
            // A plain file with the cache folder's name would stop the directory from being
            // created, so it is deleted first.
            if (cacheRootDirectory.isFile()) {
                if (!cacheRootDirectory.delete()) {
                    return false;
                }
            }

            // The cache is opened at the minimum size and resized below, because its current usage
            // is needed to compute the real limit.
            DiskLruCache lru = DiskLruCache.open(cacheRootDirectory, APP_VERSION, VALUE_COUNT, MIN_DISK_CACHE_SIZE);
            long usedSize = lru.size();
            long remainFreeSize = FileUtil.diskFreeSize(cacheRootDirectory);
            Logger.d(TAG, "Current disk:" + cacheRootDirectory.getAbsolutePath());
            Logger.d(TAG, "Already used size = " + (usedSize / 1024 / 1024) + "M");
            Logger.d(TAG, "Remain free size = " + (remainFreeSize / 1024 / 1024) + "M");

            // Space already used by the cache counts as available. Example: 10M used + 200M free −
            // 100M reserved = 110M, which passes and is kept as 110M. With 0M used and 120M free
            // the result is 20M, so the open fails.
            long maxMemory = usedSize + remainFreeSize - PRESERVED_DISK_SIZE;


            if (maxMemory < MIN_DISK_CACHE_SIZE) {      // Open Fail
                lru.close();
                return false;
            }

            // Example: 300M used + free − reserved is capped to 150M.
            maxMemory = Math.min(maxMemory, MAX_DISK_CACHE_SIZE);
            Logger.d(TAG, "Finally determined lruCache size = " + (maxMemory / 1024 / 1024) + "M");

            lru.setMaxSize(maxMemory);

            // The shared fields are written only after every check passes, so a rejected directory
            // leaves them untouched for the internal-storage fallback.
            mCacheDirectory = cacheRootDirectory;
            sDiskLruCache = lru;
        } catch (Exception exp) {
            Logger.d(TAG, "Lru initialize error:" + exp.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Queued behind any earlier writes on the single worker; there is no callback, and an
     * IOException is only logged.
     */
    public static void remove(final String key) {
        if (null == sDiskLruCache) {
            return;
        }

        sReadWriteExecutor.execute(new Runnable() {

            public void run() {
                try {
                    sDiskLruCache.remove(createValidDiskCacheKey(key));
                } catch (IOException e) {
                    Log.e("stacktrace_tag", "stackerror:", e);
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread; a lookup that throws is treated as not found.
     */
    public static boolean isContainsKey(String key) {
        if (sDiskLruCache == null) {
            return false;
        }

        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = sDiskLruCache.get(createValidDiskCacheKey(key));
        } catch (Exception exp) {
            return false;
        }

        boolean isFind = false;

        if (snapshot != null) {
            isFind = true;
        }

        if (snapshot != null) {
            // The snapshot holds open input streams for the entry, so it is closed even though
            // only its presence mattered.
            snapshot.close();
        }
        return isFind;
    }


    /**
     * Builds the path of the entry's committed file from DiskLruCache's key-dot-index file naming;
     * the file exists only if the key has been committed.
     */
    public static String getFilePath(String key) {
        if (sDiskLruCache == null) {
            return null;
        }

        return sDiskLruCache.getDirectory() + File.separator + createValidDiskCacheKey(key) + "." + DISK_CACHE_INDEX;
    }

    /**
     * The listener must be non-null. It receives null when there is no cache or no entry, and is
     * not called at all if the lookup itself throws.
     */
    public static void get(final String key, final DiskLruCacheGetListener listener) {
        if (sDiskLruCache == null) {
            // This branch calls the listener synchronously on the caller's thread; every other
            // outcome arrives on the executor thread.
            listener.onGet(key, null);
            return;
        }

        sReadWriteExecutor.execute(new Runnable() {

            public void run() {
                DiskLruCache.Snapshot snapshot = null;
                InputStream sourceStream = null;
                try {
                    snapshot = sDiskLruCache.get(createValidDiskCacheKey(key));

                    if (snapshot == null) {
                        listener.onGet(key, null);
                        return;
                    }

                    sourceStream = snapshot.getInputStream(DISK_CACHE_INDEX);

                    // The stream is closed in finally as soon as onGet returns, so the listener
                    // must read it fully inside the callback.
                    listener.onGet(key, sourceStream);
                } catch (Exception exp) {
                    Log.e("stacktrace_tag", "stackerror:", exp);
                } finally {
                    if (sourceStream != null) {
                        try {
                            sourceStream.close();
                        } catch (IOException e) {
                            Log.e("stacktrace_tag", "stackerror:", e);
                        }
                    }

                    if (snapshot != null) {
                        snapshot.close();
                    }
                }
            }
        });
    }

    /**
     * Copies an existing regular file into the cache under key; the result comes back as
     * PUT_SUCCEED or PUT_FAIL through notifyPutResult.
     */
    public static void putFile(final String key, final File file, final DiskLruCachePutListener listener) {
        if (sDiskLruCache == null || TextUtils.isEmpty(key) || file == null) {
            notifyPutResult(listener, key, PUT_FAIL);
            return;
        }

        sReadWriteExecutor.execute(new Runnable() {

            public void run() {
                DiskLruCache.Editor editor = null;
                FileInputStream source = null;
                OutputStream target = null;
                // A missing path or a directory is rejected on the worker thread, after the call
                // has already returned.
                if (file.exists() && !file.isDirectory()) {
                    try {
                        editor = sDiskLruCache.edit(createValidDiskCacheKey(key));
                        // DiskLruCache returns no editor while another edit of the same key is
                        // still open.
                        if (editor == null) {
                            notifyPutResult(listener, key, PUT_FAIL);
                            return;
                        }
                        source = new FileInputStream(file);
                        target = editor.newOutputStream(DISK_CACHE_INDEX);
                        StreamUtil.copyContent(source, target);
                        // The journal is flushed before the commit; a failure here or in the copy
                        // lands in the catch and aborts the edit.
                        sDiskLruCache.flush();
                        editor.commit();
                        notifyPutResult(listener, key, PUT_SUCCEED);
                    } catch (Exception exp) {
                        // Aborting drops the partial write, so any previously committed value for
                        // the key stays readable.
                        if (editor != null) {
                            try {
                                editor.abort();
                            } catch (IOException e) {
                            }
                        }
                        notifyPutResult(listener, key, PUT_FAIL);
                    } finally {
                        StreamUtil.closeStream(source);
                        StreamUtil.closeStream(target);
                    }
                } else {
                    notifyPutResult(listener, key, PUT_FAIL);
                }
            }
        });
    }

    /**
     * Same flow as putFile, but it writes data's Java serialized form instead of a file's bytes.
     */
    public static void putSerializable(final String key, final Serializable data, final DiskLruCachePutListener listener) {
        if (sDiskLruCache == null || TextUtils.isEmpty(key) || data == null) {
            notifyPutResult(listener, key, PUT_FAIL);
            return;
        }
        sReadWriteExecutor.execute(new Runnable() {

            @Override
            public void run() {
                DiskLruCache.Editor editor = null;
                OutputStream target = null;
                try {
                    editor = sDiskLruCache.edit(createValidDiskCacheKey(key));
                    if (editor == null) {
                        notifyPutResult(listener, key, PUT_FAIL);
                        return;
                    }
                    target = editor.newOutputStream(DISK_CACHE_INDEX);
                    // serialize closes the editor's stream itself. The closeStream call in finally
                    // then acts on an already closed stream. A failed serialize is aborted below.
                    if (!serialize(data, target)) {
                        throw new IOException("serialize failed");
                    }
                    sDiskLruCache.flush();
                    editor.commit();
                    notifyPutResult(listener, key, PUT_SUCCEED);
                } catch (Exception exp) {
                    if (editor != null) {
                        try {
                            editor.abort();
                        } catch (IOException e) {
                        }
                    }
                    notifyPutResult(listener, key, PUT_FAIL);
                } finally {
                    StreamUtil.closeStream(target);
                }
            }
        });
    }

    /**
     * Returns false instead of throwing. The finally block closes both the ObjectOutputStream and
     * the caller's stream, on success and on failure alike.
     */
    public static boolean serialize(Object object, OutputStream outputStream) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(object);
            oos.flush();
            return true;
        } catch (Exception exp) {
            Log.e("stacktrace_tag", "stackerror:", exp);
            return false;
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception exp) {
            }
        }
    }

    /**
     * Each access method passes keys through this same hash, so lookups, removals and writes
     * address the same entry for the same caller key.
     */
    private static String createValidDiskCacheKey(String key) {
        return MD5Util.md5(key);
    }

    /**
     * A null listener silently drops the result; the call runs on whichever thread detected the
     * outcome.
     */
    private static void notifyPutResult(DiskLruCachePutListener listener, String key, int result) {
        if (listener != null) {
            listener.onPut(key, result);
        }
    }

    /**
     * Uses the SDK's global context rather than the one passed to initializeDiskCache, and cleans
     * both the external and the internal roots regardless of which will host the cache.
     */
    private static void clearCacheOverTime() {
        Context context = AdSdk.getContext();

        if (context == null) {
            return;
        }

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // External storage is available
            File externalFilesDirectory = context.getExternalFilesDir(null);
            if (externalFilesDirectory != null) {
                removeCachedFiles(externalFilesDirectory.getAbsolutePath() + File.separator);
            }
        }

        File internalFileDirectory = context.getFilesDir();
        if (internalFileDirectory != null) {
            removeCachedFiles(internalFileDirectory.getAbsolutePath() + File.separator);
        }
    }

    /**
     * Passes five folders under the given root, including the live cache and the temp download
     * folder, to FileUtil.removeExpiredFilesInDirectory with the seven-day FILE_CACHE_TIME.
     */
    private static void removeCachedFiles(String path) {
        FileUtil.removeExpiredFilesInDirectory(new File(path + CACHE_ROOT_NAME), FILE_CACHE_TIME);
        FileUtil.removeExpiredFilesInDirectory(new File(path + VIDEO_DOWNLOAD_TMP_DIR), FILE_CACHE_TIME);
        FileUtil.removeExpiredFilesInDirectory(new File(path + OLD_VIDEO_PATH), FILE_CACHE_TIME);
        FileUtil.removeExpiredFilesInDirectory(new File(path + OLD_VIDEO_PATH2), FILE_CACHE_TIME);
        FileUtil.removeExpiredFilesInDirectory(new File(path + OLD_VIDEO_PATH3), FILE_CACHE_TIME);
    }


    /**
     * input is null on a miss and is closed once onGet returns.
     */
    public static interface DiskLruCacheGetListener {

        public void onGet(String key, InputStream input);
    }

    /**
     * result is PUT_SUCCEED or PUT_FAIL.
     */
    public static interface DiskLruCachePutListener {

        public void onPut(String key, int result);
    }

    /**
     * Returns null until a cache is open. The first success is memoized, so later calls skip the
     * file checks.
     */
    public static File getTmpDirectory() {
        if (mVideoDownloadTmpDir != null) {
            return mVideoDownloadTmpDir;
        }

        if (mCacheDirectory == null) {
            return null;
        }

        // Example: a cache root of files/VAST_CACHE gives files/VIDEO_DOWNLOAD_TMP as its sibling.
        File tmpDirectory = new File(mCacheDirectory.getParentFile().getAbsolutePath() + File.separator + VIDEO_DOWNLOAD_TMP_DIR);

        if (tmpDirectory.isFile()) {
            if (!tmpDirectory.delete()) {
                return null;
            }
        }

        if (!tmpDirectory.exists()) {
            if (!tmpDirectory.mkdirs()) {
                return null;
            }
        }
        mVideoDownloadTmpDir = tmpDirectory;
        return tmpDirectory;
    }

}
