/*
 * Runs the infrared connection flows end to end on Robolectric, using shadows for Bluetooth,
 * consumer IR and connectivity. setUp reports a connected Wi-Fi network, resets IrSingletons,
 * starts a StubZmote named "Living room", and publishes one active IR configuration with its file.
 * Each test drives the screens by clicking views and then idling the main looper. Most paths end
 * in selectConfiguration and confirmAndPressChannelUp, and then check what the chosen transmitter
 * received. For the AnyMote tests, each BluetoothDevice's GATT behaviour is scripted through
 * playHub or an interceptor before the scan starts. Advertisements are then pushed into the app's
 * LE scan callbacks.
 */
package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.infrared.IrSingletons;
import com.draviria.remote.infrared.setup.IrCache;
import com.draviria.remote.infrared.setup.IrCacheTest;
import com.draviria.remote.infrared.setup.IrManagerTest;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.draviria.remote.ui.TVRemoteActivity;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.DeviceTypeStore;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import irstub.StubZmote;

/**
 * Infrared through the screens, from the connection screen (the main screen's power key): the built-in emitter, a
 * Zmote (scan, pairing) and an AnyMote found over Bluetooth LE; IR setup with a configuration downloaded from the
 * backend, delete, power toggle, key setup, confirm; then a main-screen key goes out through the transmitter.
 */
@RunWith(RobolectricTestRunner.class)
public class IrSetupTest {

    /**
     * This key is used both in the backend configuration record and in FirebaseStorage.files, so
     * picking that configuration downloads IrCacheTest's tv.xml.
     */
    private static final String CONFIG_URL = "gs://remote-test/ir/acme_tv1.xml";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown, so every test, including the Bluetooth ones, runs
     * with it up.
     */
    private StubZmote zmote;

    /** A phone with a built-in emitter: its consumer IR service records what it transmits. */
    @Implements(ConsumerIrManager.class)
    public static class PhoneEmitter extends IrManagerTest.ShadowConsumerIr {
        @Implementation
        @Override
        protected boolean hasIrEmitter() {
            // Forcing this to true makes the connection screen offer the built-in infrared button;
            // without this shadow the zmote test expects that button to be GONE.
            return true;
        }
    }

    private static void idle() {
        // Runs the main-looper work that falls due within the next 100 ms of simulated time, so
        // tasks posted by a click take effect before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Before
    public void setUp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network before any screen opens.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Called before the StubZmote and any screen start.
        IrSingletons.reset();
        zmote = new StubZmote(app, "Living room").begin();

        // the backend's IR configuration list and the configuration file
        Map<String, Object> product = new HashMap<>();
        product.put("active", true);
        product.put("manufacturer", "Acme");
        product.put("model", "TV-1");
        // Together, manufacturer and model give the button label "Acme - TV-1" that
        // selectConfiguration waits for.
        product.put("tvType", true);
        product.put("configurationURL", CONFIG_URL);
        // The value is a Long, matching how the database holds numbers.
        product.put("downloadNumber", 3L);
        FirebaseDatabase.getInstance().getReference().child("IRConfiguration").child("acme_tv1").setValue(product);
        // Stores the bytes under the same URL that the configuration record names, so the download
        // resolves to this file.
        FirebaseStorage.files.put(CONFIG_URL, IrCacheTest.configFile("tv.xml"));
    }

    @After
    public void tearDown() {
        zmote.stop();
    }

    private static void click(FragmentScreenActivity activity, int id) {
        // The click alone only queues the screen's reaction; idle runs it.
        activity.findViewById(id).performClick();
        idle();
    }

    private void selectConfiguration(final FragmentScreenActivity activity) throws Exception {
        click(activity, R.id.ir_device_tv_setup_button);
        final ListView configurations = (ListView) activity.findViewById(R.id.configuration_list);
        // The backend holds one configuration, so the list is ready once its adapter reports
        // exactly one row.
        Screens.until(() -> configurations.getAdapter() != null && configurations.getAdapter().getCount() == 1);
        configurations.performItemClick(null, 0, 0);
        idle();
        // The setup button's label changes to "manufacturer - model" once the choice is made, so
        // the wait ends only after the configuration is applied.
        Screens.until(() -> "Acme - TV-1".equals(
                ((Button) activity.findViewById(R.id.ir_device_tv_setup_button)).getText().toString()));
    }

