package com.sdk.utils;

/**
 * MD5 as lowercase hex, usable as a cache key.
 */
public class MD5Util {

    public static String md5(String s) {
        String md5 = com.dorrinex.bi.MD5Util.MD5(s);
        return md5 == null ? null : md5.toLowerCase(java.util.Locale.ROOT);
    }
}
