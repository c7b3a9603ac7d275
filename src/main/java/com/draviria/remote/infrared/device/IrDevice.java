/*
 * Abstract external infrared device that managers list, connect and disconnect, with results
 * arriving through a DeviceCallback; the persisted flag is set when a manager adds or loads it and
 * cleared when removed.
 */
package com.draviria.remote.infrared.device;

public abstract class IrDevice{

private boolean persisted;

public void setPersisted(boolean persisted) {
	this.persisted = persisted;
}

public abstract String getName();

public abstract int getType();

public abstract void connect(DeviceCallback callback);

public abstract void disconnect(DeviceCallback callback);

public abstract boolean isConnected();

public abstract boolean isConnecting();
}
