// Stands in for LG's IR SDK callback (com.lge.hardware.IRBlaster.IRBlasterCallback), not served.
package com.lge.hardware.IRBlaster;

public interface IRBlasterCallback {
	void learnIRCompleted(int status);

	void IRBlasterReady();

	void newDeviceId(int deviceId);
}
