/*
 * Receives a manager's events: list changes, devices found while scanning, and per-device
 * connection changes.
 */
package com.draviria.remote.infrared.device;

public interface DeviceManagerListener {

public void onChanged();

public void onDeviceFound(IrDevice device);

public void onDeviceConnected(IrDevice device);

public void onDeviceDisconnected(IrDevice device);

}
