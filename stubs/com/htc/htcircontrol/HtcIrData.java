// Stands in for HTC's IR SDK data class (com.htc.htcircontrol.HtcIrData), which is not served:
// a learned or sent IR code.
package com.htc.htcircontrol;

import java.io.Serializable;

public class HtcIrData implements Serializable {
	private final int repeatCount;
	private final int frequency;
	private final int[] frame;

	public HtcIrData(int repeatCount, int frequency, int[] frame) {
		this.repeatCount = repeatCount;
		this.frequency = frequency;
		this.frame = frame;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public int getFrequency() {
		return frequency;
	}

	public int getPeriod() {
		return 0;
	}

	public int getPeriodTolerance() {
		return 0;
	}

	public int[] getFrame() {
		return frame;
	}
}
