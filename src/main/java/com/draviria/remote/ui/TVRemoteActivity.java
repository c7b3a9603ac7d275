/*
 * Drives the main remote-control screen: a channel grid fed by a loader over the channel provider,
 * the channel, volume, power, source and child-lock keys, a multi-touch pad shown over a blurred
 * or dimmed screen, and up to four quick-launch app slots. Most button clicks and long clicks
 * arrive in one onClick and one onLongClick switch keyed by view id, and device commands go
 * through remoteService. Secondary screens start for a result with request codes 123, 234, 345 or
 * 456. onActivityResult refreshes the grid, icons or quick apps by that code, then clears the dim
 * unless it opened the rate screen. The flags blurActive and overlayShown are shared by the back
 * key, the click handlers and the overlay helpers, so each screen state is entered and left only
 * once.
 */
package com.draviria.remote.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.apps.InstalledAppStore;
import com.draviria.remote.backend.FetchCallback;
import com.draviria.remote.backend.RemoteService;
import com.draviria.remote.billing2.PremiumListener;
import com.draviria.remote.billing2.PremiumManager;
import com.draviria.remote.device.BaseItem;
import com.draviria.remote.device.Device;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.infrared.setup.IrControl;
import com.draviria.remote.infrared.setup.IrListener;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.ui.input.BrightnessController;
import com.draviria.remote.ui.input.ChannelVolumeKeyListener;
import com.draviria.remote.ui.mode.ControlMode;
import com.draviria.remote.ui.views.ChannelSwitchListener;
import com.draviria.remote.ui.views.MultiTouchPanel;
import com.draviria.remote.ui.views.RepeatImageButton;
import com.draviria.remote.ui.wear.WearSyncManager;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.BitmapCache;
import com.draviria.remote.util.ChildSafety;
import com.draviria.remote.util.RatingManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

/**
 * Registers itself as the loader callback, the click and long-click listener, and a listener of
 * the fetch, premium, IR and connection events, so one instance handles all of them.
 */
public class TVRemoteActivity extends DimmableActivity implements LoaderManager.LoaderCallbacks<Cursor>, OnClickListener, OnLongClickListener, FetchCallback, PremiumListener, IrListener, ConnectionListener {

	private CursorAdapter channelAdapter;
	/**
	 * Null before the first load and after a reset. Item handlers move it to the grid position,
	 * which matches the adapter rows because the adapter is given this same cursor.
	 */
	private Cursor channelCursor;
	/**
	 * Obtained from the application's getSettings in onCreate. It serves the config fetch, the
	 * update-available checks and the rate-dialog condition.
	 */
	private RemoteService featureManager;
	private IrControl irControl;

	/**
	 * True while the multi-touch pad is requested. Only showBlurredBackground sets it and only
	 * hideBlurredBackground clears it.
	 */
	private boolean blurActive = false;
	/**
	 * True while the ControlMode overlay is shown. It keeps showOverlay from showing twice and
	 * stopOverlay from hiding when nothing is shown.
	 */
	private boolean overlayShown = false;

	private GridView channelGrid;
	private View optionButton;
	private ImageButton powerButton;
	private ImageButton smartActionBar;
	private ImageButton childSafetyLock;
	private View multiTouchBackground;
	private MultiTouchPanel multiTouchPanel;
	private InstalledAppStore appShortcutStore;
	private AdView adView;
	/**
	 * findViewById returns null where the layout has no slot, so listeners are attached only when
	 * the slot exists.
	 */
	private ImageButton quickLaunchAppOne;
	private ImageButton quickLaunchAppTwo;
	private ImageButton quickLaunchAppThree;
	private ImageButton quickLaunchAppFour;

	@Override
	protected void onDimFinished() {
		// Only the pad request sets blurActive, so a dim started for another screen leaves the
		// panel hidden.
		if(blurActive) {
			multiTouchPanel.setVisibility(View.VISIBLE);
			AnalyticsTracker.logMultiTouchPad();
		}
	}

