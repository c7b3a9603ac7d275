/*
 * Callbacks that report a device's connection, disconnection and kind of failure.
 */
package com.welvivio.anymotesdk;

public interface ConnectionListener {
	public static enum ConnectionError {
		NOT_AUTHORIZED, UNREACHABLE, BLUETOOTH_ERROR
	}

	void onConnected();

	void onDisconnected();

	void onError(ConnectionError error);
}
