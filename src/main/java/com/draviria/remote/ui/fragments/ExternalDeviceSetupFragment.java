/*
 * Scans for external IR devices through one device manager and lists what it finds. onCreateView
 * binds the views, creates the manager from the arguments and starts a scan at once. A scan either
 * shows the manager's unavailability reason, or clears the list, requests permission and shows the
 * spinner. onDeviceFound adds or replaces devices, and onChanged ends loading and re-enables the
 * scan button. Tapping a device adds and attaches it or detaches it, and confirm moves to the
 * config screen with the same manager id.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.infrared.device.IrDevice;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.ExternalIrDeviceListAdapter;

import java.util.Collections;

/**
 * Fragment for scan and pairing of an external IR device.
 */
public class ExternalDeviceSetupFragment extends DeviceListFragment implements OnClickListener {

	private ProgressBar progressBar;
	private TextView emptyView;

	/**
	 * Show message text in the empty view.
	 * 
	 * @param messageId
	 *            the string resource of the message
	 */
	private void showEmptyMessage(final int messageId) {
		// Posting to the UI thread lets manager callbacks use this from any thread; nothing
		// happens once the fragment is detached.
		if (isAdded() && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					emptyView.setText(messageId);
					emptyView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/** Reset the search to start an empty scan. */
	private void resetSearch() {
		// Views and the list are touched directly here, so this runs only from the UI thread,
		// through onClick or onCreateView.
		emptyView.setVisibility(View.INVISIBLE);
		devices.clear();
		deviceAdapter.notifyDataSetChanged();
		deviceManager.requestPermission(getActivity());
		showLoading();
		// The scan button stays disabled until onChanged re-enables it, so scans cannot overlap.
		scanButton.setEnabled(false);
	}

	/** Shows the loading progress. */
	private void showLoading() {
		if (isAdded() && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/** Shows the result empty state. */
	private void showEmptyState() {
		if (isAdded() && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					emptyView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	private void openConfigScreen() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction trx = fm.beginTransaction();
		Fragment fragment = new ExternalDeviceConfigFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_EXTERNAL_DEVICE_MANAGER", deviceManagerId);
		fragment.setArguments(args);
		trx.replace(R.id.fragment_container, fragment);
		trx.commit();
	}

	/** Check if the peripheral is available and start the scan. */
	private void startScan() {
		// When the peripheral is unavailable, the list and scan button are left unchanged and only
		// the reason message is shown.
		boolean peripheralAvailable = deviceManager.isAvailable();
		if (peripheralAvailable) {
			resetSearch();
		} else {
			int reasonId = deviceManager.getUnavailableReason();
			showEmptyMessage(reasonId);
		}
	}

	/*
	 * =============================================================
	 * Overrides
	 * =============================================================
	 */

	@Override
	public void onChanged() {
		// Loading ends whatever the outcome. With an empty list, the empty view's text switches to
		// the no-device message.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showEmptyState();
				scanButton.setEnabled(true);
				if (devices.isEmpty()) {
					emptyView.setText(R.string.external_ir_device_no_device_found);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.external_ir_device_scan_button:
			startScan();
			break;
		case R.id.external_ir_device_confirm_button:
			openConfigScreen();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.external_ir_device_setup_fragment, container, false);

		TextView titleText = (TextView) contentView.findViewById(R.id.dialog_title);
		titleText.setText(R.string.external_ir_device_scan_title);

		scanButton = (Button) contentView.findViewById(R.id.external_ir_device_scan_button);
		scanButton.setOnClickListener(this);

		confirmButton = (Button) contentView.findViewById(R.id.external_ir_device_confirm_button);
		confirmButton.setOnClickListener(this);

		progressBar = (ProgressBar) contentView.findViewById(R.id.loading_progress);
		emptyView = (TextView) contentView.findViewById(R.id.external_ir_emptyView);
		ListView devicesList = (ListView) contentView.findViewById(R.id.external_ir_device_list);
		devicesList.setOnItemClickListener(this);
		// The list shows emptyView in its own place whenever the adapter has no items.
		devicesList.setEmptyView(emptyView);

		initDeviceManager();
		// The adapter is created after initDeviceManager so it receives the manager, and it wraps
		// the list created in onAttach.
		deviceAdapter = new ExternalIrDeviceListAdapter(activity, devices, deviceManager);
		devicesList.setAdapter(deviceAdapter);

		loadBanner(contentView, AdPlacement.EXTERNAL_DEVICE_SEARCH_BANNER);
		// The scan starts last, because resetSearch needs the views and adapter set above.
		startScan();
		return contentView;
	}

	@Override
	public void onDeviceFound(IrDevice newDevice) {
		// IrDevice equality decides duplicates. An equal device already in the list is swapped in
		// place for the new instance and keeps its position: [A, B] plus B2 equal to B gives [A,
		// B2].
		if (devices.contains(newDevice)) {
			for (IrDevice device : devices) {
				if (device.equals(newDevice)) {
					Collections.replaceAll(devices, device, newDevice);
					break;
				}
			}
		} else {
			devices.add(newDevice);
		}
		// Any found device ends the loading state, even while the scan continues.
		showEmptyState();
		refreshList();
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
			if (device.isConnected()) {
				deviceManager.detachDevice(device);
			} else {
				// An unconnected device is first added to the manager with addDevice and then
				// attached.
				deviceManager.addDevice(device);
				deviceManager.attachDevice(device);
			}
			deviceAdapter.notifyDataSetChanged();
		}
	}
}
