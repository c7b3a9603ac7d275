/*
 * Overloads that deliver the value read as raw bytes, as text, or as a number.
 */
package com.welvivio.anymotesdk.ble;

/**
 * Receives a value read from a characteristic.
 */
public interface ReadListener {
	void onRead(byte[] value);

	void onRead(String value);

	void onRead(int value);
}
