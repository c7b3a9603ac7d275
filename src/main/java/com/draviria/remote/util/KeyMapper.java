/*
 * A lookup table indexed by digit value that turns 0 to 9 into the matching number key.
 */
package com.draviria.remote.util;

import com.draviria.remote.tv.RemoteKey;

/** Maps digits to the TV's number keys. */
public class KeyMapper {

    /**
     * The array index is the digit, so the entries must stay in order from KEY_0 to KEY_9.
     */
    private static final RemoteKey[] DIGIT_KEYS = { RemoteKey.KEY_0, RemoteKey.KEY_1, RemoteKey.KEY_2,
            RemoteKey.KEY_3, RemoteKey.KEY_4, RemoteKey.KEY_5, RemoteKey.KEY_6, RemoteKey.KEY_7, RemoteKey.KEY_8,
            RemoteKey.KEY_9 };

    /** @return the number key of the digit, or null for anything but 0 to 9. */
    public static RemoteKey getKeyForDigit(int digit) {
        // The bounds check makes 10 or -1 give null instead of an exception.
        return digit >= 0 && digit < DIGIT_KEYS.length ? DIGIT_KEYS[digit] : null;
    }
}
