/*
 * Central infrared setup screen with one slot each for TV, cable box, hi-fi and media player;
 * every slot has a setup button, a power toggle and a delete button. A setup button opens
 * IrDeviceSelectionFragment, which calls back into onProductSelected; that asks RemoteService to
 * download the configuration. The ConfigListener callbacks then put the configuration into the
 * shared IrCache and refresh the buttons, and they are registered only between onStart and onStop.
 * Confirming reloads the cache and on success makes it the IR control's provider and the IR device
 * the controller's active device. On failure the IR control may be reset, and in both cases an
 * interstitial is requested and the activity finishes.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.backend.ConfigListener;
import com.draviria.remote.backend.RemoteService;
import com.draviria.remote.device.Device;
import com.draviria.remote.device.ProductInfo;
import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.infrared.setup.IrCache;
import com.draviria.remote.infrared.setup.IrControl;
import com.draviria.remote.infrared.setup.RemoteConfiguration;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.draviria.remote.util.DeviceTypeStore;

import java.util.ArrayList;

public class IrSetupFragment extends AdBannerFragment implements View.OnClickListener, View.OnLongClickListener, ConfigListener {

	/**
	 * Application context from onAttach, used for DeviceTypeStore, cache reloads and the
	 * interstitial.
	 */
	private Context context;
	private Button tvSetupButton;
	private Button cableSetupButton;
	private Button audioSetupButton;
	private Button playerSetupButton;

	private ImageButton tvPowerButton;
	private ImageButton cablePowerButton;
	private ImageButton audioPowerButton;
	private ImageButton playerPowerButton;

	private View tvDeleteButton;
	private View cableDeleteButton;
	private View audioDeleteButton;
	private View playerDeleteButton;

	private View configureButton;
	private View confirmButton;

	/**
	 * Shows the count reported by onDownloadCountChanged; hidden when that count is zero or less.
	 */
	private TextView downloadCounter;

	private IrControl irControl;
	/**
	 * The IR control's provider at attach time; downloaded, toggled and removed configurations all
	 * go through it.
	 */
	private IrCache irCache;
	private RemoteService remoteService;
	private RemoteController remoteController;

	/**
	 * Called after changes that can affect any slot, such as a download or a delete; a power click
	 * refreshes only its own icon.
	 */
	private void updateAllButtons() {
		updateDeviceButton(tvSetupButton, DeviceCategory.TV);
		updateDeviceButton(cableSetupButton, DeviceCategory.CABLE_BOX);
		updateDeviceButton(audioSetupButton, DeviceCategory.HIFI);
		updateDeviceButton(playerSetupButton, DeviceCategory.MEDIA);

		updatePowerButton(tvPowerButton, DeviceCategory.TV);
		updatePowerButton(cablePowerButton, DeviceCategory.CABLE_BOX);
		updatePowerButton(audioPowerButton, DeviceCategory.HIFI);
		updatePowerButton(playerPowerButton, DeviceCategory.MEDIA);
	}

	/**
	 * Returns early while views or the cache are not set. Example: a configuration with
	 * manufacturer "A" and model "B" shows "A - B"; no configuration shows the no-selection text.
	 */
	private void updateDeviceButton(Button button, DeviceCategory category) {
		if (button == null || irCache == null) {
			return;
		}
		RemoteConfiguration config = irCache.getDevice(category);
		if (config != null) {
			button.setText(config.getManufacturer() + " - " + config.getModel());
		} else {
			button.setText(R.string.ir_device_no_selection);
		}
	}

	/**
	 * The online icon needs a configuration that is present, not empty and active. An empty
	 * configuration always shows offline, whatever its active flag is.
	 */
	private void updatePowerButton(ImageButton button, DeviceCategory category) {
		if (button == null || irCache == null) {
			return;
		}
		RemoteConfiguration config = irCache.getDevice(category);
		if (config != null && !config.isEmpty() && config.isEnabled()) {
			button.setImageResource(R.drawable.shutdown_online);
		} else {
			button.setImageResource(R.drawable.shutdown_offline);
		}
	}

	/**
	 * Used by the download callbacks to put a loading or failure text on one slot only. A category
	 * outside the four leaves button null, and nothing changes.
	 */
	private void setButtonText(DeviceCategory category, String text) {
		Button button = null;
		switch (category) {
		case TV:
			button = tvSetupButton;
			break;
		case CABLE_BOX:
			button = cableSetupButton;
			break;
		case HIFI:
			button = audioSetupButton;
			break;
		case MEDIA:
			button = playerSetupButton;
			break;
		default:
			break;
		}
		if (button != null) {
			button.setText(text);
		}
	}

	/**
	 * The bundle carries the category name twice: under "request_device_type", which comes back to
	 * onProductSelected, and as a boolean key, so the selection screen starts with that category's
	 * toggle checked. Setting this fragment as the target is how the selection screen reaches
	 * onProductSelected.
	 */
	private void openDeviceSelection(String type) {

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Bundle args = new Bundle();
		args.putString("request_device_type", type);
		args.putBoolean(type, true);
		Fragment fragment = new IrDeviceSelectionFragment();
		fragment.setTargetFragment(IrSetupFragment.this, 0);
		fragment.setArguments(args);
		ft.replace(R.id.fragment_container, fragment);
		// The back stack entry is what lets the selection screen return here with popBackStack.
		ft.addToBackStack("InfraRedDeviceSelectionFragment");
		ft.commit();
	}

	/**
	 * No arguments are passed; the key setup screen gets the cache itself through the application.
	 */
	private void openKeySetup() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment fragment = new IrKeySetupFragment();
		fragment.setTargetFragment(IrSetupFragment.this, 0);
		ft.replace(R.id.fragment_container, fragment);
		ft.addToBackStack("InfraredKeySetupFragment");
		ft.commit();
	}

	/**
	 * Empty configurations cannot be toggled. The new state is written both to the configuration
	 * and to DeviceTypeStore.
	 */
	private void togglePower(DeviceCategory category) {
		RemoteConfiguration config = irCache.getDevice(category);
		if (config != null && !config.isEmpty()) {
			// Example: an enabled, non-empty TV configuration becomes disabled, and the TV flag in
			// DeviceTypeStore is stored as false.
			boolean newValue = !config.isEnabled();
			config.setEnabled(newValue);
			DeviceTypeStore.setDeviceFlag(context, category, newValue);
		}
	}

	private void confirmSetup() {
		// The result of reload picks the path. On true, a non-infrared active device is powered
		// off before the IR provider and IR device take over. On false, resetIrControl runs, which
		// acts only when the current device is already infrared.
		if (irCache.reload(context)) {
			disconnectIfNeeded();
			irControl.setProvider(irCache);
			remoteController.setDevice(Device.getIRDevice());
		} else {
			resetIrControl();
		}
		// Runs on both branches, so confirming always ends the activity.
		finishWithAd();
	}

	/**
	 * Sends only the first signal mapped to KEY_POWEROFF. Returns true whenever such a signal
	 * exists, even if transmit throws, so the long press counts as handled. Returns false when the
	 * configuration is missing or empty or has no such signal, leaving the long press unhandled.
	 */
	private boolean sendPowerOff(DeviceCategory category) {
		RemoteConfiguration config = irCache.getDevice(category);
		if (config != null && !config.isEmpty()) {
			ArrayList<IrSignal> irSignals = config.getSignals(RemoteKey.KEY_POWEROFF);
			if (irSignals != null && irSignals.size() > 0) {
				try {
					irControl.transmit(irSignals.get(0));
				} catch (Exception e) {
					// sending failures are ignored
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a non-infrared device is powered off; an infrared device that is already active is left
	 * running.
	 */
	private void disconnectIfNeeded() {
		Device device = remoteController.getDevice();
		if (device != null && !device.isInfraRedDevice()) {
			remoteController.powerOffIfNeeded();
		}
	}

	/**
	 * Removes both the configuration and its stored channel data, then refreshes all slots so this
	 * one shows the no-selection text and the offline icon.
	 */
	private void clearDevice(DeviceCategory category) {
		irCache.removeDevice(category);
		DeviceTypeStore.deleteChannelData(context, category);
		updateAllButtons();
	}

	private void resetIrControl() {
		Device device = remoteController.getDevice();
		if (device != null && device.isInfraRedDevice()) {
			irControl.reset();
		}
	}

	private void finishWithAd() {
		AdManager.showInterstitial(context, AdPlacement.CONNECTION_INTERSTITIAL);
		getActivity().finish();
	}

	@Override
	public void onLoadFailed(DeviceCategory category) {
		// The isAdded check skips callbacks that arrive after detachment, when getString would
		// throw.
		if (isAdded()) {
			setButtonText(category, getString(R.string.ir_device_no_selection));
		}
	}

	@Override
	public void onLoaded(DeviceCategory category, RemoteConfiguration configuration) {
		// The configuration is cached and its name is reported to RemoteService for the download
		// count, which later comes back through onDownloadCountChanged.
		if (isAdded()) {
			irCache.putDevice(category, configuration);
			updateAllButtons();
			remoteService.incrementDownloadCount(configuration.getName());
		}
	}

	@Override
	public void onDownloadCountChanged(final Integer count) {
		final Activity activity = getActivity();
		if (activity == null || activity.isFinishing() || !isAdded()) {
			return;
		}
		// The view change is posted with runOnUiThread, so it runs on the UI thread whichever
		// thread calls this method.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Example: a count of 3 shows "3", while a count of 0 hides the counter.
				if (count > 0) {
					downloadCounter.setVisibility(View.VISIBLE);
					downloadCounter.setText("" + String.valueOf(count));
				} else {
					downloadCounter.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public void onProductSelected(String requestCode, ProductInfo product) {
		// requestCode must be a DeviceCategory name, as put by openDeviceSelection, because
		// valueOf throws for any other string. The slot shows a loading text until onLoaded or
		// onLoadFailed replaces it.
		DeviceCategory category = DeviceCategory.valueOf(requestCode);
		setButtonText(category, getString(R.string.ir_device_loading));
		remoteService.downloadIrConfig(category, product, this, true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity.getApplicationContext();
		RemoteApplication application = (RemoteApplication) activity.getApplication();
		remoteService = application.getSettings();
		irControl = application.getIrControl();
		// The cast requires the IR control to hold an IrCache as its provider when this fragment
		// attaches.
		irCache = (IrCache) irControl.getProvider();
		remoteController = application.getService();
	}

	@Override
	public void onClick(View view) {
		// Power clicks toggle a slot and then refresh only its icon, delete clicks clear a slot,
		// and setup clicks open device selection for that category.
		switch (view.getId()) {
		case R.id.ir_device_tv_power:
			togglePower(DeviceCategory.TV);
			updatePowerButton(tvPowerButton, DeviceCategory.TV);
			break;
		case R.id.ir_device_cable_box_power:
			togglePower(DeviceCategory.CABLE_BOX);
			updatePowerButton(cablePowerButton, DeviceCategory.CABLE_BOX);
			break;
		case R.id.ir_device_audio_power:
			togglePower(DeviceCategory.HIFI);
			updatePowerButton(audioPowerButton, DeviceCategory.HIFI);
			break;
		case R.id.ir_device_player_power:
			togglePower(DeviceCategory.MEDIA);
			updatePowerButton(playerPowerButton, DeviceCategory.MEDIA);
			break;
		case R.id.ir_device_tv_delete:
			clearDevice(DeviceCategory.TV);
			break;
		case R.id.ir_device_cable_box_delete:
			clearDevice(DeviceCategory.CABLE_BOX);
			break;
		case R.id.ir_device_audio_delete:
			clearDevice(DeviceCategory.HIFI);
			break;
		case R.id.ir_device_player_delete:
			clearDevice(DeviceCategory.MEDIA);
			break;
		case R.id.ir_device_tv_setup_button:
			openDeviceSelection(DeviceCategory.TV.name());
			break;
		case R.id.ir_device_cable_box_setup_button:
			openDeviceSelection(DeviceCategory.CABLE_BOX.name());
			break;
		case R.id.ir_device_audio_setup_button:
			openDeviceSelection(DeviceCategory.HIFI.name());
			break;
		case R.id.ir_device_player_setup_button:
			openDeviceSelection(DeviceCategory.MEDIA.toString());
			break;
		case R.id.ir_setup_configure_button:
			openKeySetup();
			break;
		case R.id.ir_setup_confirm_button:
			confirmSetup();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is cloned over a themed wrapper of the activity, so the layout inflates
		// with the dialog theme.
		inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote));

		View contentView = inflater.inflate(R.layout.ir_setup_fragment, container, false);
		loadBanner(contentView, AdPlacement.IR_SETUP_BANNER);

		tvSetupButton = (Button) contentView.findViewById(R.id.ir_device_tv_setup_button);
		tvSetupButton.setOnClickListener(this);

		cableSetupButton = (Button) contentView.findViewById(R.id.ir_device_cable_box_setup_button);
		cableSetupButton.setOnClickListener(this);

		audioSetupButton = (Button) contentView.findViewById(R.id.ir_device_audio_setup_button);
		audioSetupButton.setOnClickListener(this);

		playerSetupButton = (Button) contentView.findViewById(R.id.ir_device_player_setup_button);
		playerSetupButton.setOnClickListener(this);

		tvPowerButton = (ImageButton) contentView.findViewById(R.id.ir_device_tv_power);
		tvPowerButton.setOnLongClickListener(this);
		tvPowerButton.setOnClickListener(this);

		cablePowerButton = (ImageButton) contentView.findViewById(R.id.ir_device_cable_box_power);
		cablePowerButton.setOnLongClickListener(this);
		cablePowerButton.setOnClickListener(this);

		audioPowerButton = (ImageButton) contentView.findViewById(R.id.ir_device_audio_power);
		audioPowerButton.setOnLongClickListener(this);
		audioPowerButton.setOnClickListener(this);

		playerPowerButton = (ImageButton) contentView.findViewById(R.id.ir_device_player_power);
		playerPowerButton.setOnLongClickListener(this);
		playerPowerButton.setOnClickListener(this);

		tvDeleteButton = contentView.findViewById(R.id.ir_device_tv_delete);
		tvDeleteButton.setOnClickListener(this);

		cableDeleteButton = contentView.findViewById(R.id.ir_device_cable_box_delete);
		cableDeleteButton.setOnClickListener(this);

		audioDeleteButton = contentView.findViewById(R.id.ir_device_audio_delete);
		audioDeleteButton.setOnClickListener(this);

		playerDeleteButton = contentView.findViewById(R.id.ir_device_player_delete);
		playerDeleteButton.setOnClickListener(this);

		configureButton = contentView.findViewById(R.id.ir_setup_configure_button);
		configureButton.setOnClickListener(this);

		confirmButton = contentView.findViewById(R.id.ir_setup_confirm_button);
		confirmButton.setOnClickListener(this);

		downloadCounter = (TextView) contentView.findViewById(R.id.configuration_download_counter);

		// Fills all slots from the cache as it stands at creation, including configurations chosen
		// on earlier visits.
		updateAllButtons();
		return contentView;
	}

	@Override
	public boolean onLongClick(View view) {
		// Only the four power buttons have long-click listeners; any other view returns false.
		DeviceCategory category = null;
		switch (view.getId()) {
		case R.id.ir_device_tv_power:
			category = DeviceCategory.TV;
			break;
		case R.id.ir_device_cable_box_power:
			category = DeviceCategory.CABLE_BOX;
			break;
		case R.id.ir_device_audio_power:
			category = DeviceCategory.HIFI;
			break;
		case R.id.ir_device_player_power:
			category = DeviceCategory.MEDIA;
			break;
		default:
			return false;
		}
		return sendPowerOff(category);
	}

	@Override
	public void onStart() {
		super.onStart();
		((FragmentScreenActivity) getActivity()).setBackPressBlocked(true);
		remoteService.addConfigListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// After onStop this fragment no longer receives config callbacks, so results that arrive
		// while it is stopped do not reach it.
		remoteService.removeConfigListener(this);
	}
}
