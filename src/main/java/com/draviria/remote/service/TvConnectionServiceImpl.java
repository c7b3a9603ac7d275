/*
 * Holds one RemoteConnection for its bound clients and forwards the TvConnectionApi calls to it,
 * choosing an InfraRedConnection or a NetworkConnection from the device. connect builds a new
 * connection only when none exists or the current one is of the other kind, then lets it connect.
 * Sending keys or text with no connection does nothing. The connection field is the only state, so
 * once disconnect clears it every query gives its empty answer: not connected, a null device,
 * unreachable.
 */
package com.draviria.remote.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.draviria.remote.device.Device;
import com.draviria.remote.service.connection.InfraRedConnection;
import com.draviria.remote.service.connection.NetworkConnection;
import com.draviria.remote.service.connection.RemoteConnection;
import com.draviria.remote.tv.RemoteKey;

import java.io.IOException;

/**
 * A service that holds the current TV connection for its bound clients.
 * <p/>
 * The connection is dropped when the last client unbinds.
 */
@SuppressLint("Registered")
public class TvConnectionServiceImpl extends Service implements TvConnectionApi {
    private final IBinder binder = new LocalBinder();
    private RemoteConnection connection;

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public void sendKey(RemoteKey key) throws IOException {
        if (connection != null) {
            connection.sendKey(key);
            // The key's active category is cleared only after a send that did not throw.
            key.setActiveCategory(null);
        }
    }

    @Override
    public void createConnection(Device device) {
        RemoteConnection connector;
        // getTVDeviceType picks the class: INFRA_RED gets an infrared connection, and any other
        // type gets a network one.
        switch (device.getTVDeviceType()) {
            case INFRA_RED:
                connector = new InfraRedConnection(this);
                break;
            default:
                connector = new NetworkConnection(this);
                break;
        }
        // A previous connection that is still open is disconnected before it is replaced.
        if (isConnected()) {
            connection.disconnect();
        }
        connection = connector;
    }

    @Override
    public void sendText(String text) throws IOException {
        if (connection != null) {
            connection.sendText(text);
        }
    }

    @Override
    public void connect(Device device) throws IOException {
        // An existing connection is reused if it is of the device's kind (infrared or network);
        // otherwise a new one is created.
        if (connection == null || (connection instanceof InfraRedConnection) != device.isInfraRedDevice()) {
            createConnection(device);
        }
        connection.connect(device);
    }

    @Override
    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    @Override
    public Device getDevice() {
        return connection != null ? connection.getDevice() : null;
    }

    @Override
    public boolean isReachable(Device device) {
        // The device argument is not used; the answer comes from the current connection, and is
        // false when there is none.
        boolean isReachable = false;
        if (connection != null) {
            isReachable = connection.isReachable();
        }
        return isReachable;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service, so same-package clients that bind locally can call it
         * directly.
         */
        TvConnectionServiceImpl getService() {
            return TvConnectionServiceImpl.this;
        }
    }
}
