/*
 * Manager for devices found by the SDK's scan, kept as a single instance and available only while
 * Bluetooth is enabled. After requestPermission obtains the coarse location grant, startManager
 * scans and reports each found device, and the end of the scan, to listeners. attachDevice and
 * detachDevice connect or disconnect one device and echo the outcome to listeners. connectDevices
 * builds a transmitter from the connected or connecting devices, stops scanning and hands the
 * transmitter to the application. save and load round-trip the device list through this type's
 * preference file.
 */
package com.draviria.remote.infrared.device.anymote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.draviria.remote.phone.R;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.infrared.device.DeviceCallback;
import com.draviria.remote.infrared.device.DeviceManager;
import com.draviria.remote.infrared.device.IrDevice;
import com.draviria.remote.infrared.transmit.AnymoteTransmitter;
import com.draviria.remote.infrared.transmit.IrTransmitter;
import com.draviria.remote.permission.PermissionCallback;
import com.draviria.remote.permission.PermissionManager;
import com.draviria.remote.util.AppUtils;
import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.CompletionCallback;

import java.util.ArrayList;
import java.util.List;

public class AnymoteDeviceManager extends DeviceManager {

private static AnymoteDeviceManager instance;

private AnyMoteManager manager;

private AnymoteDeviceManager(Context context) {
	super(context);
	manager = AnyMoteManager.getInstance(context);
}

private IrDevice wrap(AnyMoteDevice device) {
	return new AnymoteDevice(device);
}

/**
 * The context from the first call is kept for the life of the instance; contexts passed later are
 * ignored.
 */
public static DeviceManager getInstance(Context context) {
	if (instance == null)
		instance = new AnymoteDeviceManager(context);

	return instance;
}

private void startManager() {
	// Set before scanning starts so that stop knows a scan is running and will stop it.
	started = true;

	CompletionCallback callback = new CompletionCallback() {
		@Override
		public void onComplete() {
			notifyChanged();
		}

		@Override
		public void onDeviceFound(AnyMoteDevice device) {
			// Each report wraps the device anew; because equality follows the SDK device,
			// addDevice still recognizes a device found twice.
			notifyDeviceFound(wrap(device));
		}
	};

	manager.startScan(callback);
}

private boolean attachTransmitter() {
	boolean result = false;
	// createTransmitter returns null only when the list is empty; with three devices of which none
	// is connected or connecting, it returns a transmitter over an empty list, and this method
	// still returns true.
	IrTransmitter transmitter = createTransmitter(false);

	if (transmitter != null) {
		manager.stopScan();

		BaseApplication app = ((BaseApplication) context.getApplicationContext());
		app.getIrControl().setTransmitter(transmitter);

		result = true;
	}

	return result;
}

@Override
public IrTransmitter createTransmitter(boolean includeAll) {
	if (!devices.isEmpty()) {
		List<AnyMoteDevice> list = new ArrayList<AnyMoteDevice>();
		for (IrDevice device : devices) {
			if (includeAll || device.isConnected() || device.isConnecting())
				list.add(((AnymoteDevice) device).sdkDevice);
		}

		return new AnymoteTransmitter(list);
	}

	return null;
}

@Override
public void requestPermission(Activity activity) {
	// Request code 112 ties the grant to this request; on denial no scan starts and listeners only
	// get onChanged.
	PermissionManager.getInstance().requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,
			112, new PermissionCallback() {

				@Override
				public void onGranted(int requestCode) {
					if (112 == requestCode)
						startManager();
				}

				@Override
				public void onDenied(int requestCode) {
					notifyChanged();
				}
			});
}

@Override
protected boolean connectDevices(List<IrDevice> devices) {
	// Clears callbacks left by attachDevice or detachDevice so that they no longer notify
	// listeners after the transmitter is attached.
	for (IrDevice device : devices) {
		if (device instanceof AnymoteDevice)
			((AnymoteDevice) device).clearCallback();
	}

	return attachTransmitter();
}

@Override
public void save() {
	// Each device is stored under getAddress() with its toString form. load reads these back through AnyMoteDevice.deserialize.
	if (!devices.isEmpty()) {
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();

		// Entries are keyed by address, so two devices sharing an address leave only the last one
		// saved.
		for (IrDevice device : devices) {
			AnyMoteDevice sdkDevice = ((AnymoteDevice) device).sdkDevice;
			editor.putString(sdkDevice.getAddress(), sdkDevice.toString());
		}

		editor.commit();
	}
}

@Override
public IrType getType() {
	return IrType.EXTERNAL_ANYMOTE;
}

@Override
public void attachDevice(final IrDevice device) {
	if (device != null) {
		device.connect(new DeviceCallback() {
			@Override
			public void onConnected() {
				notifyDeviceConnected(device);
			}

			@Override
			public void onDisconnected() {
				notifyDeviceDisconnected(device);
			}
		});
	}
}

@Override
public boolean isSupported() {
	// Requires API level 18 (Jelly Bean MR2) or higher.
	return AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
}

@Override
public void detachDevice(final IrDevice device) {
	if (device != null) {
		device.disconnect(new DeviceCallback() {
			@Override
			public void onConnected() {
				notifyDeviceConnected(device);
			}

			@Override
			public void onDisconnected() {
				notifyDeviceDisconnected(device);
			}
		});
	}
}

@Override
public boolean isAvailable() {
	return AppUtils.isBluetoothEnabled();
}

@Override
public void load() {
	// The keys are copied to an array before the loop, and loaded devices are appended without
	// clearing the list or checking for duplicates.
	SharedPreferences preferences = getPreferences();
	SharedPreferences.Editor editor = preferences.edit();
	Object[] keys = preferences.getAll().keySet().toArray();

	for (Object key : keys) {
		String serialized = preferences.getString(key.toString(), null);

		if (serialized != null && serialized.trim().length() > 0) {
			try {
				AnymoteDevice device = new AnymoteDevice(AnyMoteDevice.deserialize(serialized));
				device.setPersisted(true);
				devices.add(device);
			} catch (Exception ex) {
				// Writing null removes the key, so an entry that fails to deserialize is dropped
				// from the file when commit runs.
				editor.putString(key.toString(), null);
			}
		}
	}

	editor.commit();
}

@Override
public void clearSaved() {
	SharedPreferences preferences = getPreferences();
	SharedPreferences.Editor editor = preferences.edit();
	// Empties only this type's preference file; the selection in the default preferences is not
	// touched.
	editor.clear();
	editor.commit();
}

@Override
public void stop() {
	// Guarded by started, so repeated stop calls stop the scan and notify listeners only once.
	if (started) {
		started = false;
		manager.stopScan();
		notifyChanged();
	}
}

@Override
public int getUnavailableReason() {
	return R.string.external_ir_device_bt_not_available;
}

@Override
public List<IrDevice> getDevices() {
	// Returns the live list, so changes made by the caller act on the manager's own devices.
	return devices;
}
}
