/*
 * Base type for every IR output path. create() tries the built-in hardware types in a fixed order
 * and keeps the first one whose constructor succeeds, returning null when none works. The default
 * methods describe an internal emitter that is always available and needs no connect, disconnect
 * or stop. External-device subclasses override these methods.
 */
package com.draviria.remote.infrared.transmit;

import android.content.Context;
import android.os.Build;

import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.ir.IrType;

public abstract class IrTransmitter {

	public static IrTransmitter create(Context context) {
		IrTransmitter transmitter = null;
		try {
			transmitter = new HtcIrTransmitter(context);
		} catch (Exception e) {
			// no HTC transmitter
		}
		if (transmitter == null) {
			try {
				transmitter = new IrdaTransmitter(context);
			} catch (Exception e) {
				// no IRDA transmitter
			}
		}
		if (transmitter == null) {
			try {
				transmitter = new LgIrTransmitter(context);
			} catch (Exception e) {
				// no LG transmitter
			}
		}
		// The consumer IR service is tried last and only on API 19 or later, since that class
		// targets API 19.
		if(transmitter == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				transmitter = new ConsumerIrTransmitter(context);
			} catch (Exception e) {
				// no consumer transmitter
			}
		}
		return transmitter;
	}

	public abstract void transmit(IrSignal signal);

	public void stop() {}

	public IrType getType() {
		return IrType.INTERNAL;
	}

	public boolean isAvailable() {
		return true;
	}

	public void disconnect() {}

	public boolean isSupported() {
		return true;
	}

	public void connect() {}
}
