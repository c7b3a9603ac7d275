/*
 * Shows a searchable, category-filtered list of IR product configurations and hands the tapped one
 * back to the fragment that opened it. onCreateView wires the views, sets the four category
 * toggles from the argument bundle, which is keyed by DeviceCategory names, and starts loading
 * through RemoteService. The loaded list arrives in onLoaded and is kept in products. Each later
 * change to the search text or a toggle rebuilds the adapter from that full list. A tap reads
 * "request_device_type" from the arguments, passes the product to the target IrSetupFragment, then
 * pops this fragment off the back stack.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.backend.ListCallback;
import com.draviria.remote.backend.RemoteService;
import com.draviria.remote.device.ProductInfo;
import com.draviria.remote.phone.R;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.ui.ConfigurationAdapter;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.draviria.remote.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IrDeviceSelectionFragment extends AdBannerFragment implements TextWatcher, AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, ListCallback<ProductInfo> {

	/**
	 * Application context taken in onAttach, used to build each ConfigurationAdapter.
	 */
	private Context context;
	private ListView listView;
	private EditText searchEdit;
	private ProgressBar progressBar;
	/**
	 * Replaced wholesale on every filter change; onItemClick reads positions from whichever
	 * adapter is current.
	 */
	private ConfigurationAdapter adapter;
	private ToggleButton tvToggle;
	private ToggleButton cableToggle;
	private ToggleButton hifiToggle;
	private ToggleButton mediaToggle;

	/**
	 * Full result of the last load, null until onLoaded runs; filtering reads it but never changes
	 * it.
	 */
	private List<ProductInfo> products;
	private RemoteService remoteService;

	/**
	 * Keeps products whose manufacturer contains the search text, ignoring case, and that match at
	 * least one checked toggle. Before any load the result is an empty list rather than null, so
	 * the text and toggle handlers can run early. Example: with text "son" and only TV checked, a
	 * TV from a manufacturer whose name contains "Son" passes, while a media player from that same
	 * manufacturer does not.
	 */
	private ArrayList<ProductInfo> filterProducts(String manufactorFilter) {
		ArrayList<ProductInfo> result = new ArrayList<ProductInfo>();
		if (products != null) {
			Iterator<ProductInfo> it = products.iterator();
			while (it.hasNext()) {
				ProductInfo next = it.next();
				if (AppUtils.containsIgnoreCase(next.getManufacturer(), manufactorFilter) && matchesFilters(next)) {
					result.add(next);
				}
			}
		}
		return result;
	}

	/**
	 * The toggles are OR-ed, so a product passes if any checked category fits it. With all four
	 * unchecked nothing matches, and the list is empty whatever the search text.
	 */
	private boolean matchesFilters(ProductInfo next) {
		boolean matches = false;
		matches |= tvToggle.isChecked() && next.isTVType();
		matches |= cableToggle.isChecked() && next.isCableType();
		matches |= hifiToggle.isChecked() && next.isHifiType();
		matches |= mediaToggle.isChecked() && next.isMediaType();
		return matches;
	}

	/**
	 * The progress bar stays visible until onEmpty or onLoaded hides it; this fragment is the
	 * callback.
	 */
	private void startLoading() {
		showProgress();
		remoteService.loadIrConfigs(this);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	private void closeSelf() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onEmpty() {
		hideProgress();
	}

	@Override
	public void onLoaded(List<ProductInfo> result) {
		hideProgress();
		products = result;
		// Filters with whatever was typed while loading was in progress, so early input still
		// applies.
		adapter = new ConfigurationAdapter(context, 0, filterProducts(searchEdit.getText().toString()));
		listView.setAdapter(adapter);
	}

	@Override
	public void afterTextChanged(Editable newText) {
		adapter = new ConfigurationAdapter(context, 0, filterProducts(newText.toString()));
		listView.setAdapter(adapter);
	}

	@Override
	public void beforeTextChanged(CharSequence newText, int start, int count, int after) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity.getApplicationContext();
		RemoteApplication application = (RemoteApplication) activity.getApplication();
		remoteService = application.getSettings();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		adapter = new ConfigurationAdapter(context, 0, filterProducts(searchEdit.getText().toString()));
		listView.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.ir_device_selection_fragment, container, false);
		loadBanner(contentView, AdPlacement.IR_DEVICE_SELECTION_BANNER);

		listView = (ListView) contentView.findViewById(R.id.configuration_list);
		listView.setOnItemClickListener(this);

		progressBar = (ProgressBar) contentView.findViewById(R.id.loading_progress);

		searchEdit = (EditText) contentView.findViewById(R.id.search_ir_device);
		searchEdit.addTextChangedListener(this);

		Bundle args = getArguments();

		tvToggle = (ToggleButton) contentView.findViewById(R.id.device_tv_button);
		// Only categories set to true in the arguments start checked; a missing key reads as
		// false. IrSetupFragment puts a single category, so one toggle starts on.
		tvToggle.setChecked(args.getBoolean(DeviceCategory.TV.name()));
		tvToggle.setOnCheckedChangeListener(this);

		cableToggle = (ToggleButton) contentView.findViewById(R.id.device_cable_button);
		cableToggle.setChecked(args.getBoolean(DeviceCategory.CABLE_BOX.name()));
		cableToggle.setOnCheckedChangeListener(this);

		hifiToggle = (ToggleButton) contentView.findViewById(R.id.device_hifi_button);
		hifiToggle.setChecked(args.getBoolean(DeviceCategory.HIFI.name()));
		hifiToggle.setOnCheckedChangeListener(this);

		mediaToggle = (ToggleButton) contentView.findViewById(R.id.device_media_button);
		mediaToggle.setChecked(args.getBoolean(DeviceCategory.MEDIA.name()));
		mediaToggle.setOnCheckedChangeListener(this);

		// Loading starts after all toggles are set, so the first onLoaded filters against their
		// initial state.
		startLoading();
		return contentView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProductInfo configuration = this.adapter.getConfiguration(position);
		// When the adapter returns null for the position, nothing is passed back, but the fragment
		// still closes.
		if (configuration != null) {
			// The value is a DeviceCategory name; IrSetupFragment.onProductSelected turns it back
			// into the enum with valueOf.
			String requestCode = getArguments().getString("request_device_type");
			IrSetupFragment target = (IrSetupFragment) getTargetFragment();
			target.onProductSelected(requestCode, configuration);
		}
		closeSelf();
	}

	@Override
	public void onStart() {
		// Re-enables back presses, which IrSetupFragment blocks in its own onStart, so back can
		// leave this list.
		super.onStart();
		((FragmentScreenActivity) getActivity()).setBackPressBlocked(false);
	}

	@Override
	public void onTextChanged(CharSequence newText, int start, int before, int count) {
	}
}
