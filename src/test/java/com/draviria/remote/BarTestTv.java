package com.draviria.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draviria.remote.device.Device;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import tvstub.StubTv;

/** For the widget, smart bar and Tasker tests: the stub C-series TV on 127.0.0.1 as the app's saved TV. */
public final class BarTestTv {

    /** The phone on Wi-Fi, and the stub TV stored as a TV that connected before (it is not started). */
    public static StubTv save() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connected Wi-Fi network the app would not look for the TV.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // commit writes synchronously, so the saved TV is in place before anything reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("connected_tv_device_name", "Stub TV")
                .putString("connected_tv_device_address", "127.0.0.1")
                .putInt("connected_tv_device_type", Device.DeviceType.C_SERIES.ordinal())
                .putBoolean(app.getString(R.string.settings_key_start_behavior), true).commit();
        return new StubTv(app, "UE40C6000");
    }

    /** Starts the saved stub TV and waits until the app's controller has connected to it. */
    public static StubTv connect() throws Exception {
        StubTv tv = save();
        tv.start();
        RemoteController controller = ((BaseApplication) RuntimeEnvironment.getApplication()).getService();
        controller.refreshState(false);
        // Polls for up to 500 rounds of 10 ms, about 5 seconds, and idles the main looper each
        // round so callbacks posted there run.
        for (int i = 0; i < 500 && !controller.isConnected(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the calling test when the controller has not connected within that time.
        assertTrue(controller.isConnected());
        return tv;
    }
}
