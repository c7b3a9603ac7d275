/*
 * Single callback fired when a connection ends or a handshake step fails.
 */
package com.draviria.remote.connection;

public interface DisconnectListener {
    void onDisconnect();
}
