/*
 * encode and decode are inverses: the same key xor applied twice restores the bytes, and unwrapped
 * Base64 carries the xored bytes as text.
 */
package com.beltabex.common;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Obfuscates a string with a key: xor of its UTF-8 bytes, kept as Base64
 */
public class StringXorer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String s, String key) {
        return Base64.encodeToString(xor(s.getBytes(UTF8), key), Base64.NO_WRAP);
    }

    public static String decode(String s, String key) {
        return new String(xor(Base64.decode(s, Base64.NO_WRAP), key), UTF8);
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] keyBytes = key.getBytes(UTF8);
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats cyclically. With a 3-byte key, data byte 4 uses key byte 1.
            result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return result;
    }
}
