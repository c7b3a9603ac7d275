package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothAdapter;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.ConnectionListener;

import java.util.ArrayList;

/**
 * Ends a connect attempt: it clears the connecting mark, stops the scan, and reports UNREACHABLE
 * if the device is still not connected.
 */
class BleManager$8 implements Runnable {
	final BleManager manager;
	private final AnyMoteDevice device;
	private final BluetoothAdapter.LeScanCallback callback;

	BleManager$8(BleManager manager, AnyMoteDevice device, BluetoothAdapter.LeScanCallback callback) {
        this.manager = manager;
        this.device = device;
        this.callback = callback;
    }

	@Override
	public void run() {
		manager.connecting.remove(device.getAddress());
		try {
			manager.getAdapter().stopLeScan(callback);
			if (!AnyMoteManager.getInstance(manager.getService()).isConnected(device)) {
				ArrayList<ConnectionListener> list = manager.service.getListeners(device.getAddress());
				// Listeners are iterated over a copy, because the ones added by connect() remove
				// themselves in onError.
				ArrayList<ConnectionListener> copy = new ArrayList<ConnectionListener>();
				copy.addAll(list);
				for (ConnectionListener lis : copy) {
					lis.onError(ConnectionListener.ConnectionError.UNREACHABLE);
				}
			}
		} catch (Exception e) {}
	}
}
