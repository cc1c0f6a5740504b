/*
 * Checks MD5Util's three entry points, for strings, byte arrays and files, against one known
 * digest, and their results for empty and missing input.
 */
package com.dorrinex.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MD5UtilTest {
    /**
     * The digest of "abc" as uppercase hex, which all three methods must produce.
     */
    private static final String ABC = "900150983CD24FB0D6963F7D28E17F72"; // RFC 1321

    @Test
    public void stringBytesAndFileDigests() throws Exception {
        assertEquals(ABC, MD5Util.MD5("abc"));
        assertEquals(ABC, MD5Util.getMessageDigest("abc".getBytes()));
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals(ABC, MD5Util.MD5File(file));
        byte[] big = new byte[3000]; // more than one 1024-byte read
        Files.write(file.toPath(), big);
        // The file digest of 3000 zero bytes must equal the array digest of the same bytes.
        assertEquals(MD5Util.getMessageDigest(big), MD5Util.MD5File(file));
        file.delete();
    }

    @Test
    public void emptyAndMissingInput() {
        // Empty input yields an empty string rather than the digest of no bytes, and a missing
        // file yields null.
        assertEquals("", MD5Util.MD5(""));
        assertEquals("", MD5Util.getMessageDigest(new byte[0]));
        assertNull(MD5Util.MD5File(new File("/nonexistent/md5")));
    }
}
