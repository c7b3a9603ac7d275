/*
 * Operations a TV connection holder offers: creating, connecting and dropping a connection to a
 * device, sending keys and text, and checking connection state and reachability.
 */
package com.draviria.remote.service;

import com.draviria.remote.device.Device;
import com.draviria.remote.tv.RemoteKey;

import java.io.IOException;

public interface TvConnectionApi {
    void disconnect();

    void sendKey(RemoteKey remoteKey) throws IOException;

    void createConnection(Device device);

    void sendText(String text) throws IOException;

    void connect(Device device) throws IOException;

    boolean isConnected();

    Device getDevice();

    boolean isReachable(Device device);
}
