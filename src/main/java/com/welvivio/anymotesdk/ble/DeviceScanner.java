/*
 * Reports AnyMote devices found by an LE scan to a CompletionCallback, always posting
 * onDeviceFound to BleManager's handler. A device is accepted at once when its advertisement
 * carries its own address in the expected bytes. Otherwise, if probing is enabled, it is connected
 * over GATT and accepted when it offers either of two known services. Addresses already reported
 * are skipped, and pendingAddresses holds the one address under check so that advertisements
 * arriving meanwhile are dropped. A finished probe restarts the LE scan unless stop() has set the
 * stopped flag.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.CompletionCallback;
import com.welvivio.anymotesdk.util.Logger;
import com.welvivio.anymotesdk.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

class DeviceScanner implements BluetoothAdapter.LeScanCallback {
	private BluetoothAdapter bluetoothAdapter;
	private AnyMoteService service;
	private CompletionCallback listener;
	/**
	 * Addresses already reported to the listener; every later advertisement from one of them is
	 * ignored.
	 */
	private ArrayList<String> foundAddresses = new ArrayList<String>();
	private ArrayList<String> pendingAddresses = new ArrayList<String>();
	private Handler handler;
	/**
	 * Read only when a probe finishes; onLeScan itself never checks it.
	 */
	private boolean stopped = false;

	public DeviceScanner(AnyMoteService service, BluetoothAdapter bluetoothAdapter, Handler handler, CompletionCallback listener) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.service = service;
		this.handler = handler;
		this.listener = listener;
	}

	public void stop() {
		stopped = true;

	}

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, byte[] data) {
		final String address = device.getAddress();
		if (foundAddresses.contains(address)) {
			Logger.error("AnyMote Discovery", device.getName() + " was previously found, ignoring - " + this);
			return;
		}
		if (pendingAddresses.size() > 0) {
			Logger.error("AnyMote Discovery", "already checking another device, skipping " + device.getName());
			return;
		}
		pendingAddresses.add(address);
		// An advertisement qualifies only with at least 16 bytes and the marker byte at index 15;
		// a failed check falls through to the probe logic below, with the address still pending.
		if (data.length >= 16 && data[15] == 0x61) {
			// bytes 14..9 of the advertisement carry the device address in reverse order
			String ownBeaconStringCheck = "";
			for (int i = 14; i > 8; i--) {
				ownBeaconStringCheck += ":" + NetUtil.byteToHex(data[i]);
			}
			// Six iterations always give a non-empty string; the substring drops the leading
			// colon, so ":AA:BB" becomes "AA:BB".
			if (ownBeaconStringCheck.length() > 0) {
				ownBeaconStringCheck = ownBeaconStringCheck.substring(1);
			}
			// An exact, case-sensitive match against the address the platform reports.
			if (device.getAddress().equals(ownBeaconStringCheck)) {
				final AnyMoteDevice found = new AnyMoteDevice(device.getAddress(), device.getName(), rssi);
				foundAddresses.add(ownBeaconStringCheck);
				pendingAddresses.remove(address);
				BleManager.getInstance(service).getHandler().post(new Runnable() {
					@Override
					public void run() {
						listener.onDeviceFound(found);
					}
				});
				return;
			}
		}

		// The GATT probe runs only when AnyMoteManager.probeOtherBleDevices is set. Otherwise the
		// pending mark is cleared and the device is not reported.
		if (AnyMoteManager.probeOtherBleDevices) {

			Logger.error("AnyMote Discovery", "Found BLE device that is not AnyMote, checking for AnyMotuino");
			// Classic discovery is cancelled before the probe connects.
			bluetoothAdapter.cancelDiscovery();

			handler.post(new Runnable() {
				@Override
				public void run() {
					// The probe connects from the handler's thread with an anonymous callback, so
					// it never becomes an AnyMoteConnection or enters BleManager's map.
					device.connectGatt(service, BleManager.autoConnect, new BluetoothGattCallback() {
						@Override
						public void onConnectionStateChange(final BluetoothGatt gatt, int statusCode, int newState) {
							// discoverServices is posted back to the handler instead of being
							// called from the GATT callback thread.
							if (newState == BluetoothGatt.STATE_CONNECTED) {
								Logger.error("AnyMote Discovery", "connected to " + device.getName() + ", looking for remote service");
								handler.post(new Runnable() {
									@Override
									public void run() {
										gatt.discoverServices();
									}
								});
							}
							if (newState == BluetoothGatt.STATE_CONNECTING) {
								Logger.error("AnyMote Discovery", "connecting to " + device.getName());
							}
							if (newState == BluetoothGatt.STATE_DISCONNECTING) {
								Logger.error("AnyMote Discovery", "disconnecting from " + device.getName());
							}
							if (newState == BluetoothGatt.STATE_DISCONNECTED) {
								Logger.error("AnyMote Discovery", "disconnecting from " + device.getName());
								// Closing the gatt here also releases the probe after the
								// disconnects issued once services are found.
								if (gatt != null) gatt.close();
								// A probe that drops before its services are discovered also
								// clears the pending mark.
								pendingAddresses.remove(device.getAddress());
							}
							super.onConnectionStateChange(gatt, statusCode, newState);
						}



						@Override
						public void onServicesDiscovered(BluetoothGatt gatt, int status) {
							Logger.error("AnyMote Discovery", "services discovered for " + gatt.getDevice().getName());
							boolean isAnymotuino = false;
							List<BluetoothGattService> services = gatt.getServices();
							for (BluetoothGattService service : services) {
								// The first UUID is checked before the second; a device offering
								// both is reported through this loop only.
								if (service.getUuid().toString().equals("0000ffa0-0000-1000-8000-00805f9b34fb")) {
									isAnymotuino = true;
									final AnyMoteDevice found = new AnyMoteDevice(device.getAddress(), device.getName(), rssi);
									DeviceScanner.this.foundAddresses.add(gatt.getDevice().getAddress());
									BleManager.getInstance(DeviceScanner.this.service).getHandler().post(new Runnable() {
										@Override
										public void run() {
											DeviceScanner.this.listener.onDeviceFound(found);
										}
									});
									super.onServicesDiscovered(gatt, status);
									gatt.disconnect();
								}
							}
							if (!isAnymotuino) {
								for (BluetoothGattService service : services) {
									if (service.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
										final AnyMoteDevice found = new AnyMoteDevice(device.getAddress(), device.getName(), rssi);
										DeviceScanner.this.foundAddresses.add(gatt.getDevice().getAddress());
										BleManager.getInstance(DeviceScanner.this.service).getHandler().post(new Runnable() {
											@Override
											public void run() {
												DeviceScanner.this.listener.onDeviceFound(found);
											}
										});
										super.onServicesDiscovered(gatt, status);
										gatt.disconnect();
									}
								}
							}
							// A device with neither service is disconnected too, which closes it.
							if (!foundAddresses.contains(gatt.getDevice().getAddress())) {
								gatt.disconnect();
							}
							// This path, or a disconnect, clears the pending mark for a probed
							// device. Until then, every other advertisement is skipped. Scanning
							// restarts unless stop() was called.
							pendingAddresses.remove(gatt.getDevice().getAddress());
							// Restarting registers this same scanner again, so its found list
							// carries over and reported devices stay ignored.
							if (!stopped) {
								bluetoothAdapter.startLeScan(DeviceScanner.this);
							}
						}
					});
				}
			});

		}
		else {
			pendingAddresses.remove(pendingAddresses.remove(address));
		}

	}
}
