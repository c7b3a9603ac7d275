/*
 * Sends IR through a system service looked up under the name "irda", by reflection. The
 * constructor finds its write_irsend(String) method and throws if it is missing. Each signal is
 * sent as the text pattern built by IrPatternUtils.
 */
package com.draviria.remote.infrared.transmit;

import android.content.Context;

import com.draviria.remote.ir.IrSignal;

import java.lang.reflect.Method;

class IrdaTransmitter extends IrTransmitter {

	private Object service;
	private Method writeMethod;

	IrdaTransmitter(Context context) throws NoSuchMethodException {
		super();
		service = context.getSystemService("irda");
		// If no such service exists, the null service throws a runtime exception here, which
		// create() also catches and skips.
		writeMethod = service.getClass().getMethod("write_irsend",
				String.class);
	}

	@Override
	public void transmit(IrSignal signal) {
		try {
			// Any reflection or service failure is swallowed, so a send that fails is silent.
			writeMethod
					.invoke(service, IrPatternUtils.toPatternString(signal));
		} catch (Exception e) {
		}
	}

}
