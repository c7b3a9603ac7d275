/*
 * Callbacks reporting whether a connection attempt succeeded or failed.
 */
package com.draviria.remote.connection;

public interface ConnectionListener {
    void onConnectionEstablished();

    void onConnectionError();
}
