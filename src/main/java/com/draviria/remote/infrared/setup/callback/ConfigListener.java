/*
 * Callback receiving one IrSignal per onKeyLoaded call, plus a separate onLoaded call that carries
 * no data.
 */
package com.draviria.remote.infrared.setup.callback;

import com.draviria.remote.ir.IrSignal;

public interface ConfigListener {

	public void onKeyLoaded(IrSignal irSignal);

	public void onLoaded();
}
