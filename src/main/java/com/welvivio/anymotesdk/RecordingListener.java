/*
 * Two outcomes: a captured carrier frequency with its pattern, or a timeout.
 */
package com.welvivio.anymotesdk;

/**
 * Receives the result of recording an IR code.
 */
public interface RecordingListener {
	void onRecorded(int carrierFrequency, int[] pattern);

	void onRecordTimeout();
}
