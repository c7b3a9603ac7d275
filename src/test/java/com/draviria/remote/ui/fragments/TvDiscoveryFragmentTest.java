/*
 * Drives the TV connection screen against a local stub TV, with Wi-Fi marked as connected before
 * every test. One test runs the network search and reads the listed device. The other two use the
 * manual tab: typing the loopback address, confirming a model series in the connection dialog and
 * watching the connection state, including across an activity recreation. Real network traffic and
 * the simulated looper clock meet through tv.await and Screens.until.
 */
package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.device.Device;
import com.draviria.remote.device.Device.DeviceType;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import tvstub.StubTv;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TvDiscoveryFragmentTest {
    private final RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();

    private StubTv tv;

    /** The phone is on Wi-Fi (TVs are only looked for and reached there), and the stub TV runs. */
    @Before
    public void setUp() throws Exception {
        // Robolectric reports no connected network by default. Setting a connected Wi-Fi state
        // makes the screen treat the phone as on Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The stub is given a model name; the search test expects the app to list the TV under
        // that name.
        tv = new StubTv(app, "UE40C6000");
        tv.start();
    }

    @After
    public void tearDown() {
        tv.stop();
    }

    @Test
    public void theSearchTabListsTheTvThatAnswers() throws Exception {
        FragmentScreenActivity activity = Screens.open("TVDiscoveryFragment", null);
        View search = activity.findViewById(R.id.tv_connection_function_button);
        search.performClick();
        // The search button stays disabled while a search is running.
        assertFalse(search.isEnabled());

        // Waits in real time, up to 5 s, until the stub has received an HTTP request from the app.
        tv.await("HTTP:", 1, 5000);
        // the search listens for answers for 10 s of the app's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ListView list = (ListView) activity.findViewById(R.id.tv_connection_device_list);
        // The button is enabled again once the search ends, after which the list is read.
        Screens.until(search::isEnabled);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("UE40C6000", ((TextView) row.findViewById(R.id.device_list_host_name)).getText().toString());
        // The address line is expected as the loopback address followed by " / " with nothing
        // after it.
        assertEquals("127.0.0.1 / ", ((TextView) row.findViewById(R.id.device_list_host_address)).getText().toString());
    }

    @Test
    public void aTypedAddressConnectsTheTvOfTheChosenSeries() throws Exception {
        FragmentScreenActivity activity = Screens.open("TVDiscoveryFragment", null);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ((TextView) activity.findViewById(R.id.tv_connection_manual_serach_ip_edit_text)).setText("127.0.0.1");
        // On tab 1, the manual tab, the same function button starts the connection to the typed
        // address.
        Button function = (Button) activity.findViewById(R.id.tv_connection_function_button);
        function.performClick();
        // The model dialog appears only after background work, so the test waits for its tag.
        Screens.until(() -> activity.getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG")).getDialog();
        ((Spinner) dialog.findViewById(R.id.tv_model_spinner)).setSelection(Device.getNetworkDeviceTypes().indexOf(DeviceType.C_SERIES));
        // Confirms with the C series selected; its index comes from the same list of network
        // device types the spinner is expected to show.
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
        TextView state = (TextView) activity.findViewById(R.id.tv_connection_current_state);
        // Read immediately after confirm, before any background work runs, so the state must
        // already say connecting.
        assertEquals(app.getString(R.string.tv_connection_fragment_state_connecting), state.getText().toString());

        // The button switching to its disconnect label marks the connection as finished.
        Screens.until(() -> function.getText().toString().equals(app.getString(R.string.tv_connection_fragment_function_button_disconnect)));
        assertEquals(app.getString(R.string.tv_connection_fragment_state_connected_with_device, "Samsung TV"), state.getText().toString());
        Device device = app.getService().getDevice();
        assertEquals("127.0.0.1", device.getIpAddress());
        // The chosen series is stored as the device's key mapping type.
        assertEquals(DeviceType.C_SERIES, device.getKeyMappingType());
        assertTrue(app.getService().isConnected());

        // When the stub drops its sockets, the app must notice and show the not-connected state.
        tv.dropConnections();
        Screens.until(() -> state.getText().toString().equals(app.getString(R.string.tv_connection_fragment_state_not_connected)));
    }

    @Test
    public void theModelDialogKeepsItsTvWhenTheScreenRotates() throws Exception {
        // The controller is kept so the activity can be recreated while the dialog is open.
        ActivityController<FragmentScreenActivity> screen = Robolectric.buildActivity(FragmentScreenActivity.class,
                new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", "TVDiscoveryFragment")).setup();
        ((TabLayout) screen.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        ((TextView) screen.get().findViewById(R.id.tv_connection_manual_serach_ip_edit_text)).setText("127.0.0.1");
        screen.get().findViewById(R.id.tv_connection_function_button).performClick();
        Screens.until(() -> screen.get().getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG") != null);

        // Recreation rebuilds the dialog fragment; its name field shows the dialog kept the device
        // found before.
        screen.recreate();
        Dialog dialog = ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG")).getDialog();
        assertEquals("Samsung TV", ((TextView) dialog.findViewById(R.id.device_name_text)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.tv_model_spinner)).setSelection(Device.getNetworkDeviceTypes().indexOf(DeviceType.C_SERIES));
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
        // Confirming in the restored dialog must still connect to the typed address.
        Screens.until(() -> app.getService().isConnected());
        assertEquals("127.0.0.1", app.getService().getDevice().getIpAddress());
    }
}
