/*
 * Runs network discovery for TVs and lists the results. The function button checks Wi-Fi, clears
 * the list, shows the progress bar, asks the RemoteController to discover devices and disables
 * connect on the target TvDiscoveryFragment. When onDevicesFound arrives, the progress bar hides
 * and a new DeviceListAdapter replaces the list's adapter; tapping an entry hands that Device to
 * the target fragment's connectToDevice. The target fragment is cast to TvDiscoveryFragment, and
 * the fragment stays a connection listener from onCreateView until onDestroy.
 */
package com.draviria.remote.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.device.Device;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.ui.DeviceListAdapter;
import com.draviria.remote.util.AppUtils;

import java.util.List;

/**
 * The fragment that actually searches for TVs automatically in your local network.
 * <p/>
 * It will list all devices after they have been found!
 */
public class TvSearchFragment extends Fragment implements OnClickListener, OnItemClickListener, ConnectionListener {

    private RemoteController remoteController;

    /**
     * The list view element that that contains the list of found devices
     */
    private ListView listView;

    /**
     * The empty list view
     */
    private TextView emptyView;

    /**
     * The progress bar while searching.
     */
    private ProgressBar progressBar;

    /**
     * Before the first results no adapter is set, and nothing happens.
     */
    private void clearResults() {
        @SuppressWarnings("unchecked")
        ArrayAdapter<Device> adapter = (ArrayAdapter<Device>) listView.getAdapter();
        if (adapter != null) {
            adapter.clear();
        }
    }

    private void startSearch() {
        clearResults();
        // Progress replaces the empty view until results arrive.
        showProgress();
        remoteController.discoverDevices();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * The empty view is made visible again; with setEmptyView the list also shows or hides it as
     * the adapter's contents change.
     */
    private void showResults() {
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the empty view changes; the progress bar and any listed results keep their state.
     */
    private void showWifiOffError() {
        // show reason in list view and some feedback
        emptyView.setText(R.string.tv_connection_fragment_wifi_off_error);
        emptyView.setVisibility(View.VISIBLE);
    }

    /*
	 * CONNECTION LISTENER METHODS
	 */
    @Override
    public void onDeviceConnected(Device device) {
    }

    @Override
    public void onDevicesFound(List<Device> devices) {
        // Results that arrive after the fragment is detached are dropped, since getActivity would
        // be null.
        if (!isAdded()) return;

        showResults();

        // A new adapter replaces the previous one on each result list.
        ArrayAdapter<Device> adapter = new DeviceListAdapter(getActivity(), 0, devices);

        listView.setAdapter(adapter);

        // From now on an empty list reads as no devices found instead of the Wi-Fi error.
        emptyView.setText(R.string.tv_connection_search_list_empty_view_text);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionAborted() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_connection_function_button:
                // Without Wi-Fi no search starts; connect is re-enabled on the target fragment and
                // the error text shown.
                if (AppUtils.isWifiConnected(getActivity())) {
                    startSearch();
                    ((TvDiscoveryFragment) getTargetFragment()).setConnectEnabled(false);
                } else {
                    ((TvDiscoveryFragment) getTargetFragment()).setConnectEnabled(true);
                    showWifiOffError();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tv_discovery_automatic_search_fragment, container, false);

        remoteController = ((RemoteApplication) getActivity().getApplicationContext()).getService();
        remoteController.addListener(this);

        listView = (ListView) view.findViewById(R.id.tv_connection_device_list);
        emptyView = (TextView) view.findViewById(R.id.tv_connection_emptyView);
        // show the empty view while the list has no entries
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.tv_connection_device_discovery_progress);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in onCreateView.
        remoteController.removeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((TvDiscoveryFragment) getTargetFragment()).connectToDevice((Device) listView.getAdapter().getItem(
                position));
    }
}
