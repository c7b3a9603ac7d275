/*
 * Sends IR through the vendor IRBlaster API. The constructor gets the blaster with callbacks that
 * do nothing and throws if the blaster is null or the SDK is reported as unsupported, so the
 * factory in IrTransmitter moves on. Each signal's frame is converted to microsecond timings
 * before it is sent.
 */
package com.draviria.remote.infrared.transmit;

import android.content.Context;

import com.draviria.remote.ir.IrSignal;
import com.lge.hardware.IRBlaster.IRBlaster;
import com.lge.hardware.IRBlaster.IRBlasterCallback;

class LgIrTransmitter extends IrTransmitter {

	private IRBlaster irBlaster;

	LgIrTransmitter(Context context) throws Exception {
		super();
		irBlaster = IRBlaster.getIRBlaster(context, new IRBlasterCallback() {

			@Override
			public void learnIRCompleted(int status) {
				// not needed
			}

			@Override
			public void IRBlasterReady() {
				// not needed
			}

			@Override
			public void newDeviceId(int deviceId) {
				// not needed
			}
		});
		if (irBlaster == null) {
			throw new Exception();
		}
		if (!IRBlaster.isSdkSupported(context)) {
			throw new Exception();
		}
	}

	@Override
	public void transmit(IrSignal signal) {
		// The timings come from scaleTimings, so they use whole microseconds per cycle.
		irBlaster.sendIRPattern(signal.getFrequency(),
				IrPatternUtils.scaleTimings(signal));
	}

}
