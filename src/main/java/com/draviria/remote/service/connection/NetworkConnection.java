/*
 * Drives a network TV by handing keys, text, connect and disconnect to the Device object itself.
 * It counts as connected as soon as a device is recorded, and reachability only means that Wi-Fi
 * is up.
 */
package com.draviria.remote.service.connection;

import android.content.Context;

import com.draviria.remote.device.Device;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.util.AppUtils;

import java.io.IOException;

/**
 * Network connection for wifi
 */

public class NetworkConnection extends RemoteConnection {
    public NetworkConnection(Context context) {
        super(context);
    }

    @Override
    public void sendKey(RemoteKey key) throws IOException {
        if (isConnected()) {
            device.sendKey(key);
        }
    }

    @Override
    public void connectTo(Device device) throws IOException {
        // this.device is the device recorded by an earlier connect, not the parameter; it is
        // disconnected before the new device connects.
        if (isConnected()) {
            this.device.disconnect();
        }
        device.connect(context);
    }

    @Override
    public void sendText(String text) throws IOException {
        if (isConnected()) {
            device.sendText(text);
        }
    }

    @Override
    public boolean isConnected() {
        return device != null;
    }

    @Override
    public void disconnectDevice() {
        if (isConnected()) {
            device.disconnect();
        }
    }

    @Override
    public boolean isReachable() {
        return AppUtils.isWifiConnected(context);
    }
}
