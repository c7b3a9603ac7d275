/*
 * Builds the connection screen: it shows whether a device is connected and through what (IR type
 * name or network host name), plus a network discovery button, an infrared setup button shown only
 * when the phone has an IR transmitter, and one button per supported external device manager.
 * onCreateView registers the fragment with both the RemoteController and the IrControl held by
 * RemoteApplication, each connection or IR callback recomputes the state text, and onDestroyView
 * removes both listeners. The navigation buttons replace this fragment in fragment_container
 * without a back stack entry. An interstitial is shown when the view is destroyed unless the user
 * left through one of those buttons, as tracked by interstitialPending.
 */
package com.draviria.remote.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.device.Device;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.infrared.device.DeviceManager;
import com.draviria.remote.infrared.setup.IrControl;
import com.draviria.remote.infrared.setup.IrListener;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.ui.views.TwoLineButton;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main selection fragment where all the devices can be located.
 */
public class ConnectionFragment extends AdBannerFragment implements OnClickListener, IrListener, ConnectionListener {

    /**
     * IR controller from the application, used for the active IR type and transmitter status;
     * registered as a listener from onCreateView until onDestroyView.
     */
    private IrControl irControl;

    /**
     * Connection service from the application; its current device decides what the state text
     * says.
     */
    private RemoteController remoteController;

    /**
     * State line whose wording and colour are set by updateConnectionState.
     */
    private TextView stateText;

    /**
     * Secondary line holding the IR type name, the host name, an empty string or a dash.
     */
    private TextView typeText;

    /**
     * Container that receives one button per supported device manager.
     */
    private LinearLayout buttonPanel;

    /* the context */
    private Context context;

    /**
     * Starts true and is cleared when the user navigates away through a button; onDestroyView
     * shows the interstitial only while it is still true.
     */
    private AtomicBoolean interstitialPending = new AtomicBoolean(true);

    /**
     * Returns null for a null manager, which populateDevices skips. The button's tag is the
     * manager's IrType, and onClick treats any non-null tag as one of these buttons.
     */
    private View createDeviceButton(DeviceManager deviceManager) {
        TwoLineButton view = null;
        if (deviceManager != null) {
            // Inflated without a parent; the params set here are replaced when populateDevices
            // adds the button with its own margin params.
            view = (TwoLineButton) LayoutInflater.from(context).inflate(R.layout.connection_button, null);
            view.setTitle(deviceManager.getType().getNameResId());
            view.setDescription(deviceManager.getType().getDescResId());
            view.setTag(deviceManager.getType());
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setOnClickListener(this);
        }

        return view;
    }

    /**
     * Enable/disable the infrared button dependent on if the device is compatible or not.
     */
    private void setupInfraredButton(View view) {
        View infraredButton;
        infraredButton = view.findViewById(R.id.dialog_selection_infrared_button);
        // A layout without this button makes the method a no-op.
        if (infraredButton != null) {
            // check if the device has an infrared emitter
            if (((RemoteApplication) context.getApplicationContext()).getIrControl().hasTransmitter()) {
                infraredButton.setVisibility(View.VISIBLE);
                infraredButton.setOnClickListener(this);
            } else {
                infraredButton.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("CommitTransaction")
    private void openExternalDevice(String deviceManagerId) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment fragment = new ExternalDeviceConfigFragment();
        Bundle arguments = new Bundle();
        arguments.putString("EXTRA_EXTERNAL_DEVICE_MANAGER", deviceManagerId);
        fragment.setArguments(arguments);
        transaction.replace(R.id.fragment_container, fragment);
        // No back stack entry is added here, unlike the about screen's open-source transaction.
        transaction.commit();
    }

    /**
     * Recomputes state text, colour and type line from the controller's current device. No device
     * gives not connected with a dash; a network device shows its host name and connected; an IR
     * device shows the active IR type name (or empty) and counts as connected only when the
     * transmitter is both available and supported, so available but unsupported shows not
     * connected in the not-connected colour.
     */
    private void updateConnectionState() {
        // Callbacks may arrive while the fragment is detached, when getString and getResources
        // would throw.
        if (!isAdded()) return;

        String text;
        // Defaults to the connected colour; each not-connected branch overrides it.
        int colorId = R.color.tv_connection_device_connected;

        Device device = remoteController.getDevice();

        if (device != null) {
            if (device.isInfraRedDevice()) {
                IrType irType = irControl.getActiveType();
                if (irType != null) typeText.setText(getString(irType.getNameResId()));
                else typeText.setText("");

                // make sure the transmission is currently active
                if (irControl.isTransmitterAvailable() && irControl.isTransmitterSupported()) {
                    text = getString(R.string.tv_connection_fragment_state_connected);
                } else {
                    text = getString(R.string.tv_connection_fragment_state_not_connected);
                    colorId = R.color.tv_connection_device_not_connected;
                }
            } else {
                String hostName = device.getHostName();
                typeText.setText(hostName);

                text = getString(R.string.tv_connection_fragment_state_connected);

            }
        } else {
            text = getString(R.string.tv_connection_fragment_state_not_connected);
            typeText.setText("-");
            colorId = R.color.tv_connection_device_not_connected;
        }

        stateText.setTextColor(getResources().getColor(colorId));
        stateText.setText(text);
    }

    /**
     * Adds each supported manager's button with a 5 dp top margin converted to pixels for the
     * screen density, e.g. 10 px at density 2.0 after rounding. A null or empty list leaves the
     * panel as the layout defines it.
     */
    private void populateDevices() {
        List<DeviceManager> devices = DeviceManager.getSupported(context);
        if (devices == null || devices.isEmpty()) {
            // no supported devices
            return;
        }

        for (DeviceManager deviceManager : devices) {
            View button = createDeviceButton(deviceManager);
            if (button == null) continue;

            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                    .getDisplayMetrics());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(0, Math.round(margin), 0, 0);

            buttonPanel.addView(button, params);
        }
    }

    /**
     * Like openNetworkSelection, replaces this screen without a back stack entry.
     */
    @SuppressLint("CommitTransaction")
    private void openInfraredSelection() {
        // Start Infrared fragment
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new IrSetupFragment());
        transaction.commit();
    }

