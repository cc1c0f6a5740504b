/*
 * Moves whole text files between disk and String as UTF-8. Writes run on a new thread and report
 * through WriteFileCallback on the main looper. Reads block the caller and turn any I/O failure
 * into an empty string.
 */
package com.unity3d.ads.plugins.debugger;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Reads and writes the debugger's text files. */
public class CacheFileUtils {

    /**
     * Replaces the file's content on a background thread (making its folders); the callback runs
     * on the main thread.
     */
    public static void writeAllContentToFileByPathAsync(String path, String content, WriteFileCallback callback) {
        // Bound to the main looper, so onFinish and onError run on the main thread whichever
        // thread called.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null) {
                // The mkdirs result is ignored; if the folders cannot be made, the
                // FileOutputStream below throws and onError is posted.
                dir.mkdirs();
            }
            // FileOutputStream truncates an existing file, so the new content replaces the old
            // rather than being appended.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                main.post(() -> callback.onFinish(file));
            } catch (IOException e) {
                main.post(callback::onError);
            }
        }, "debugger-write").start();
    }

    /** The whole file as text, or "" when it cannot be read. */
    public static String readAllContentFromPath(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // Sized from File.length(), read once; a file that shrinks meanwhile stops the loop
            // early at end of stream.
            byte[] buffer = new byte[(int) new File(path).length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Decodes only the bytes actually read; for example, 10 bytes read into a 12-byte
            // buffer give a 10-byte string.
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public interface WriteFileCallback {
        void onFinish(File file);

        void onError();
    }
}
