/*
 * Callback through which one device reports the outcome of a connect or disconnect request.
 */
package com.draviria.remote.infrared.device;

public interface DeviceCallback {

public void onConnected();

public void onDisconnected();
}
