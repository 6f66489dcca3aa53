package com.zenvator.utilities;

/**
 * Base64 with the standard alphabet. encodeBytes gives one line without breaks; decode skips
 * line breaks and other whitespace.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
