/*
 * Operations a remote link offers (send keys or text, read raw bytes, disconnect), plus the two
 * handshake replies treated as failures.
 */
package com.draviria.remote.tv;

import java.io.IOException;

public interface RemoteConnection {
    static final char[] EMPTY_RESPONSE = new char[]{};
    static final char[] ERROR_RESPONSE = new char[]{'e', 0x00};

    void disconnect();

    void sendKey(RemoteKey key) throws IOException;

    void sendText(String text) throws IOException;
    int readByte();
}
