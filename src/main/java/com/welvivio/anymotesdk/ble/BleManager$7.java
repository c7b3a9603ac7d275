package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.util.Logger;

/**
 * Scan callback that connects to one target address the first time it is seen.
 */
class BleManager$7 implements BluetoothAdapter.LeScanCallback {
	final BleManager manager;
	private final AnyMoteDevice device;
	private final Runnable runnable;
	boolean found;

	BleManager$7(BleManager manager, AnyMoteDevice device, Runnable runnable) {
        this.manager = manager;
        this.device = device;
        this.runnable = runnable;
        found = false;
    }


    @Override
	public void onLeScan(final BluetoothDevice found, int rssi, byte[] data) {
		// Only the first match acts, and later callbacks are ignored.
		if (this.found) {
			return;
		}
		// Addresses are compared without regard to case.
		if (found.getAddress().equalsIgnoreCase(device.getAddress())) {
			manager.getAdapter().stopLeScan(this);
			this.found = true;
			try {
				final AnyMoteConnection connection = new AnyMoteConnection(manager, found);

				connection.addRunner(runnable);
				Logger.error("AnyMote Ble Manager", "preparing to connect to " + device.getName()+", with runner on connect: "+(runnable!=null));
				manager.handler.post(new Runnable() {
					@Override
					public void run() {
						manager.stopScan();
						if (found.getAddress().equalsIgnoreCase(device.getAddress())) {

							// connectGatt is delayed 200 ms, so the stop-scan work that stopScan
							// posts to the same handler runs first.
							manager.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									found.connectGatt(manager.service, BleManager.enabled, connection);
									Logger.error("AnyMote Ble Manager", device.getName().trim() + " connect gatt");
								}
							}, 200);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
