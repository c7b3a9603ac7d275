package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.infrared.IrSingletons;
import com.draviria.remote.infrared.setup.IrCache;
import com.draviria.remote.infrared.setup.IrCacheTest;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.ui.FragmentScreenActivity;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import irstub.StubZmote;

/**
 * Job 11 through the screens: connection-mode choice, Zmote scan and pairing, IR setup with a configuration
 * downloaded from the backend, delete, power toggle, key setup, confirm; then a key goes out through the Zmote.
 */
@RunWith(RobolectricTestRunner.class)
public class IrSetupTest {

    private static final String CONFIG_URL = "gs://remote-test/ir/acme_tv1.xml";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubZmote zmote;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Before
    public void setUp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        IrSingletons.reset();
        zmote = new StubZmote(app, "Living room").begin();

        // the backend's IR configuration list and the configuration file
        Map<String, Object> product = new HashMap<>();
        product.put("active", true);
        product.put("manufacturer", "Acme");
        product.put("model", "TV-1");
        product.put("tvType", true);
        product.put("configurationURL", CONFIG_URL);
        product.put("downloadNumber", 3L);
        FirebaseDatabase.getInstance().getReference().child("IRConfiguration").child("acme_tv1").setValue(product);
        FirebaseStorage.files.put(CONFIG_URL, IrCacheTest.configFile("tv.xml"));
    }

    @After
    public void tearDown() {
        zmote.stop();
    }

    private static void click(FragmentScreenActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void selectConfiguration(final FragmentScreenActivity activity) throws Exception {
        click(activity, R.id.ir_device_tv_setup_button);
        final ListView configurations = (ListView) activity.findViewById(R.id.configuration_list);
        await(() -> configurations.getAdapter() != null && configurations.getAdapter().getCount() == 1);
        configurations.performItemClick(null, 0, 0);
        idle();
        await(() -> "Acme - TV-1".equals(
                ((Button) activity.findViewById(R.id.ir_device_tv_setup_button)).getText().toString()));
    }

    @Test
    public void zmoteSetupWithDownloadedConfigurationSendsKeys() throws Exception {
        Intent intent = new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment",
                "TVConnectionModeSelectionFragment");
        final FragmentScreenActivity activity = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup().get();
        idle();

        // the connection-mode choice: no built-in emitter here, one button per external transmitter
        assertEquals(View.GONE, activity.findViewById(R.id.dialog_selection_infrared_button).getVisibility());
        activity.findViewById(R.id.ir_sender_button_panel).findViewWithTag(IrType.EXTERNAL_ZMOTE).performClick();
        idle();

        // scan: the cloud lists the Zmote; tap pairs it (token)
        click(activity, R.id.external_ir_device_scan_button);
        final ListView found = (ListView) activity.findViewById(R.id.external_ir_device_list);
        await(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        await(() -> app.getString(R.string.zmote_state_connected).equals(((TextView) found.getAdapter()
                .getView(0, null, found).findViewById(R.id.external_device_connection_state_text)).getText()));
        click(activity, R.id.external_ir_device_confirm_button);
        click(activity, R.id.external_ir_device_confirm_button);
        assertEquals(IrType.EXTERNAL_ZMOTE, ((BaseApplication) app).getTracker().getActiveType());
        assertEquals(zmote.getIp(), app.getSharedPreferences("EXTERNAL_ZMOTE", 0).getString("Living room", null));

        // IR setup: the TV slot lists the backend's configurations, picking one downloads and stores it
        selectConfiguration(activity);
        click(activity, R.id.ir_device_tv_delete);
        assertEquals(app.getString(R.string.ir_device_no_selection),
                ((Button) activity.findViewById(R.id.ir_device_tv_setup_button)).getText().toString());
        assertFalse(Arrays.asList(app.fileList()).contains("TV"));
        selectConfiguration(activity);
        assertEquals(1, IrCache.getInstance().getDevice(DeviceCategory.TV).getSignals(RemoteKey.KEY_CHUP).size());
        assertTrue(Arrays.asList(app.fileList()).contains("TV"));

        // power toggle off and on again, stored with the slot
        click(activity, R.id.ir_device_tv_power);
        assertFalse(DeviceTypeStore.isDeviceEnabled(app, DeviceCategory.TV));
        click(activity, R.id.ir_device_tv_power);
        assertTrue(IrCache.getInstance().getDevice(DeviceCategory.TV).isEnabled());

        // key setup: every key is listed with its device; confirm stores the mapping
        click(activity, R.id.ir_setup_configure_button);
        assertTrue(((ListView) activity.findViewById(R.id.key_setup_list)).getAdapter().getCount() > 20);
        click(activity, R.id.ir_key_setup_confirm_button);
        assertTrue(Arrays.asList(app.fileList()).contains("infraredKeySetup"));

        // confirm: the app connects its IR device; a channel-up goes out through the Zmote
        click(activity, R.id.ir_setup_confirm_button);
        final RemoteController remote = ((BaseApplication) app).getService();
        await(() -> remote.isConnected());
        remote.channelUp(app);
        await(() -> !zmote.getSent().isEmpty());
        assertEquals(Collections.singletonList("sendir,1:1,0,38000,1,1,342,171,64,64,21,1514"), zmote.getSent());
    }
}
