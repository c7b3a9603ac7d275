/*
 * Reports a fixed host name and says it cannot turn the device on. Its connect, disconnect,
 * sendKey and sendText methods have empty bodies, so calling them does nothing.
 */
package com.draviria.remote.device;

import android.content.Context;
import com.draviria.remote.tv.RemoteKey;

public class SamsungTvDevice extends Device {
    public static final String TV_DEFAULT_NAME = "Samsung TV";

    @Override
    public String getHostName() {
        return TV_DEFAULT_NAME;
    }

    @Override
    public boolean canTurnDeviceOn() {
        return false;
    }

    @Override
    public void connect(Context appContext) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void sendKey(RemoteKey key) {
    }

    @Override
    public void sendText(String text) {
    }
}
