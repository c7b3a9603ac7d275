/*
 * Builds the framed strings sent over a remote connection: each field is a one-char length, a zero
 * char, then the text, and keys, typed text and device details are Base64 encoded inside such
 * frames.
 */
package com.draviria.remote.tv;

import android.util.Base64;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class RemoteMessageCodec {

    /**
     * For "abc" this writes chars 3, 0, 'a', 'b', 'c'; the length is cast to a single char, which
     * SocketRemoteConnection's ISO-8859-1 writer sends as one byte.
     */
    public static Writer writeLengthPrefixed(final Writer w, final String message) throws IOException {
        w.append((char) message.length());
        w.append((char) 0x0);
        w.append(message);
        return w;
    }

    @SuppressWarnings("SameParameterValue")
    public static String encodeKey(final RemoteKey key, final int base64Flags) throws IOException {
        StringWriter writer = new StringWriter();
        writer.append((char) 0x0);
        writer.append((char) 0x0);
        writer.append((char) 0x0);
        writeLengthPrefixed(writer, Base64.encodeToString(key.name().getBytes(), base64Flags));
        return writer.toString();
    }

    public static String encodeText(final String text) throws IOException {
        StringWriter writer = new StringWriter();
        writer.append((char) 0x1);
        writer.append((char) 0x0);
        writeLengthPrefixed(writer, Base64.encodeToString(text.getBytes(), Base64.DEFAULT));
        return writer.toString();
    }

    /**
     * Starts with 'd' and 0, then frames host, device name and client id in that order.
     */
    public static String encodeDeviceInfo(final String hostName, final String deviceName, final String clientId) throws IOException {
        final StringWriter writer = new StringWriter();
        writer.append('d');
        writer.append((char) 0x0);
        writeLengthPrefixed(writer, Base64.encodeToString(hostName.getBytes(), Base64.DEFAULT));
        writeLengthPrefixed(writer, Base64.encodeToString(deviceName.getBytes(), Base64.DEFAULT));
        writeLengthPrefixed(writer, Base64.encodeToString(clientId.getBytes(), Base64.DEFAULT));

        return writer.toString();
    }

}