    /** Taps the one transmitter the scan lists, waits until it is connected, and confirms it. */
    private void pairListed(FragmentScreenActivity activity, int connected) throws Exception {
        final ListView found = (ListView) activity.findViewById(R.id.external_ir_device_list);
        // Only one device may be listed; a second entry makes this wait fail.
        Screens.until(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        // A fresh row is built through getView and its state text is compared with the given
        // string resource, so each caller passes its transmitter's own "connected" wording.
        Screens.until(() -> app.getString(connected).equals(((TextView) found.getAdapter()
                .getView(0, null, found).findViewById(R.id.external_device_connection_state_text)).getText()));
        click(activity, R.id.external_ir_device_confirm_button);
        click(activity, R.id.external_ir_device_confirm_button);
    }

    /** Confirms IR setup; once the app has connected its IR device, channel-up is pressed on the main screen. */
    private void confirmAndPressChannelUp(FragmentScreenActivity activity) throws Exception {
        click(activity, R.id.ir_setup_confirm_button);
        // RemoteController is taken from the application, so the wait watches the same connection
        // that the IR confirm starts.
        final RemoteController remote = ((BaseApplication) app).getService();
        Screens.until(() -> remote.isConnected());
        // The tutorial flag and the privacy-policy mark are written before TVRemoteActivity is
        // built, so its setup already sees them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_tutorial", false).commit();
        AppUtils.setPrivacyPolicyShown(app);
        // The activity is built in a new controller, separate from the setup screen, and
        // channel_up is clicked right after setup.
        Robolectric.buildActivity(TVRemoteActivity.class).setup().get().findViewById(R.id.channel_up).performClick();
    }

    @Test
    public void zmoteSetupWithDownloadedConfigurationSendsKeys() throws Exception {
        final FragmentScreenActivity activity = Screens.open("TVConnectionModeSelectionFragment", null);
        // Lets the connection screen finish its first layout work before its buttons are checked.
        idle();

        // the connection-mode choice: no built-in emitter here, one button per external transmitter
        assertEquals(View.GONE, activity.findViewById(R.id.dialog_selection_infrared_button).getVisibility());
        // Transmitter buttons are found by their IrType tag inside the panel, not by id.
        activity.findViewById(R.id.ir_sender_button_panel).findViewWithTag(IrType.EXTERNAL_ZMOTE).performClick();
        idle();

        // scan: the cloud lists the Zmote, the scan ends and may be run again; tap pairs it (token)
        click(activity, R.id.external_ir_device_scan_button);
        // The scan button is disabled while the scan runs and enabled again when it ends.
        Screens.until(() -> activity.findViewById(R.id.external_ir_device_scan_button).isEnabled());
        pairListed(activity, R.string.zmote_state_connected);
        assertEquals(IrType.EXTERNAL_ZMOTE, ((BaseApplication) app).getIrControl().getActiveType());
        // The pairing is stored in the EXTERNAL_ZMOTE preferences, keyed by the device name
        // "Living room", with the device's IP as the value.
        assertEquals(zmote.getIp(), app.getSharedPreferences("EXTERNAL_ZMOTE", 0).getString("Living room", null));

        // IR setup: the TV slot lists the backend's configurations, picking one downloads and stores it
        selectConfiguration(activity);
        // Deleting clears the slot's label and removes the stored "TV" file, so the second
        // selection below must download and store it again.
        click(activity, R.id.ir_device_tv_delete);
        assertEquals(app.getString(R.string.ir_device_no_selection),
                ((Button) activity.findViewById(R.id.ir_device_tv_setup_button)).getText().toString());
        assertFalse(Arrays.asList(app.fileList()).contains("TV"));
        selectConfiguration(activity);
        // The downloaded tv.xml gives exactly one signal for KEY_CHUP.
        assertEquals(1, IrCache.getInstance().getDevice(DeviceCategory.TV).getSignals(RemoteKey.KEY_CHUP).size());
        assertTrue(Arrays.asList(app.fileList()).contains("TV"));

        // power toggle off and on again, stored with the slot
        click(activity, R.id.ir_device_tv_power);
        // The first click disables the slot through DeviceTypeStore; the second click re-enables
        // it, checked through IrCache instead.
        assertFalse(DeviceTypeStore.isDeviceEnabled(app, DeviceCategory.TV));
        click(activity, R.id.ir_device_tv_power);
        assertTrue(IrCache.getInstance().getDevice(DeviceCategory.TV).isEnabled());

        // key setup: every key is listed with its device; confirm stores the mapping
        click(activity, R.id.ir_setup_configure_button);
        // More than 20 rows show that every key is listed, not only the keys of the selected
        // configuration.
        assertTrue(((ListView) activity.findViewById(R.id.key_setup_list)).getAdapter().getCount() > 20);
        click(activity, R.id.ir_key_setup_confirm_button);
        assertTrue(Arrays.asList(app.fileList()).contains("infraredKeySetup"));

        // confirm: the app connects its IR device; the main screen's channel-up goes out through the Zmote
        confirmAndPressChannelUp(activity);
        Screens.until(() -> !zmote.getSent().isEmpty());
        // Exactly one command must be sent, so a single channel-up press produces one sendir line
        // and no repeats.
        assertEquals(Collections.singletonList("sendir,1:1,0,38000,1,1,342,171,64,64,21,1514"), zmote.getSent());
    }

    @Test
    public void zmoteScanEndsWhenTheCloudRejectsTheLookup() throws Exception {
        // a registration the cloud no longer knows: its device list answers 404
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("store_key_id", "old-id").putString("store_key_secret", "old-secret").commit();
        // The stored credentials are written before the screen opens, so the scan uses them from
        // the start.
        final FragmentScreenActivity activity = Screens.open("TVConnectionModeSelectionFragment", null);
        activity.findViewById(R.id.ir_sender_button_panel).findViewWithTag(IrType.EXTERNAL_ZMOTE).performClick();
        idle();
        click(activity, R.id.external_ir_device_scan_button);
        // The scan must still end, with the button enabled again, even though the lookup fails.
        Screens.until(() -> activity.findViewById(R.id.external_ir_device_scan_button).isEnabled());
        assertEquals(app.getString(R.string.external_ir_device_no_device_found),
                ((TextView) activity.findViewById(R.id.external_ir_emptyView)).getText().toString());
    }

    @Test
    @Config(shadows = PhoneEmitter.class)
    public void builtInEmitterSendsTheMainScreensKeys() throws Exception {
        // ShadowConsumerIr.sent is static and keeps earlier tests' transmissions, so it is cleared
        // first.
        IrManagerTest.ShadowConsumerIr.sent.clear();
        FragmentScreenActivity activity = Screens.open("TVConnectionModeSelectionFragment", null);
        click(activity, R.id.dialog_selection_infrared_button);
        selectConfiguration(activity);
        confirmAndPressChannelUp(activity);
        Screens.until(() -> !IrManagerTest.ShadowConsumerIr.sent.isEmpty());
        // Only the first value of the first recorded transmission is checked.
        assertEquals(38000, IrManagerTest.ShadowConsumerIr.sent.get(0)[0]);
    }

    private static UUID uuid(int id) {
        // Expands a 16-bit id into the Bluetooth base UUID; for example, 0xffa1 gives
        // 0000ffa1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static List<String> playHub(final BluetoothDevice hub) {
        // The default hub connects on its first attempt and also offers the device information
        // service.
        return playHub(hub, 0, true);
    }

    /**
     * An AnyMote hub played by Robolectric's Bluetooth shadows: it accepts a connection (after failing the first
     * {@code failedAttempts} with the stack's status 133), offers its ffa0 service (and the device information
     * service), accepts the app's auth id, and records the bytes written to its command characteristic (ffa1).
     */
    private static List<String> playHub(final BluetoothDevice hub, final int failedAttempts, final boolean deviceInfo) {
        // A synchronized list, because the test reads it while GATT callbacks add to it.
        final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
        shadowOf(hub).setGattConnectionInterceptor(gatt -> {
            final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            // getBluetoothGatts counts the client just opened. With failedAttempts = 1, the first
            // attempt sees size 1 (≤ 1) and fails, and the retry sees size 2 and connects. With 0,
            // every attempt connects.
            if (shadowOf(hub).getBluetoothGatts().size() <= failedAttempts) {
                app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            // The app's callback is wrapped before notifyConnection, so every later event passes
            // through the recorder and is then forwarded unchanged.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    app.onConnectionStateChange(g, status, state);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // Only writes to ffa1 are recorded; writes to the other characteristics are
                    // forwarded without a trace.
                    if (c.getUuid().equals(uuid(0xffa1))) {
                        commands.add(Arrays.toString(c.getValue()));
                    }
                    app.onCharacteristicWrite(g, c, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    c.setValue(new byte[] {0, 1, 0}); // the app reads only the auth reply: authorized
                    app.onCharacteristicRead(g, c, status);
                }
            });
            BluetoothGattService remote = new BluetoothGattService(uuid(0xffa0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Characteristics ffa1 to ffa5 are created readable and writable without response, and
            // all five sit under the ffa0 service.
            for (int id = 0xffa1; id <= 0xffa5; id++) {
                remote.addCharacteristic(new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            // The services are added before notifyConnection, so they are present when the app
            // runs service discovery.
            shadowOf(gatt).addDiscoverableService(remote);
            if (deviceInfo) {
                shadowOf(gatt).addDiscoverableService(new BluetoothGattService(uuid(0x180a), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            }
            // Reports the connection under the hub's own address, which starts the wrapped
            // callback chain.
            shadowOf(gatt).notifyConnection(hub.getAddress());
        });
        return commands;
    }

    private static BluetoothDevice device(String address, String name) {
        // getRemoteDevice hands back a device for the address; the name is then set through its
        // shadow, since the list shows that name.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A Bluetooth LE advertisement reaches the app's scan. */
    private static void advertise(BluetoothDevice device, byte[] data) {
        // Every scan callback the app has registered gets the advertisement, each with a fixed
        // signal strength of -60.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -60, data);
        }
        idle();
    }

    /** A hub's advertisement: its own address (bytes 14..9) with the AnyMote mark 0x61 at byte 15. */
    private static byte[] hubAdvertisement(BluetoothDevice hub) {
        // Sixteen bytes; bytes 0 to 8 stay zero and only the address and the mark are filled in.
        byte[] data = new byte[16];
        String[] octets = hub.getAddress().split(":");
        for (int i = 0; i < 6; i++) {
            // The octets are written in reverse: for 01:02:03:04:05:06, data[14] = 0x01 and
            // data[9] = 0x06.
            data[14 - i] = (byte) Integer.parseInt(octets[i], 16);
        }
        data[15] = 0x61;
        return data;
    }

    /** Opens the AnyMote choice with Bluetooth on and starts its scan. */
    private FragmentScreenActivity scanForAnyMotes() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be on before the screen opens.
        shadowOf(adapter).setEnabled(true);
        // the SDK reads the phone's ANDROID_ID, its auth id with the hub, through Settings.System
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        FragmentScreenActivity activity = Screens.open("TVConnectionModeSelectionFragment", null);
        activity.findViewById(R.id.ir_sender_button_panel).findViewWithTag(IrType.EXTERNAL_ANYMOTE).performClick();
        idle();
        click(activity, R.id.external_ir_device_scan_button);
        // the scan asks for the location permission, and the user allows it
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting the permission on the shadow application alone does not resume the scan; the
        // result callback must be delivered to the activity as well.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Advertisements only reach the app once a scan callback is registered, so callers must
        // not advertise before this wait ends.
        Screens.until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        return activity;
    }

    private String state(ListView found, int row) {
        // Builds a fresh row view each time, so it reflects the current adapter state rather than
        // a view that is already laid out.
        return ((TextView) found.getAdapter().getView(row, null, found)
                .findViewById(R.id.external_device_connection_state_text)).getText().toString();
    }

    @Test
    public void anyMoteFoundOverBluetoothSendsTheMainScreensKeys() throws Exception {
        BluetoothDevice hub = device("01:02:03:04:05:06", "AnyMote Home");
        // playHub is set up before the scan, so the first connection attempt already meets the
        // scripted hub.
        final List<String> commands = playHub(hub);

        FragmentScreenActivity activity = scanForAnyMotes();
        // The advertisement carries the hub's address and mark, which is what gets the device
        // listed.
        advertise(hub, hubAdvertisement(hub));
        // The same helper as the Zmote path, but with the AnyMote's own "connected" string.
        pairListed(activity, R.string.external_ir_device_state_connected);
        assertEquals(IrType.EXTERNAL_ANYMOTE, ((BaseApplication) app).getIrControl().getActiveType());

        // From here on the flow matches the Zmote test; only the check of what was sent differs.
        selectConfiguration(activity);
        confirmAndPressChannelUp(activity);
        Screens.until(() -> !commands.isEmpty());
        // 38 kHz / 250, the pattern in cycles (a value of 128 or more as its negated high 7 bits, then the low 7
        // bits), the end mark 0 and no repeat
        assertEquals(Collections.singletonList("[1, -104, -2, 86, -1, 43, 64, 64, 21, -11, 106, 0, 0]"), commands);
    }

    @Test
    public void otherBluetoothDevicesNearbyAreProbedAndLetGo() throws Exception {
        // a device that drops the app's probe before its services are known, and one without the hub's services
        BluetoothDevice dropping = device("0A:0B:0C:0D:0E:01", "Headset");
        // This device fails every connection with GATT_FAILURE before any service is known.
        shadowOf(dropping).setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
        BluetoothDevice watch = device("0A:0B:0C:0D:0E:02", "Watch");
        shadowOf(watch).setGattConnectionInterceptor(gatt -> {
            // This device connects but offers only a service other than ffa0.
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(uuid(0x180f), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(gatt).notifyConnection(watch.getAddress());
        });
        BluetoothDevice hub = device("01:02:03:04:05:06", "AnyMote Home");
        playHub(hub);

        FragmentScreenActivity activity = scanForAnyMotes();
        // Thirty-one zero bytes carry no hub mark at byte 15, yet the app still probes these
        // devices over GATT.
        advertise(dropping, new byte[31]);
        advertise(watch, new byte[31]);
        // The watch's only client is closed after its services turn out not to include the hub's.
        assertTrue(shadowOf(shadowOf(watch).getBluetoothGatts().get(0)).isClosed());
        advertise(hub, hubAdvertisement(hub));
        // pairListed requires exactly one listed device, so neither probed device may appear in
        // the list.
        pairListed(activity, R.string.external_ir_device_state_connected);
    }

    @Test
    public void twoAnyMotesConnectAndBluetoothOffDisconnectsBoth() throws Exception {
        BluetoothDevice first = device("01:02:03:04:05:06", "AnyMote Home");
        playHub(first);
        // the second fails its first connection (the stack's status 133) and lists only its remote service
        BluetoothDevice second = device("01:02:03:04:05:07", "AnyMote Home");
        // With failedAttempts = 1 and no device information service, this hub covers the retry
        // path and a reduced service list.
        playHub(second, 1, false);

        FragmentScreenActivity activity = scanForAnyMotes();
        advertise(first, hubAdvertisement(first));
        advertise(second, hubAdvertisement(second));
        final ListView found = (ListView) activity.findViewById(R.id.external_ir_device_list);
        // Both hubs are listed before either is tapped.
        Screens.until(() -> found.getAdapter().getCount() == 2);
        String connected = app.getString(R.string.external_ir_device_state_connected);
        found.performItemClick(null, 0, 0);
        // The first hub must be connected before the second is tapped.
        Screens.until(() -> connected.equals(state(found, 0)));
        found.performItemClick(null, 1, 1);
        // The second hub's first client, the failing one, exists once this wait ends.
        Screens.until(() -> !shadowOf(second).getBluetoothGatts().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the SDK retries 1 s after the failure
        Screens.until(() -> connected.equals(state(found, 1)));
        // the failed attempt's client was closed before the retry opened another
        assertEquals(2, shadowOf(second).getBluetoothGatts().size());
        // The failed client, index 0, is closed; the retry is index 1.
        assertTrue(shadowOf(shadowOf(second).getBluetoothGatts().get(0)).isClosed());

        // the user turns Bluetooth off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The broadcast carries STATE_OFF, matching the shadow adapter's new disabled state.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        String notConnected = app.getString(R.string.external_ir_device_state_not_connected);
        // Both rows must fall back to not connected, so the off broadcast affects every connected
        // hub, not only the last one.
        assertEquals(notConnected, state(found, 0));
        assertEquals(notConnected, state(found, 1));
    }
}
