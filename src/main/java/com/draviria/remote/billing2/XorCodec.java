/*
 * Reversible string encoding. encode XORs the string's bytes with the key's bytes, repeating the
 * key, then Base64-encodes the result with all whitespace stripped; decode reverses both steps.
 * Both sides use the platform default charset.
 */
package com.draviria.remote.billing2;

import android.util.Base64;

public class XorCodec {
    public static String encode(String str, String key) {
        return toBase64(xor(str.getBytes(), key.getBytes()));
    }

    private static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT)
                .replaceAll("\\s", "");
    }

    private static byte[] fromBase64(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    private static byte[] xor(final byte[] input, final byte[] secret) {
        final byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; ++i) {
            // Uses key byte i mod key length. For example, with a 3-byte key, input byte 4 uses
            // key byte 1. An empty key makes the modulo throw ArithmeticException.
            output[i] = (byte) (input[i] ^ secret[i % secret.length]);
        }
        return output;
    }

    public static String decode(String str, String key) {
        byte[] decoded = fromBase64(str);
        return new String(xor(decoded, key.getBytes()));
    }
}
