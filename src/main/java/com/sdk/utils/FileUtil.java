package com.sdk.utils;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

/**
 * Files of the SDK's caches.
 */
public class FileUtil {

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Free bytes on the file system holding dir, 0 when unknown. */
    public static long diskFreeSize(File dir) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Deletes the files in dir last modified more than expiredMillis ago. */
    public static void removeExpiredFilesInDirectory(File dir, long expiredMillis) {
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File f : files) {
            if (f.isFile() && now - f.lastModified() > expiredMillis) {
                f.delete();
            }
        }
    }
}
