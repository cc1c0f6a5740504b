/*
 * Computes MD5 digests and renders them as 32-character uppercase hex strings, from a string's
 * bytes, from a byte array, or from a file read in 1024-byte chunks. Each method has its own
 * results for empty input and for failure, so callers must check for both an empty string and
 * null.
 */
package com.dorrinex.bi;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util
{
    private MD5Util()
    {
    }

    public final static String MD5(String s)
    {
        // Null or empty input yields an empty string, not the digest of zero bytes.
        if (TextUtils.isEmpty(s)) return "";
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        try
        {
            // Uses the platform default charset, so the text is hashed as whatever bytes that
            // charset produces.
            byte[] btInput = s.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++)
            {
                byte byte0 = md[i];
                // The shift promotes the signed byte to int first: 0xA5 becomes 0xFFFFFFA5, shifts
                // to 0x0FFFFFFA, and & 0xf keeps 0xA; >>> binds tighter than &, so the mask
                // applies after the shift.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public final static String getMessageDigest(byte[] buffer)
    {
        // A null or empty buffer returns an empty string; a digest failure returns null without
        // printing the stack trace, unlike MD5.
        if (buffer != null && buffer.length != 0)
        {
            char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
            try
            {
                MessageDigest mdTemp = MessageDigest.getInstance("MD5");
                mdTemp.update(buffer);
                byte[] md = mdTemp.digest();
                int j = md.length;
                char str[] = new char[j * 2];
                int k = 0;

                for (int i = 0; i < j; i++)
                {
                    byte byte0 = md[i];
                    str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                    str[k++] = hexDigits[byte0 & 0xf];
                }

                return new String(str);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return "";
    }

    public static String MD5File(File file)
    {
        byte[] buffer = new byte[1024];
        try (InputStream fis = new FileInputStream(file))
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int numRead;
            // read returns -1 at end of file, so the loop stops on any non-positive count.
            while ((numRead = fis.read(buffer)) > 0)
            {
                md5.update(buffer, 0, numRead);
            }
            return toHexString(md5.digest());

        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String toHexString(byte[] md)
    {
        char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        StringBuilder builder = new StringBuilder(md.length * 2);
        for (byte b : md)
        {
            // Masks before shifting, which yields the same high nibble that the other methods get
            // by shifting first.
            builder.append(HEX_DIGITS[(b & 0xf0) >>> 4]);
            builder.append(HEX_DIGITS[b & 0xf]);
        }
        return builder.toString();
    }
}