	private void openChannelZap() {
		stopOverlay(false);
		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "ChannelZapFragment");
		Bundle args = new Bundle();
		// Read from the switch-channel preference, false when unset, and passed in the fragment
		// arguments.
		boolean showChannel = isSwitchChannelEnabled();
		args.putBoolean("extra_show_info_channel", showChannel);
		intent.putExtra("extra_fragment_args", args);
		// onActivityResult has no branch for code 234, so returning from this screen only clears
		// the dim.
		startActivityForResult(intent, 234);
		dim();
	}

	private void startSmartAction() {
		smartBar.open();
	}

	private void stopSmartAction() {
		smartBar.close();
	}

	private boolean hasChannels() {
		// False before any load finishes and when the provider returns no rows. This keeps the
		// channel-zap screen from opening on an empty list.
		return channelCursor != null && channelCursor.getCount() > 0;
	}

	// new loader
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Requests all columns of every channel ordered by channel_order, so grid positions follow
		// the remote order.
		return new CursorLoader(getApplicationContext(), ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		swapCursor(loader, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		swapCursor(loader, null);
	}

	public void swapCursor(Loader<Cursor> loader, Cursor data) {
		// The field is set before the adapter gets the cursor, so item clicks read the same rows
		// the grid shows.
		channelCursor = data;
		channelAdapter.changeCursor(channelCursor);
	}

	// power off device
	private void powerOffDevice() {
		remoteService.powerOff();
	}

	// check if any feature type is available
	private boolean hasNewItems() {
		// Stops at the first of the app, news, video or FAQ types that reports an update.
		return featureManager.isUpdateAvailable(BaseItem.DataType.TYPE_APP) || featureManager.isUpdateAvailable(BaseItem.DataType.TYPE_NEWS)
				|| featureManager.isUpdateAvailable(BaseItem.DataType.TYPE_VIDEO) || featureManager.isUpdateAvailable(BaseItem.DataType.TYPE_FAQ);
	}

	// highlight settings icon if any feature type is available
	private void updateSettingsIcon() {
		int icon = hasNewItems() ? R.drawable.settings_highlighted : R.drawable.settings;
		// The option view is an ImageButton or a Button depending on the layout. A Button gets the
		// icon on its left side, and any other view type is left unchanged.
		if (optionButton instanceof ImageButton) {
			((ImageButton) optionButton).setImageResource(icon);
		} else if (optionButton instanceof Button) {
			((Button) optionButton).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
	}

	private void showOverlay(int modeIndex) {
		// Callers pass -1 from the smart bar and 1 after sending the source key.
		if (overlayShown == false) {
			overlayShown = true;
			ControlMode.getInstance(this).show(modeIndex);

		}
	}

	@Override
	public void onDeviceConnected(Device device) {
		updatePowerIcon();
	}

	@Override
	public void onDisconnected() {
		updatePowerIcon();
	}

	private void openChannelList(Bundle args) {
		// args is null from the new-channel button and holds the pressed row's fields after a grid
		// long click. Code 123 makes onActivityResult refresh the grid and icons and sync channels
		// to the wearable.
		stopOverlay(false);

		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "ChannelFragment");
		intent.putExtra("extra_fragment_args", args);
		startActivityForResult(intent, 123);
		dim();
	}
	
	// start quick app here
	private void launchQuickApp(View button) {
		// The resource entry name of the button's id is the storage key for that slot in
		// appShortcutStore.
		String id = getResources().getResourceEntryName(button.getId());
		if(TextUtils.isEmpty(id)) {
			return;
		}
		
		ApplicationInfo info = appShortcutStore.getSavedApp(id);
		// An empty slot opens the app picker instead, and its result, code 456, reloads the slot
		// icons.
		if(info == null) {
			openAppList(id);
		} else {
			AppUtils.launchApp(this, info);
		}
	}
	
	private void loadQuickAppIcon(ImageButton button) {
		String id = getResources().getResourceEntryName(button.getId());
		if(TextUtils.isEmpty(id)) {
			return;
		}
		
		ApplicationInfo info = appShortcutStore.getSavedApp(id);
		// An empty slot keeps the image set in the layout.
		if(info == null) {
			return;
		}
		
		button.setImageDrawable(info.loadIcon(getPackageManager()));
	}

	// open settings
	private void openSettings(String action, Uri data, Bitmap bitmap) {
		stopOverlay(false);

		Intent intent = new Intent(this, SettingsActivity.class);
		// A null or empty action opens settings at their default page. Otherwise the preference
		// key is passed on.
		if (!TextUtils.isEmpty(action)) {
			intent.putExtra("action_open_preference", action);
		}
		if (data != null) {
			intent.setData(data);
		}

		// bitmap is null when called from the settings or child-lock buttons and is the tutorial
		// background for an import.
		applyDim(bitmap);
		startActivityForResult(intent, 123);
	}

	// hide the control mode overlay
	private void stopOverlay(boolean force) {
		if (overlayShown == true) {
			// Without force, only a smart-mode overlay is hidden, so opening another screen leaves
			// other modes shown. The back key and the smart bar pass true to hide any mode.
			if (force == true || ControlMode.getInstance(this).isSmartMode()) {
				overlayShown = false;
				ControlMode.getInstance(this).hide();
			}
		}
	}

	@Override
	public void onFailure() {
		// ignore
	}

	@Override
	public void onSuccess() {
		// The fetched config may flag new items, so the settings icon is checked again.
		updateSettingsIcon();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		// The lines after super undo each registration that onCreate made on the service, the IR
		// control and the premium manager.
		super.onDestroy();
		remoteService.removeListener(this);
		irControl.removeListener(this);
		PremiumManager.getInstance(this).removeListener(this);
		PremiumManager.getInstance(this).disposeBilling();
		AdManager.clearAdsIfNeeded(this);
		WearSyncManager.getInstance(this).disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The connection may have changed while the screen was paused, so the power icon is
		// refreshed.
		updatePowerIcon();
		adView.resume();
	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		remoteService.refreshState(true);
		smartActionBar.setImageResource(getSmartButtonIcon());
		smartBar.setExpanded(false);
		featureManager.fetchConfig(this);
		// Quick-launch slots are refreshed only on tablets. The installed apps are refreshed
		// before the slot icons are loaded.
		if (AppUtils.isTablet(this)) {
			appShortcutStore.refreshInstalledApps();
			updateQuickAppIcons();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels any pending retry in the service while the screen is not visible.
		remoteService.cancelRetry();
		smartBar.setExpanded(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, such as the one in handleImportIntent, see this
		// intent rather than the launch one.
		setIntent(intent);
		AdManager.loadBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
		checkOnboarding();
	}

	@Override
	public void onRevoked(String sku) {
		// ignore
	}

	@Override
	public void onGranted(String sku) {
		// ignore
	}

	@Override
	public void onUpdated() {
		updatePowerIcon();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 123 comes back from settings or the channel list, which can change channels, the
		// lock PIN or new items.
		if (requestCode == 123) {
			refreshChannelGrid();
			updateLockIcon();
			updateSettingsIcon();
			WearSyncManager.getInstance(this).syncChannels(this);

			// When the rate screen opens, the method returns before clearDim, so the dim stays in
			// place under that screen.
			if (showRateAppIfNeeded()) {
				return;
			}
		} else if (requestCode == 345) {
			// A tutorial finished with OK goes on to any import URI in the current intent. Any
			// other result closes the activity.
			if (resultCode == RESULT_OK) {
				handleImportIntent(getIntent());
			} else {
				finish();
			}
		} else if(requestCode == 456) {
			updateQuickAppIcons();
		}

		clearDim();
	}

	@Override
	public void onBackPressed() {
		// Back closes the pad first, then any shown overlay (forced), and only then leaves the
		// activity.
		if (blurActive) {
			hideBlurredBackground();
		} else if (overlayShown) {
			stopOverlay(true);
		} else {
			super.onBackPressed();
		}
	}

	private void openSourceSelection() {
		stopOverlay(false);

		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "SourceFragment");
		startActivityForResult(intent, 234);
		dim();
	}

	private void openTutorial() {
		stopOverlay(false);
		Intent intent = new Intent(this, TutorialActivity.class);
		startActivityForResult(intent, 345);
		applyDim(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_background));
	}

	private void openConnectionModeSelection() {
		stopOverlay(false);
		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "TVConnectionModeSelectionFragment");
		startActivityForResult(intent, 234);
	}

	private void openDiscovery() {
		stopOverlay(false);
		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "TVDiscoveryFragment");
		startActivityForResult(intent, 234);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.touch_droid:
			if (blurActive) {
				hideBlurredBackground();
			} else {
				if (overlayShown) {
					// Not forced here, so a non-smart overlay stays shown under the pad.
					stopOverlay(false);
				}
				showBlurredBackground();
			}
			break;
		case R.id.smart_action_bar:
			if (overlayShown) {
				stopOverlay(true);
			} else {
				showOverlay(-1);
			}
			break;
		case R.id.main_control_panel_option_button:
			openSettings(null, null, null);
			break;
		case R.id.main_control_panel_power_button:
			// A click always opens connection setup with dimming, whether or not a device is
			// connected. Power-off is on long press.
			openConnectionSetup(true);
			break;
		case R.id.main_control_panel_new_chanel_button:
			openChannelList(null);
			break;
		case R.id.main_control_panel_source_button:
			// A short press sends the source key only for a connected infrared device. The long press
			// sends it for any connected device.
			if (remoteService.isConnected() && remoteService.getDevice().isInfraRedDevice()) {
				remoteService.source();
				showOverlay(1);
			} else {
				openSourceSelection();
			}
			break;
		case R.id.child_safety_lock:
			// With a PIN saved, a click sends it to the device. Otherwise settings open at the
			// child-safety dialog.
			if (ChildSafety.hasPinCode(this)) {
				sendPinCode();
			} else {
				openSettings("preference_child_safety_dialog", null, null);
			}
			break;
		case R.id.quick_lauch_app_one:
		case R.id.quick_lauch_app_two:
		case R.id.quick_lauch_app_three:
		case R.id.quick_lauch_app_four:
			launchQuickApp(v);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Crash reporting starts before the layout is inflated, so failures during setup are also
		// reported.
		io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
	    setContentView(R.layout.remote_main);

	    adView = (AdView) findViewById(R.id.adView);

	    PremiumManager.getInstance(this).addListener(this);
		PremiumManager.getInstance(this).initBilling();

	    // ControlMode is set up before the grid takes its scroll listener further down.
	    ControlMode.getInstance(this).setup(this);

	    remoteService.addListener(this);

	    appShortcutStore = ((RemoteApplication) getApplicationContext()).getAppStore();

		featureManager = ((RemoteApplication) getApplicationContext()).getSettings();
		irControl = ((RemoteApplication) getApplicationContext()).getIrControl();
	    irControl.addListener(this);

	    contentView = findViewById(R.id.main_layout);
	    // With blur support the drawing cache is enabled here. Otherwise showBlurredBackground
	    // enables it when the pad opens.
	    if(blurHelper.isSupported()) {
	    	contentView.setDrawingCacheEnabled(true);
	    	contentView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
	    }
		dimOverlay = findViewById(R.id.blur_image_holder);
		multiTouchBackground = findViewById(R.id.multitouch_background);
		multiTouchPanel = (MultiTouchPanel) findViewById(R.id.multitouch_panel);

        findViewById(R.id.main_control_panel_new_chanel_button).setOnClickListener(this);

        powerButton = (ImageButton) findViewById(R.id.main_control_panel_power_button);
        powerButton.setOnClickListener(this);
        powerButton.setOnLongClickListener(this);

        View sourceButton = findViewById(R.id.main_control_panel_source_button);
        sourceButton.setOnClickListener(this);
		sourceButton.setOnLongClickListener(this);

        smartActionBar = (ImageButton) findViewById(R.id.smart_action_bar);
        smartActionBar.setOnClickListener(this);
		smartActionBar.setOnLongClickListener(this);

        optionButton =  findViewById(R.id.main_control_panel_option_button);
        optionButton.setOnClickListener(this);

        findViewById(R.id.touch_droid).setOnClickListener(this);

        childSafetyLock = (ImageButton) findViewById(R.id.child_safety_lock);
        childSafetyLock.setOnClickListener(this);
		childSafetyLock.setOnLongClickListener(this);

        getSupportLoaderManager().initLoader(1, null, this);
        BitmapCache logoCache = ((RemoteApplication) getApplicationContext()).getCache();
        // The adapter starts with no cursor, and rows arrive through onLoadFinished and
        // swapCursor.
        channelAdapter = new ChannelCursorAdapter(this, null, logoCache);
        channelGrid = (GridView) findViewById(R.id.channel_grid);
        channelGrid.setAdapter(channelAdapter);
        channelGrid.setOnScrollListener(ControlMode.getInstance(this).getScrollListener());
        channelGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position selects the cursor row, and the TV-side list number is what
                // gets sent to the device.
                channelCursor.moveToPosition(position);
                remoteService.switchChannel(TVRemoteActivity.this, channelCursor.getString(channelCursor.getColumnIndex("channel_list_number")));
            }
        });

        channelGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                channelCursor.moveToPosition(position);
                Bundle args = new Bundle();
                // Passes the row's id, TV number, remote order, name and logo bytes to the channel
                // screen.
                args.putInt("channel_id", channelCursor.getInt(channelCursor.getColumnIndex("_id")));
                args.putString("channel_tv_pos", channelCursor.getString(channelCursor.getColumnIndex("channel_list_number")));
                args.putInt("channel_remote_pos", channelCursor.getInt(channelCursor.getColumnIndex("channel_order")));
                args.putString("channel_name", channelCursor.getString(channelCursor.getColumnIndex("channel_id")));
                args.putByteArray("channel_icon", channelCursor.getBlob(channelCursor.getColumnIndex("channel_logo")));
                openChannelList(args);
                return true;
            }
        });
        
    	// These calls need multiTouchPanel, channelAdapter and childSafetyLock, which were
    	// assigned above.
    	setupMultiTouch();
    	setupRemoteButtons();
    	updateChannelInfoSetting();
        updateLockIcon();
        checkOnboarding();

        quickLaunchAppOne = (ImageButton) findViewById(R.id.quick_lauch_app_one);
        if(quickLaunchAppOne != null) {
        	quickLaunchAppOne.setOnClickListener(this);
			quickLaunchAppOne.setOnLongClickListener(this);
        }

		quickLaunchAppTwo = (ImageButton) findViewById(R.id.quick_lauch_app_two);
		if(quickLaunchAppTwo != null) {
			quickLaunchAppTwo.setOnClickListener(this);
			quickLaunchAppTwo.setOnLongClickListener(this);
		}

		quickLaunchAppThree = (ImageButton) findViewById(R.id.quick_lauch_app_three);
		if(quickLaunchAppThree != null) {
			quickLaunchAppThree.setOnClickListener(this);
			quickLaunchAppThree.setOnLongClickListener(this);
		}

		quickLaunchAppFour = (ImageButton) findViewById(R.id.quick_lauch_app_four);
		if(quickLaunchAppFour != null) {
			quickLaunchAppFour.setOnClickListener(this);
			quickLaunchAppFour.setOnLongClickListener(this);
		}
    }

	private void checkOnboarding() {
		// Startup screens appear only in the expected orientation, so a launch in another
		// orientation skips the tutorial, import and consent.
		boolean openOnExpectedOrientation = AppUtils.isExpectedOrientation(this);
		if (openOnExpectedOrientation) {
			showStartupScreen();
		}
	}

	private void showStartupScreen() {
		// The tutorial comes first. An import runs only when no tutorial is due. The Play services
		// check and the ad consent run only when there is no import.
		if (needsTutorial()) {
			if (!isFinishing()) {
				openTutorial();
			}
		} else if (!handleImportIntent(getIntent())) {
			if (!AppUtils.isGooglePlayServicesAvailable(this)) {
				// Shows the platform's error dialog for the returned status with request code 1,
				// which onActivityResult does not handle.
				GoogleApiAvailability.getInstance().getErrorDialog(this, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this), 1).show();
			} else {
				showInterstitialAd();
			}
		}
	}

	/**
	 * Of the consent outcomes, only onUnknown shows the consent form. The others do nothing here.
	 */
	private void showInterstitialAd() {
		AdManager.requestConsent(this, new AdManager.ConsentCallback() {
			@Override
			public void onPersonalized() {
				// do nothing
			}

			@Override
			public void onNonPersonalized() {
				// do nothing
			}

			@Override
			public void onUnknown() {
				AdManager.showConsentForm(TVRemoteActivity.this, null);
			}

			@Override
			public void onDone() {
				// do nothing
			}
		}, false);
	}

	private boolean needsTutorial() {
		// True if the tutorial is due or the privacy policy has not been shown yet.
		return TutorialActivity.shouldShowTutorial(this) || !AppUtils.isPrivacyPolicyShown(this);
	}

	private boolean isSwitchChannelEnabled() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean(getString(R.string.settings_key_switch_chanel), false);
	}

	private void updateLockIcon() {
		if (ChildSafety.hasPinCode(this)) {
			childSafetyLock.setImageResource(R.drawable.lock_active);
		} else {
			childSafetyLock.setImageResource(R.drawable.lock_inactive);
		}
	}

	private void updateChannelInfoSetting() {
		boolean showChannelInfo;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    // Channel info is shown unless the user has turned it off.
	    showChannelInfo = preferences.getBoolean(getString(R.string.settings_key_show_chanel_info), true);
        ((ChannelCursorAdapter) channelAdapter).setShowChannelInfo(showChannelInfo);
	}

	private void updateQuickAppIcons() {
		loadQuickAppIcon(quickLaunchAppOne);
		loadQuickAppIcon(quickLaunchAppTwo);
		loadQuickAppIcon(quickLaunchAppThree);
		loadQuickAppIcon(quickLaunchAppFour);
	}

	private boolean showRateAppIfNeeded() {
		// All three conditions must hold: a device is connected, the config allows the dialog and
		// the rating manager agrees.
		if(remoteService.isConnected() && featureManager.shouldShowRateDialog() && RatingManager.getInstance().shouldShowRatingDialog(getApplication())) {
			if(overlayShown) {
				stopOverlay(false);
			}

			Intent intent = new Intent(this, FragmentScreenActivity.class);
			intent.putExtra("extra_fragment", "RateAppFragment");
			startActivityForResult(intent, 234);
			return true;
		}
		return false;
	}

	private void setupMultiTouch() {
    	// The pad's only listener here is a brightness controller built on remoteService.
    	multiTouchPanel.addListener(new BrightnessController(this, remoteService));
	}

	private void setupRemoteButtons() {
		// One listener serves the channel, volume, mute and info keys. The casts below require it
		// to also be a ChannelSwitchListener and the channel views to be RepeatImageButtons, or a
		// ClassCastException is thrown.
		OnClickListener onClickListener = new ChannelVolumeKeyListener(getApplicationContext());
		findViewById(R.id.channel_up).setOnClickListener(onClickListener);
		((RepeatImageButton) findViewById(R.id.channel_up)).setOnRepeatTouchFinishedListener((ChannelSwitchListener) onClickListener);
		findViewById(R.id.channel_down).setOnClickListener(onClickListener);
		((RepeatImageButton) findViewById(R.id.channel_down)).setOnRepeatTouchFinishedListener((ChannelSwitchListener) onClickListener);
		findViewById(R.id.vol_up).setOnClickListener(onClickListener);
		findViewById(R.id.vol_down).setOnClickListener(onClickListener);
		findViewById(R.id.vol_mute).setOnClickListener(onClickListener);

		View infoButton = findViewById(R.id.channel_info);
		infoButton.setOnClickListener(onClickListener);
		// A long press on info goes to onLongClick, which opens channel zap when a device is
		// connected and channels exist.
		infoButton.setOnLongClickListener(this);
	}

	private void updatePowerIcon() {
		if (remoteService.isConnected()) {
			powerButton.setImageResource(R.drawable.shutdown_online);
		} else {
			powerButton.setImageResource(R.drawable.shutdown_offline);
		}
	}

	private void sendPinCode() {
		String pinCode = ChildSafety.getPinCode(this);
		boolean preEnterFlag = ChildSafety.isPreEnterFlag(this);
		boolean postEnterFlag = ChildSafety.isPostEnterFlag(this);
		// The stored PIN and both enter flags come from child-safety settings.
		remoteService.sendDigits(pinCode, preEnterFlag, postEnterFlag);
	}

	private int getSmartButtonIcon() {
		if(smartBar.isExpanded()) {
			return R.drawable.quick_smart_button_active;
		} else {
			return R.drawable.quick_smart_button;
		}
	}

	// show blurred
    @SuppressLint("NewApi")
	private void showBlurredBackground() {
		if(!blurActive) {
			blurActive = true;
			// Without blur support, a snapshot of the screen becomes the pad background.
			if(!blurHelper.isSupported()) {
				AnalyticsTracker.logMultiTouchPad();
				contentView.setDrawingCacheEnabled(true);
				contentView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
				// A copy is taken because hideBlurredBackground destroys the drawing cache.
				Bitmap cache = Bitmap.createBitmap(contentView.getDrawingCache());
				contentView.buildDrawingCache();
				// setBackgroundDrawable is used below API 16. Newer versions use setBackground
				// with resources so the bitmap keeps the screen density.
				if(AppUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
					multiTouchBackground.setBackgroundDrawable(new BitmapDrawable(cache));
				} else {
					multiTouchBackground.setBackground(new BitmapDrawable(getResources(), cache));
				}
				// Hiding the content leaves only the snapshot and the pad visible.
				contentView.setVisibility(View.GONE);
				multiTouchPanel.setVisibility(View.VISIBLE);
				AnalyticsTracker.logMultiTouchPad();
			} else {
				// With blur support the dim is used instead, and onDimFinished then shows the
				// panel.
				dim();
			}
		}
	}

	private void hideBlurredBackground() {
		if(blurActive) {
			// Undoes whichever path showBlurredBackground took, then restores the content in both
			// cases.
			if(blurHelper.isSupported()) {
				clearDim();
			} else {
				contentView.destroyDrawingCache();
				contentView.setDrawingCacheEnabled(false);
			}

			contentView.setVisibility(View.VISIBLE);
			multiTouchPanel.setVisibility(View.GONE);
			multiTouchBackground.setBackgroundDrawable(null);
			blurActive = false;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
			case R.id.child_safety_lock:
				openSettings("preference_child_safety_dialog", null, null);
				return true;
			case R.id.main_control_panel_power_button:
				// When connected, the device is powered off, and if it cannot be turned back on
				// the activity finishes. When not connected the switch breaks and returns false,
				// so the press is not consumed.
				if (remoteService.isConnected()) {
					powerOffDevice();
					if (!remoteService.getDevice().canTurnDeviceOn()) {
						finish();
					}
					return true;
				}
				break;
			case R.id.main_control_panel_source_button:
				// A long press sends the source key for any connected device and shows the overlay
				// in mode 1.
				if (remoteService.isConnected()) {
					remoteService.source();
					showOverlay(1);
					return true;
				}
				break;
			case R.id.channel_info:
				if (remoteService.isConnected()) {
					if (hasChannels()) {
						openChannelZap();
						return true;
					}
				}
				break;
			case R.id.smart_action_bar:
				// An expanded bar collapses and the icon updates. A collapsed bar opens and the
				// activity finishes, and an exception from either call is swallowed.
				if(smartBar.isExpanded()) {
					stopSmartAction();
					smartActionBar.setImageResource(getSmartButtonIcon());
				} else {
					try {
						startSmartAction();
						finish();
					} catch (Exception ignored) {}
				}
				return true;
			case R.id.quick_lauch_app_one:
			case R.id.quick_lauch_app_two:
			case R.id.quick_lauch_app_three:
			case R.id.quick_lauch_app_four:
				// Returns false for an empty slot, so the long press is not consumed.
				return unpinQuickApp(view);
		}

		return false;
	}

	private boolean unpinQuickApp(View view) {
		String id = getResources().getResourceEntryName(view.getId());
		if(TextUtils.isEmpty(id)) {
			return false;
		}

		ApplicationInfo info = appShortcutStore.getSavedApp(id);
		if(info == null) {
			return false;
		}

		// Forgets the saved app and shows the add-app image, so the next click opens the picker.
		appShortcutStore.clearSavedApp(id);
		ImageButton imageButton = (ImageButton) view;
		imageButton.setImageResource(R.drawable.ic_add_app);
		return true;
	}

	@Override
	public void onDevicesFound(List<Device> list) {
		// ignore
	}

    private void openAppList(String buttonId) {
		// Without a slot key the picker result could not be stored, so nothing opens.
		if(TextUtils.isEmpty(buttonId)) {
			return;
		}

		stopOverlay(false);
		Intent intent = new Intent(this, FragmentScreenActivity.class);
		intent.putExtra("extra_fragment", "AppListFragment");
		Bundle args = new Bundle();
		args.putString("extra_button_id", buttonId);
		intent.putExtra("extra_fragment_args", args);
		startActivityForResult(intent, 456);
		dim();
	}

	@Override
	public void onRestoreRevoked(String sku) {
		// For the premium-app SKU only, both restore outcomes reload the banner through AdManager.
		if ("feature_premium_app".equals(sku)) {
			AdManager.loadBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
		}
	}

	@Override
	public void onRestored(String sku) {
		if ("feature_premium_app".equals(sku)) {
			AdManager.loadBanner(this, adView, AdPlacement.MAIN_SCREEN_BANNER);
		}
	}

	private boolean handleImportIntent(Intent intent) {
		boolean handled = false;
		// Skipped while the tutorial is due, because the tutorial's OK result calls this again.
		// Also skipped without a data URI and when launched from recents, so a relaunch from
		// history does not repeat the import.
		if (!needsTutorial() && intent != null && intent.getData() != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_background);
			// Opens settings at the import/export dialog with the URI under request code 123, over
			// the tutorial background.
			openSettings("preference_import_export_dialog", intent.getData(), bitmap);
			AnalyticsTracker.logImportChannels();
			handled = true;
		}

		return handled;
	}

    @Override
    public void onConnectionAborted() {
        updatePowerIcon();
    }

    private void openConnectionSetup(boolean dimBackground) {
        // The interstitial is loaded before either setup screen opens.
        AdManager.loadInterstitial(this, R.string.tv_discovery_failed_interstitial, AdPlacement.CONNECTION_INTERSTITIAL);
        // Any IR support leads to mode selection. Otherwise discovery opens directly.
        if (irControl.supports(IrType.ANY)) {
            openConnectionModeSelection();
        } else {
            openDiscovery();
        }

        if(dimBackground) {
            dim();
        }
    }

	public void refreshChannelGrid() {
		// Re-reads the show-info preference before the rows are redrawn, so a change made in
		// settings applies without reloading the data.
		updateChannelInfoSetting();
		channelGrid.invalidateViews();
	}
}
