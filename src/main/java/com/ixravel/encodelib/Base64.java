package com.ixravel.encodelib;

/**
 * Base64 for vault file names: the standard alphabet that the vault's names are stored in, except
 * that '/', which no file name can hold, is written as '_'. Reading takes either form.
 */
public class Base64 {
    public static String encodeToString(byte[] bytes, boolean lineSep) {
        return android.util.Base64.encodeToString(bytes, lineSep ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP).replace('/', '_');
    }

    public static byte[] decodeFast(String s) {
        return android.util.Base64.decode(s.replace('_', '/'), android.util.Base64.DEFAULT);
    }
}
