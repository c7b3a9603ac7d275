/*
 * onComplete follows the last onDeviceFound, so collected results can be finished there.
 */
package com.welvivio.anymotesdk;

/**
 * Scan callback: one call per device found, then one when the scan ends.
 */
public interface CompletionCallback {
	void onDeviceFound(AnyMoteDevice device);

	void onComplete();
}
