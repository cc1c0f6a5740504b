/*
 * Copies one stream into another in 8 KB chunks, leaving both open, and closes streams quietly.
 */
package com.sdk.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    public static void copyContent(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Flushes but does not close; closing either stream is up to the caller.
        out.flush();
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                // An IOException from close is swallowed, and a null stream is skipped.
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
