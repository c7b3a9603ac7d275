/*
 * Drives a TV over infrared through the application's shared IrControl session, which is taken
 * from the application context once, at construction. Connecting makes sure the transmitter is
 * available and then reloads the IrCache provider. Keys go straight to the session; text is
 * dropped.
 */
package com.draviria.remote.service.connection;

import android.content.Context;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.device.Device;
import com.draviria.remote.infrared.setup.IrCache;
import com.draviria.remote.infrared.setup.IrControl;
import com.draviria.remote.tv.RemoteKey;

import java.io.IOException;

public class InfraRedConnection extends RemoteConnection {
    private IrControl session;

    public InfraRedConnection(Context context) {
        super(context);
        session = ((BaseApplication) context.getApplicationContext()).getIrControl();
    }

    @Override
    public void sendKey(RemoteKey key) {
        if (session != null) {
            AnalyticsTracker.logTvCommandInfraRed();
            session.transmitKey(key);
        }
    }

    @Override
    public void connectTo(Device device) throws IOException {
        if (session == null) {
            // Without a session no infrared link is possible, so connect fails and
            // RemoteConnection.connect does not record the device.
            throw new IOException();
        } else if (!session.isTransmitterAvailable()) {
            session.connectTransmitter();
        }
        IrCache provider = (IrCache) session.getProvider();
        // A failed reload also fails the connection and leaves the device unrecorded.
        if (!provider.reloadAll(context)) {
            throw new IOException();
        }
    }

    @Override
    public void sendText(String text) {
        // text is not sent over infrared.
    }

    @Override
    public boolean isConnected() {
        // Needs a recorded device as well as an available transmitter and a ready provider.
        return device != null && session != null && session.isTransmitterAvailable() && session.isProviderReady();
    }

    @Override
    public void disconnectDevice() {
        // Release and reset happen only while a transmitter is available; otherwise disconnecting
        // does nothing.
        if (session != null && session.isTransmitterAvailable()) {
            session.releaseTransmitter();
            session.reset();
        }
    }

    @Override
    public boolean isReachable() {
        return session != null && session.isTransmitterSupported();
    }

}
