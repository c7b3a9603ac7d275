package com.draviria.remote.service;

import com.draviria.remote.device.Device;

import java.util.List;

/**
 * An interface to define callbacks for connection state
 */
public interface ConnectionListener {
    /**
     * Called with the devices that were found.
     *
     * @param devices List of found devices
     */
    void onDevicesFound(List<Device> devices);

    void onDisconnected();

    /**
     * The Tasker receiver runs its waiting command here.
     */
    void onDeviceConnected(Device device);

    /**
     * The Tasker receiver drops its waiting command here and disconnects.
     */
    void onConnectionAborted();
}
