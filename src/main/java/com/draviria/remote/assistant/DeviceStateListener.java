/*
 * Device-side registration callbacks; the started callback receives the record's phrase.
 */
package com.draviria.remote.assistant;

public interface DeviceStateListener {

    void onDeviceRegistered();

    void onDeviceUnregistered();

    void onDeviceRegistrationStarted(String phrase);

}
