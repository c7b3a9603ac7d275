/*
 * IOException thrown when a handshake reply is empty (code 1) or an error (code 2).
 */
package com.draviria.remote.tv;

import java.io.IOException;

public class RemoteProtocolException extends IOException {
    private final int errorCode;

    public RemoteProtocolException(final int errorCode) {
        this.errorCode = errorCode;
    }
}
