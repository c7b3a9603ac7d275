/*
 * Shared base for screens that list the infrared devices of one device manager. A subclass calls
 * initDeviceManager once attached: it reads the manager id from the arguments, creates the manager
 * and subscribes this fragment. The subclass then fills devices and sets deviceAdapter. Connection
 * callbacks and item clicks redraw the adapter, and onDetach unsubscribes and stops the manager.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.draviria.remote.infrared.device.DeviceManager;
import com.draviria.remote.infrared.device.DeviceManagerListener;
import com.draviria.remote.infrared.device.IrDevice;

import java.util.ArrayList;

/**
 * A base fragment containing common code for fragments that represent IR
 * devices.
 */
public abstract class DeviceListFragment extends AdBannerFragment implements OnItemClickListener,
		DeviceManagerListener {

	protected Activity activity;
	protected DeviceManager deviceManager;
	protected String deviceManagerId;
	protected ArrayAdapter deviceAdapter;
	/**
	 * Created new in onAttach, so each attachment starts with an empty list before onCreateView
	 * runs.
	 */
	protected ArrayList<IrDevice> devices;
	protected Button scanButton;
	protected Button confirmButton;

	private String readArgument(final String argumentId) {
		String result = null;
		Bundle params = getArguments();
		// Missing arguments give a null id, which is passed on to DeviceManager.create unchanged.
		if (params != null) {
			result = params.getString(argumentId);
		}
		return result;
	}

	/** Initialize the device manager */
	protected void initDeviceManager() {
		deviceManagerId = readArgument("EXTRA_EXTERNAL_DEVICE_MANAGER");
		// create may return null, so subscribing here and stopping in onDetach are both guarded.
		deviceManager = DeviceManager.create(activity, deviceManagerId);
		if (deviceManager != null) {
			deviceManager.addListener(this);
		}
	}

	/** Refresh the device list */
	protected void refreshList() {
		// Notifying on the UI thread lets device callbacks call this from any thread; the adapter
		// may not be set yet when the first callback arrives.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (deviceAdapter != null) {
					deviceAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/*
	 * ==============================================================
	 * Overrides
	 * ===============================================================
	 */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		devices = new ArrayList<IrDevice>();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Cleared so the detached fragment keeps no reference to its former activity.
		activity = null;
		// create may have returned null, as in initDeviceManager.
		if (deviceManager != null) {
			deviceManager.removeListener(this);
			deviceManager.stop();
		}
	}

	@Override
	public void onDeviceConnected(IrDevice device) {
		if (isAdded()) {
			refreshList();
		}
	}

	@Override
	public void onDeviceDisconnected(IrDevice device) {
		if (isAdded()) {
			refreshList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		IrDevice device = (IrDevice) deviceAdapter.getItem(position);
		if (device != null) {
			// A tap toggles the device: a connected one is detached, any other is attached. The
			// adapter is redrawn at once to show the new state.
			if (device.isConnected()) {
				deviceManager.detachDevice(device);
			} else {
				deviceManager.attachDevice(device);
			}
			deviceAdapter.notifyDataSetChanged();
		}
	}

}
