/*
 * Checks that text encoded by XorCodec decodes back only with the key it was encoded with.
 */
package com.draviria.remote.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XorCodecTest {
    @Test
    public void encodedTextDecodesWithTheSameKeyOnly() {
        String encoded = XorCodec.encode("user@example.org", "key");
        assertNotEquals("user@example.org", encoded);
        assertEquals("user@example.org", XorCodec.decode(encoded, "key"));
        assertNotEquals("user@example.org", XorCodec.decode(encoded, "other"));
    }
}
