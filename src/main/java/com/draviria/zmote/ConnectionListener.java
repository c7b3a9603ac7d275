/*
 * Callback pair reporting whether a device connection attempt succeeded or failed.
 */
package com.draviria.zmote;

public interface ConnectionListener {
	void onSuccess();
	void onFailure();
}