    @SuppressLint("CommitTransaction")
    private void openNetworkSelection() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new TvDiscoveryFragment());
        transaction.commit();
    }

    /*
     * CONNECTION LISTENER METHODS
     */
    @Override
    public void onDeviceConnected(Device device) {
        // Connect, disconnect, abort and IR updates all simply refresh the state display.
        updateConnectionState();
    }

    @Override
    public void onDevicesFound(List<Device> devices) {
        // don't care about that
    }

    @Override
    public void onDisconnected() {
        updateConnectionState();
    }

    @Override
    public void onConnectionAborted() {
        updateConnectionState();
    }

    /*
     * INFRARED LISTENER METHODS
     */
    @Override
    public void onUpdated() {
        updateConnectionState();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the application context is kept; it serves inflation, the IR check and the ad call.
        context = activity.getApplicationContext();
    }

    @Override
    public void onClick(View view) {
    	/* check if the view is an infrared sender button */
        Object tag = view.getTag();
        // Only the device manager buttons carry a tag, so a non-null tag is cast to IrType and
        // opens that manager's configuration.
        if (tag != null) {
        	/* we open the external DeviceManager configuration widget */
            interstitialPending.set(false);
            openExternalDevice(((IrType) tag).name());
            return;
        }

        switch (view.getId()) {
            case R.id.dialog_selection_infrared_button:
            	/* open the infrared selection fragment */
                openInfraredSelection();
                break;
            case R.id.dialog_selection_network_button:
            	/* open the network discovery fragment */
                openNetworkSelection();
                break;
            // Unknown ids return early, so interstitialPending stays set and the interstitial
            // still appears later.
            default:
                return;
        }

        // Leaving through a navigation button suppresses the interstitial on destroy.
        interstitialPending.set(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get the remote controller
        remoteController = ((RemoteApplication) context.getApplicationContext()).getService();
        // Registered here and removed in onDestroyView, so state callbacks arrive only while this
        // view exists.
        remoteController.addListener(this);

        // get the IR control
        irControl = ((RemoteApplication) context.getApplicationContext()).getIrControl();
        irControl.addListener(this);

        final View view = inflater.inflate(R.layout.selection_dialog_layout, container, false);

        // bind and apply listener on used buttons
        view.findViewById(R.id.dialog_selection_network_button).setOnClickListener(this);

        stateText = (TextView) view.findViewById(R.id.tv_connection_current_state);
        typeText = (TextView) view.findViewById(R.id.tv_connection_current_type);
        buttonPanel = (LinearLayout) view.findViewById(R.id.ir_sender_button_panel);

        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.tv_connection_fragment_state_title);

        // The state and type texts and the button panel must be bound before these calls, which
        // write to them.
        setupInfraredButton(view);
        populateDevices();

        // Fills the state text now instead of waiting for the next callback.
        updateConnectionState();

        // load banner
        loadBanner(view, AdPlacement.CONNECTION_BANNER);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops later callbacks from updating views of the destroyed layout.
        remoteController.removeListener(this);
        irControl.removeListener(this);

        // show interstitial ad
        if (interstitialPending.get()) {
            AdManager.showInterstitial(context, AdPlacement.CONNECTION_INTERSTITIAL);
        }
    }
}
