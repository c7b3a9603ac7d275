/*
 * Screen for choosing a TV to control. Two tabs in a ViewPager hold the automatic search page and
 * the manual address page, both given this fragment as target, above a shared action button whose
 * label and role follow the connection state and the selected tab. The fragment registers with the
 * application's RemoteController as a ConnectionListener and refreshes its state text and button
 * from the connect, disconnect, abort and devices-found callbacks. Picking a device opens
 * ConnectionDialog, whose confirm button wraps the device in a model-specific class and hands it
 * to the controller.
 */
package com.draviria.remote.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.device.BSeriesDevice;
import com.draviria.remote.device.CSeriesDevice;
import com.draviria.remote.device.Device;
import com.draviria.remote.device.Device.DeviceType;
import com.draviria.remote.device.RemoteChannelDevice;
import com.draviria.remote.device.SamsungTvDevice;
import com.draviria.remote.device.SecureRemoteDevice;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.ui.FragmentListPagerAdapter;
import com.draviria.remote.ui.StringSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents a remote Tv to connect to. Displays a list of possible remote Tvs, and a choice to manually enter
 * an IP address.
 */
public class TvDiscoveryFragment extends AdBannerFragment implements OnClickListener, ConnectionListener {
    /**
     * Shared controller taken from the application in onCreateView; every method that touches it
     * expects onCreateView to have run first.
     */
    private RemoteController remoteController;
    private TextView stateText;
    private Button actionButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Holds the two pages in tab order. onClick forwards the action button to the page at the
     * selected tab index, so tab positions and page order must stay aligned.
     */
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;

    private void showManualButton() {
        actionButton.setText(R.string.tv_connection_fragment_function_button_manual);
    }

    private void showAutomaticButton() {
        actionButton.setText(R.string.tv_connection_fragment_function_button_automatic);
    }

    private void showDisconnectButton() {
        actionButton.setText(R.string.tv_connection_fragment_function_button_disconnect);
    }

    /**
     * getString and getActivity need an attached fragment, so the whole update is skipped when the
     * fragment is not added.
     */
    private void updateConnectionState() {
        if (isAdded()) {
            String deviceText;
            int colorId;
            if (remoteController.isConnected()) {
                Device device = remoteController.getDevice();
                String name = device.getHostName();
                // With no host name the generic connected text is shown; otherwise the name is
                // formatted into the message.
                if (TextUtils.isEmpty(name)) {
                    deviceText = getString(R.string.tv_connection_fragment_state_connected);
                } else {
                    deviceText = getString(R.string.tv_connection_fragment_state_connected_with_device, name);
                }
                colorId = R.color.tv_connection_device_connected;
            } else {
                colorId = R.color.tv_connection_device_not_connected;
                deviceText = getString(R.string.tv_connection_fragment_state_not_connected);
            }
            stateText.setTextColor(ContextCompat.getColor(getActivity(), colorId));
            stateText.setText(deviceText);
        }
    }

    /**
     * Cancels the controller's retry only for a set device that is not infrared; a null device or
     * an infrared one leaves the retry as it is.
     */
    private void stopIfNotInfraRed() {
        Device device = remoteController.getDevice();
        if (device != null && !device.isInfraRedDevice()) {
            remoteController.cancelRetry();
        }
    }

    /**
     * In the connected state the action button's disconnect role is carried out by
     * powerOffIfNeeded on the controller.
     */
    private void toggleConnection() {
        remoteController.powerOffIfNeeded();
    }

