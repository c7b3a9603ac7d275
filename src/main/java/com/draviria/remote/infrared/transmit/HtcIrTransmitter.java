/*
 * Sends IR through a vendor CIRControl object, started when this class is built. A
 * NoClassDefFoundError during construction becomes a checked Exception, so the factory in
 * IrTransmitter can move on to the next hardware type.
 */
package com.draviria.remote.infrared.transmit;

import android.content.Context;

import com.draviria.remote.phone.R;
import com.draviria.remote.ir.IrHandler;
import com.draviria.remote.ir.IrSignal;
import com.htc.circontrol.CIRControl;
import com.htc.htcircontrol.HtcIrData;

class HtcIrTransmitter extends IrTransmitter {

	private CIRControl irControl;
	private IrHandler listener;
	private int timeout;

	HtcIrTransmitter(Context context) throws Exception {
		super();
		try {
			listener = new IrHandler();
			irControl = new CIRControl(context, listener);
			irControl.start();
			timeout = Integer.valueOf(context.getString(R.string.ir_learning_timeout));
		} catch (java.lang.NoClassDefFoundError e) {
			throw new Exception();
		}
	}

	@Override
	public void transmit(IrSignal signal) {
		HtcIrData data = new HtcIrData(signal.getRepeatCount(),
				signal.getFrequency(), signal.getFrame());
		// Passes the signal's repeat count, frequency and raw frame unchanged, with no timing
		// conversion.
		irControl.transmitIRCmd(data, true);
	}

}
