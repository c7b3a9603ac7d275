/*
 * A single method called after sending, with no result passed back.
 */
package com.welvivio.anymotesdk.ble;

/**
 * Called when a command has been sent.
 */
public interface BleCommandCallback {
	void onCommandSent();
}