    /**
     * The listener is removed first, so no callback reaches this fragment while it is being torn
     * down. commitAllowingStateLoss lets the removal go through even after the activity's state
     * was saved; the back stack is then popped through the "TVDiscoveryFragment" entry and the
     * activity finished.
     */
    private void closeDiscovery() {
        remoteController.removeListener(this);
        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.beginTransaction().remove(this).commitAllowingStateLoss();
        manager.popBackStack("TVDiscoveryFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getActivity().finish();
    }

    @Override
    public void onDeviceConnected(Device device) {
        // Enables the button again, which the manual page disables before it hands over an
        // address, and turns it into the disconnect button.
        setConnectEnabled(true);
        showDisconnectButton();
        updateConnectionState();
        stopIfNotInfraRed();
    }

    /**
     * Package-private entry for the manual page. It builds a SamsungTvDevice from the typed
     * address and sends it through the same dialog as a discovered device; any exception on the
     * way is caught and dropped.
     */
    void connectToIp(String ip) {
        try {
            AnalyticsTracker.logNetworkManual();

            Device device = new SamsungTvDevice();
            device.setIpAddress(ip);
            connectToDevice(device);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDevicesFound(List<Device> deviceList) {
        setConnectEnabled(true);
    }

    /**
     * Package-private so the pages in this package can enable or disable the shared action button.
     */
    void setConnectEnabled(boolean enabled) {
        actionButton.setEnabled(enabled);
    }

    @Override
    public void onDisconnected() {
        updateConnectionState();
        // Tab 0 is the automatic search page and tab 1 the manual page, matching the order the
        // pages are added in onCreateView.
        if (tabLayout.getSelectedTabPosition() == 0) {
            showAutomaticButton();
        } else {
            showManualButton();
        }
    }

    /**
     * Does not connect by itself: it only opens ConnectionDialog, and the controller receives the
     * device once the user confirms a model there.
     */
    void connectToDevice(Device device) {
        AnalyticsTracker.logNetworkAutomatic();
        showConnectionDialog(device);
    }

    @Override
    public void onConnectionAborted() {
        updateConnectionState();
        setConnectEnabled(true);
        if (tabLayout.getSelectedTabPosition() == 0) {
            showAutomaticButton();
        } else {
            showManualButton();
        }
        // After an abort the controller starts a new discovery run.
        remoteController.discoverDevices();
    }

    /**
     * Called by ConnectionDialog right after the device is handed to the controller; the later
     * connected or not-connected text comes from updateConnectionState in the callbacks.
     */
    void showConnecting() {
        stateText.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_connection_device_connecting));
        stateText.setText(R.string.tv_connection_fragment_state_connecting);
    }

    public void showConnectionDialog(Device device) {
        // A null device opens nothing.
        if (device != null) {
            ConnectionDialog connect = new ConnectionDialog();
            connect.setDevice(device);
            // The target lets the dialog call showConnecting on this fragment after the user
            // confirms.
            connect.setTargetFragment(this, 0);
            connect.show(getFragmentManager(), "CONNECTION_DIALOG");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_connection_fragment_cancel_button:
                stopIfNotInfraRed();
                closeDiscovery();
                break;
            case R.id.tv_connection_function_button:
                // When connected, the button disconnects on either tab. Otherwise the click goes
                // to the page for the selected tab, which must implement OnClickListener or the
                // cast fails.
                if (remoteController.isConnected()) {
                    toggleConnection();
                } else {
                    OnClickListener onButtonClickListener =
                            (OnClickListener) pagerAdapter.getItem(tabLayout.getSelectedTabPosition());
                    onButtonClickListener.onClick(v);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tv_discovery_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.dialog_title)).setText(R.string.tv_connection_fragment_selection_network);

        // Registered here and removed in onDestroyView and closeDiscovery, so callbacks arrive
        // only while the view exists.
        remoteController = ((RemoteApplication) getActivity().getApplicationContext()).getService();
        remoteController.addListener(this);

        stateText = (TextView) rootView.findViewById(R.id.tv_connection_current_state);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tv_connection_automatical_discovery));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tv_connection_manual_discovery));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Both pages get this fragment as target, so ManualSearchFragment can cast
        // getTargetFragment() back to TvDiscoveryFragment and call its package-private methods.
        List<Fragment> fragments = new ArrayList<>();
        Fragment fragment = new TvSearchFragment();
        fragment.setTargetFragment(this, 0);
        fragments.add(fragment);
        fragment = new ManualSearchFragment();
        fragment.setTargetFragment(this, 0);
        fragments.add(fragment);
        pagerAdapter = new FragmentListPagerAdapter(getFragmentManager(), fragments);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Swipes move the selected tab through this listener, and the tab listener below moves the
        // page, keeping pager and tabs in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectedPage = tab.getPosition();
                viewPager.setCurrentItem(selectedPage);
                // While connected, switching tabs keeps the disconnect label; the tab only decides
                // the label when disconnected.
                if (remoteController.isConnected()) {
                    showDisconnectButton();
                } else {
                    if (selectedPage == 0) {
                        showAutomaticButton();
                    } else {
                        showManualButton();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);

        Button cancelButton = (Button) rootView.findViewById(R.id.tv_connection_fragment_cancel_button);
        cancelButton.setOnClickListener(this);
        actionButton = (Button) rootView.findViewById(R.id.tv_connection_function_button);
        actionButton.setOnClickListener(this);

        // The first added tab starts selected, so the initial label matches the automatic page
        // unless a device is already connected.
        if (remoteController.isConnected()) {
            showDisconnectButton();
        } else {
            showAutomaticButton();
        }

        updateConnectionState();

        loadBanner(rootView, AdPlacement.TV_DISCOVERY_SCREEN_BANNER);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        remoteController.removeListener(this);
        // The interstitial is requested each time this view is destroyed, whether the user left
        // the screen or the view is only being rebuilt.
        AdManager.showInterstitial(getActivity(), AdPlacement.CONNECTION_INTERSTITIAL);
    }

    /**
     * Lets the user pick the TV model for a device before it is saved. setDevice must be called
     * before the dialog is shown, because onCreateDialog reads the device's host name without a
     * null check. A dialog recreated by the system takes the device's name, addresses and model
     * from its saved state.
     */
    public static class ConnectionDialog extends DialogFragment {
        /**
         * Set through setDevice or rebuilt from saved state, and replaced by its model-specific
         * wrapper when the user confirms.
         */
        private Device device;

        /**
         * Keeps the order of deviceTypes, so a spinner position is also an index into that list.
         */
        private String[] describeDeviceTypes(List<DeviceType> deviceTypes) {
            List<String> deviceStrings = new ArrayList<>(deviceTypes.size());
            for (DeviceType d : deviceTypes) {
                deviceStrings.add(d.getDescription());
            }

            return deviceStrings.toArray(new String[0]);
        }

        public void setDevice(Device device) {
            this.device = device;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("device_name", device.getHostName());
            outState.putString("device_address", device.getIpAddress());
            outState.putString("device_mac_address", device.getMacAddress());
            outState.putSerializable("device_key_mapping_type", device.getKeyMappingType());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                // The confirm button wraps the device anew, so a plain one with its values will do.
                device = new CSeriesDevice();
                device.setHostName(savedInstanceState.getString("device_name"));
                device.setIpAddress(savedInstanceState.getString("device_address"));
                device.setMacAddress(savedInstanceState.getString("device_mac_address"));
                device.setKeyMappingType((DeviceType) savedInstanceState.getSerializable("device_key_mapping_type"));
            }
            final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View rootView = inflater.inflate(R.layout.confirm_connection_fragment, null);

            ((TextView) rootView.findViewById(R.id.device_name_text)).setText(device.getHostName());

            final List<DeviceType> deviceTypes = Device.getNetworkDeviceTypes();
            String[] modelStrings = describeDeviceTypes(deviceTypes);

            final Spinner modelSpinner = (Spinner) rootView.findViewById(R.id.tv_model_spinner);
            ArrayAdapter<String> modelAdapter = new StringSpinnerAdapter(getActivity(), 0, modelStrings);
            modelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            modelSpinner.setAdapter(modelAdapter);

            // indexOf gives -1 for a null type or one outside the network list, and the spinner
            // then keeps its default first entry.
            int selection = deviceTypes.indexOf(device.getKeyMappingType());
            if (selection != -1) {
                modelSpinner.setSelection(selection);
            }

            Button okButton = (Button) rootView.findViewById(R.id.dialog_confirm_button);
            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    RemoteController remoteController =
                            ((RemoteApplication) getActivity().getApplicationContext()).getService();
                    // Spinner positions map one-to-one onto deviceTypes because the labels were
                    // built from that same list in the same order.
                    DeviceType type = deviceTypes.get(modelSpinner.getSelectedItemPosition());
                    // M and K series share one wrapper class, N, Q and M2018 share another, and B
                    // has its own; any other type falls back to CSeriesDevice. Each wrapper
                    // receives the current device.
                    switch (type) {
                        case M_SERIES:
                        case K_SERIES:
                            device = new RemoteChannelDevice(device, type);
                            break;
                        case B_SERIES:
                            device = new BSeriesDevice(device);
                            break;
                        case N_SERIES:
                        case Q_SERIES:
                        case M2018_SERIES:
                            device = new SecureRemoteDevice(device, type);
                            break;
                        default:
                            device = new CSeriesDevice(device);
                            break;
                    }

                    if (device != null) {
                        // The chosen type is set on the new wrapper before the controller receives
                        // it.
                        device.setKeyMappingType(type);
                        remoteController.setDevice(device);
                        ((TvDiscoveryFragment) getTargetFragment()).showConnecting();
                    }

                    // The dialog closes once the device has been handed over and the target shows
                    // the connecting state.
                    dialog.cancel();
                }
            });

            dialog.setContentView(rootView);
            return dialog;
        }
    }
}
