/*
 * Handlers run off the main thread and must post any view updates back to it.
 */
package com.draviria.zmote;

import java.util.List;

/**
 * Result of a device lookup; ZmoteClient calls it from a background thread.
 */
public interface DevicesCallback {
	void onDevicesFound(List<RemoteDevice> devices);
}
