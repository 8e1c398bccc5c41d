package com.ixravel.encodelib;

/**
 * Base64 for vault file names. It encodes with the URL- and file-name-safe alphabet ('-' and '_'),
 * since '/' cannot stand in a file name, and reads either alphabet back.
 */
public class Base64 {
    public static String encodeToString(byte[] bytes, boolean lineSep) {
        int flags = android.util.Base64.URL_SAFE | (lineSep ? 0 : android.util.Base64.NO_WRAP);
        return android.util.Base64.encodeToString(bytes, flags);
    }

    public static byte[] decodeFast(String s) {
        return android.util.Base64.decode(s.replace('+', '-').replace('/', '_'), android.util.Base64.URL_SAFE);
    }
}
