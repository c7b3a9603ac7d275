// Stands in for LG's IR SDK (com.lge.hardware.IRBlaster.IRBlaster), which is not served: as on a
// phone without it, no blaster is returned and the SDK reports itself unsupported.
package com.lge.hardware.IRBlaster;

import android.content.Context;

public class IRBlaster {
	public static IRBlaster getIRBlaster(Context context, IRBlasterCallback callback) {
		return null;
	}

	public static boolean isSdkSupported(Context context) {
		return false;
	}

	public int sendIRPattern(int frequency, int[] pattern) {
		return -1;
	}
}
