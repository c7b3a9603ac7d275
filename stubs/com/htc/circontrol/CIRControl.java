// Stands in for HTC's IR SDK (com.htc.circontrol.CIRControl), which is not served: as on a phone
// without the HTC library, constructing it fails with NoClassDefFoundError.
package com.htc.circontrol;

import android.content.Context;
import android.os.Handler;

import com.htc.htcircontrol.HtcIrData;

import java.util.UUID;

public class CIRControl {
	public CIRControl(Context context, Handler handler) {
		throw new NoClassDefFoundError("com/htc/circontrol/CIRControl");
	}

	public void start() {
	}

	public UUID transmitIRCmd(HtcIrData data, boolean dropOld) {
		return null;
	}
}
