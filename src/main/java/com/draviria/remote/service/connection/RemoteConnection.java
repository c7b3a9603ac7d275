/*
 * Base for a TV connection that records the connected device. Subclasses implement connectTo and
 * disconnectDevice. connect records the device only after connectTo returns without throwing, and
 * disconnect clears it after disconnectDevice.
 */
package com.draviria.remote.service.connection;

import android.content.Context;

import com.draviria.remote.device.Device;
import com.draviria.remote.tv.RemoteKey;

import java.io.IOException;

public abstract class RemoteConnection {
    protected Context context;
    protected Device device;

    public RemoteConnection(Context context) {
        this.context = context;
    }

    public abstract void sendKey(RemoteKey key) throws IOException;

    protected abstract void connectTo(Device device) throws IOException;

    public abstract void sendText(String text) throws IOException;

    public abstract boolean isConnected();

    protected abstract void disconnectDevice();

    public void connect(Device device) throws IOException {
        connectTo(device);
        this.device = device;
    }

    public abstract boolean isReachable();

    public Device getDevice() {
        return device;
    }

    public void disconnect() {
        disconnectDevice();
        // Cleared only after disconnectDevice, so subclasses can still reach the device while
        // tearing down.
        device = null;
    }
}
