/*
 * Lists in a grid the devices already known to one external IR device manager, and finishes the
 * setup flow. Scan replaces this screen with the scan fragment, passing on the same manager id.
 * Confirm tries to connect the manager and logs the outcome. It then either shows the IR setup
 * screen, or resets the manager and closes the activity after an interstitial. A long press
 * removes a device from both the manager and the local list. Back presses are blocked once the
 * screen starts.
 */
package com.draviria.remote.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.infrared.device.DeviceManagerListener;
import com.draviria.remote.infrared.device.IrDevice;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.ExternalIrDeviceGridAdapter;
import com.draviria.remote.ui.FragmentScreenActivity;

/**
 * A fragment that shows the configuration of an external IR device.
 */
public class ExternalDeviceConfigFragment extends DeviceListFragment implements OnClickListener, OnItemClickListener,
		OnItemLongClickListener, DeviceManagerListener {

	/** Complete the setup and close the activity. */
	public void completeSetup() {
		// The interstitial is requested for the activity stored in onAttach before the hosting
		// activity finishes.
		AdManager.showInterstitial(activity, AdPlacement.CONNECTION_INTERSTITIAL);
		getActivity().finish();
	}

	/**
	 * Connect the device manager: show the connected screen on success,
	 * otherwise reset the manager and complete the setup. Without a manager
	 * the setup completes at once.
	 */
	private void confirmSelection() {
		if (deviceManager == null) {
			completeSetup();
			return;
		}
		// Unsubscribing first keeps callbacks raised by connect or reset from reaching this
		// fragment, which is about to be replaced or finished.
		deviceManager.removeListener(this);
		boolean success = deviceManager.connect();
		// The analytics label is the localized name of the manager type, the same label logged
		// when setup started.
		String analyticsData = getString(deviceManager.getType().getNameResId());
		if (success) {
			// show feedback
			AnalyticsTracker.logExternalIrSetupDone(analyticsData);
			showConnectedScreen();
		} else {
			AnalyticsTracker.logExternalIrSetupAborted(analyticsData);
			deviceManager.reset();
			completeSetup();
		}
	}

	private void showConnectedScreen() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction trx = fm.beginTransaction();
		// Without addToBackStack, back navigation cannot return to this screen after the replace.
		trx.replace(R.id.fragment_container, new IrSetupFragment());
		trx.commit();
	}

	private void openScanScreen() {
		FragmentManager fm = getFragmentManager();
		Fragment fragment = new ExternalDeviceSetupFragment();
		Bundle args = new Bundle();
		// The same id is passed on so the scan screen builds a manager for the same source.
		args.putString("EXTRA_EXTERNAL_DEVICE_MANAGER", deviceManagerId);
		fragment.setArguments(args);
		FragmentTransaction trx = fm.beginTransaction();
		trx.replace(R.id.fragment_container, fragment);
		trx.commit();
	}

	/*
	 * ==============================================================
	 * Overrides
	 * ==============================================================
	 */

	/**
	 * STUB implementation, do nothing.
	 */
	@Override
	public void onChanged() {
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.external_ir_device_scan_button:
			openScanScreen();
			break;
		case R.id.external_ir_device_confirm_button:
			confirmSelection();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.external_ir_device_configuration_fragment, container, false);

		TextView titleText = (TextView) contentView.findViewById(R.id.dialog_title);
		titleText.setText(R.string.external_ir_device_config_title);

		scanButton = (Button) contentView.findViewById(R.id.external_ir_device_scan_button);
		scanButton.setOnClickListener(this);
		confirmButton = (Button) contentView.findViewById(R.id.external_ir_device_confirm_button);
		confirmButton.setOnClickListener(this);

		GridView devicesGrid = (GridView) contentView.findViewById(R.id.external_ir_device_grid);
		devicesGrid.setOnItemClickListener(this);
		devicesGrid.setOnItemLongClickListener(this);

		initDeviceManager();
		if (deviceManager != null) {
			deviceManager.addListener(this);
			// copy list to let this instance unaffected
			devices.addAll(deviceManager.getDevices());
			String analyticsData = getString(deviceManager.getType().getNameResId());
			AnalyticsTracker.logExternalIrSetupStarted(analyticsData);
		}

		// The adapter is built over the same devices list used by onItemLongClick, so grid
		// positions index it directly; the manager passed in may be null.
		deviceAdapter = new ExternalIrDeviceGridAdapter(activity, devices, deviceManager);
		devicesGrid.setAdapter(deviceAdapter);
		loadBanner(contentView, AdPlacement.EXTERNAL_DEVICE_SETUP_BANNER);
		return contentView;
	}

	/**
	 * STUB implementation, do nothing.
	 */
	@Override
	public void onDeviceFound(IrDevice device) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The position comes from the grid, whose adapter wraps this same list.
		IrDevice device = devices.get(position);
		if (device != null) {
			// The manager and the local copy are updated separately, since devices does not follow
			// the manager's list.
			deviceManager.removeDevice(device);
			devices.remove(device);
			deviceAdapter.notifyDataSetChanged();
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// disable back button
		((FragmentScreenActivity) getActivity()).setBackPressBlocked(true);
	}

}
