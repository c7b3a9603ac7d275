package com.draviria.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draviria.remote.TestChannels;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.device.Device;
import com.draviria.remote.phone.R;
import com.draviria.remote.tv.RemoteKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import tvstub.StubTv;

/** The TV connection from the application's receiver through the bound service to a stand-in TV on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TvRemoteReceiverTest {

    private Application app;
    private StubTv tv;
    private RemoteController receiver;
    private final List<String> events = new ArrayList<>();
    private final List<Device> found = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The connectivity shadow reports a connected Wi-Fi network to the connection code.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tv = new StubTv(app, "UE40C6000");
        tv.start();
        receiver = ((BaseApplication) app).getService();
        // Runs work the application posted on the main looper before the receiver is configured.
        shadowOf(Looper.getMainLooper()).idle();
        // A short pause between commands keeps the key sequences quick.
        receiver.setCommandTimeout(20);
        receiver.addListener(new ConnectionListener() {
            public void onDevicesFound(List<Device> devices) {
                found.addAll(devices);
            }

            public void onDisconnected() {
                events.add("disconnected");
            }

            public void onDeviceConnected(Device device) {
                events.add("connected " + device.getTVDeviceType());
            }

            public void onConnectionAborted() {
                events.add("aborted");
            }
        });
    }

    @After
    public void tearDown() {
        // Cancels any pending reconnect so it does not outlive the test and reach the next one's
        // stub.
        receiver.cancelRetry();
        tv.stop();
    }

    /**
     * Waits up to 8 s of wall time, idling the main looper between checks so that callbacks posted
     * there can add their events.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private void waitForEvent(final String event) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /**
     * Stores a TV the way refreshState reads it back: start-behaviour flag on, name, address, and
     * the type as its ordinal. Reordering DeviceType therefore changes what a saved number means.
     */
    private void saveTv(Device.DeviceType type) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_key_start_behavior), true)
                .putString("connected_tv_device_name", "Stub TV")
                .putString("connected_tv_device_address", "127.0.0.1")
                .putInt("connected_tv_device_type", type.ordinal())
                .commit();
    }

    /**
     * Connects without the saved preferences, by giving the receiver a device for the type.
     */
    private void connect(Device.DeviceType type) throws Exception {
        Device device = Device.getDeviceForType(type);
        device.setIpAddress("127.0.0.1");
        device.setHostName("Stub TV");
        receiver.setDevice(device);
        waitForEvent("connected " + type);
    }

    /**
     * Formats keys like List.toString, so the result can be compared with a subList's toString.
     * For example, b(KEY_1, KEY_2) gives "[B:<code of KEY_1>, B:<code of KEY_2>]".
     */
    private static String b(RemoteKey... keys) {
        StringBuilder s = new StringBuilder();
        for (RemoteKey key : keys) {
            s.append(s.length() > 0 ? ", " : "").append("B:").append(key.getCode());
        }
        return "[" + s + "]";
    }

    @Test
    public void savedBSeriesTvReconnectsAndGetsKeys() throws Exception {
        saveTv(Device.DeviceType.B_SERIES);
        receiver.refreshState(true);
        waitForEvent("connected B_SERIES");
        assertTrue(receiver.isConnected());

        receiver.volumeUp();
        // "B:237" is the first B-series line the stub records after connecting. The other B-series
        // tests skip it with subList(1, …).
        assertEquals(Arrays.asList("B:237", "B:" + RemoteKey.KEY_VOLUP.getCode()), tv.await("B:", 2, 5000));
    }

    @Test
    public void channelNumberIsSentAsDigitsThenEnterThenInfo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_key_switch_chanel), true).commit();
        // Makes the switch wait 50 for the next step of the channel sequence.
        receiver.setSwitchChannelTimeout(50);
        connect(Device.DeviceType.B_SERIES);

        receiver.switchChannel(app, "12");
        // "12" gives KEY_1, KEY_2, ENTER, then INFO. That is four keys plus the first line, so
        // five are awaited.
        assertEquals(b(RemoteKey.KEY_1, RemoteKey.KEY_2, RemoteKey.KEY_ENTER, RemoteKey.KEY_INFO),
                tv.await("B:", 5, 5000).subList(1, 5).toString());
    }

    @Test
    public void longChannelNumberGoesWithoutEnter() throws Exception {
        connect(Device.DeviceType.B_SERIES);

        receiver.switchChannel(app, "1234");
        // Waits for the first line plus four digits, then sleeps 300 ms so that a trailing ENTER
        // would have arrived before the full list is checked.
        tv.await("B:", 5, 5000);
        Thread.sleep(300);
        assertEquals(b(RemoteKey.KEY_1, RemoteKey.KEY_2, RemoteKey.KEY_3, RemoteKey.KEY_4),
                tv.getReceived().subList(1, tv.getReceived().size()).toString());
    }

    @Test
    public void channelNameIsLookedUpInTheChannelStore() throws Exception {
        TestChannels.add(app, "Das Erste HD", "7");
        connect(Device.DeviceType.B_SERIES);

        receiver.switchChannelByName(app, "Erste", false);
        // "Erste" matches the stored "Das Erste HD", whose number 7 is sent followed by ENTER.
        assertEquals(b(RemoteKey.KEY_7, RemoteKey.KEY_ENTER), tv.await("B:", 3, 5000).subList(1, 3).toString());
    }

    @Test
    public void childSafetyPinIsFramedByEnter() throws Exception {
        connect(Device.DeviceType.B_SERIES);

        receiver.sendDigits("0815", true, true);
        // "0815" with both flags true is sent as ENTER, the four digits, then ENTER: six keys plus
        // the first line.
        assertEquals(b(RemoteKey.KEY_ENTER, RemoteKey.KEY_0, RemoteKey.KEY_8, RemoteKey.KEY_1, RemoteKey.KEY_5, RemoteKey.KEY_ENTER),
                tv.await("B:", 7, 5000).subList(1, 7).toString());
    }

    @Test
    public void digitsEndAtADashAndLaterKeysStillGo() throws Exception {
        connect(Device.DeviceType.B_SERIES);

        // Only KEY_1 is sent, because the digits end at the dash. The sleep and volumeUp then show
        // that the receiver still sends later keys.
        receiver.sendDigits("1-2", false, true);
        tv.await("B:", 2, 5000);
        Thread.sleep(300);
        receiver.volumeUp();
        assertEquals(b(RemoteKey.KEY_1, RemoteKey.KEY_VOLUP), tv.await("B:", 3, 5000).subList(1, 3).toString());
    }

    @Test
    public void cSeriesSessionSelectsHdmiAndReportsItsLoss() throws Exception {
        connect(Device.DeviceType.C_SERIES);

        receiver.selectHdmiInput(HdmiPort.HDMI2);
        // HDMI2 is reached as KEY_TV followed by two KEY_HDMI. The longer 8 s wait covers the
        // three commands.
        assertEquals(Arrays.asList("C:KEY_TV", "C:KEY_HDMI", "C:KEY_HDMI"), tv.await("C:", 3, 8000));

        // Closes the stub's open connections, which must produce the listener's onDisconnected.
        tv.dropConnections();
        waitForEvent("disconnected");
        assertFalse(receiver.isConnected());
    }

    @Test
    public void cSeriesTvGetsALongText() throws Exception {
        connect(Device.DeviceType.C_SERIES);
        // About a hundred characters long, yet it must arrive as a single "C:text:" line.
        String text = "The quick brown fox jumps over the lazy dog, then runs back home again before the night falls too";

        receiver.sendText(text);
        assertEquals(Arrays.asList("C:text:" + text), tv.await("C:text:", 1, 5000));
    }

    @Test
    public void theReconnectAtStartStaysConnected() throws Exception {
        connect(Device.DeviceType.C_SERIES);
        // Only events after the second refreshState count. The sleep and idle give a late
        // disconnect time to show.
        events.clear();
        receiver.refreshState(true);
        waitForEvent("connected C_SERIES");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(receiver.isConnected());
        assertFalse(events.contains("disconnected"));
    }

    @Test
    public void kSeriesTvGetsKeysOverTheWebsocketAndReportsItsLoss() throws Exception {
        connect(Device.DeviceType.K_SERIES);
        // a notice that another client joined leaves the connection as it is
        tv.announceClient();
        // Gives the client notice time to be handled before the key is sent.
        Thread.sleep(300);

        receiver.mute();
        assertEquals(Arrays.asList("K:KEY_MUTE"), tv.await("K:", 1, 5000));

        tv.dropConnections();
        waitForEvent("disconnected");
        assertFalse(receiver.isConnected());
    }

    @Test
    public void kSeriesHandshakeTheTvLeavesUnansweredIsClosedAfterTheWait() throws Exception {
        // a TV that takes the connection but does not answer the websocket handshake
        tv.stop();
        // The stub is stopped and a bare server socket takes its websocket port, so the connection
        // is accepted but never answered. try-with-resources closes the socket at the end.
        try (ServerSocket silentTv = tv.bindServer(StubTv.WEBSOCKET_PORT)) {
            silentTv.setSoTimeout(5000);
            Device device = Device.getDeviceForType(Device.DeviceType.K_SERIES);
            device.setIpAddress("127.0.0.1");
            receiver.setDevice(device);

            // the app waits 10 s, then closes its side: the TV reads the request, then the end
            Socket s = silentTv.accept();
            // The 13 s read timeout is longer than the app's 10 s wait. The loop ends only when
            // the app closes its side; if it never does, read throws a timeout exception and the
            // test fails.
            s.setSoTimeout(13000);
            InputStream in = s.getInputStream();
            while (in.read() != -1) {
            }
            s.close();
        }
    }

    @Test
    public void discoveryFindsTheTvThroughSsdp() throws Exception {
        receiver.discoverDevices();
        tv.await("HTTP:", 1, 5000);
        // Moves the shadow system clock on by 11 s, so waits in discovery that are timed by it end
        // without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !found.isEmpty();
            }
        });
        // One SSDP search is made for each of these two device types.
        assertEquals("[SSDP:urn:samsung.com:device:RemoteControlReceiver:1, SSDP:urn:schemas-upnp-org:device:MediaRenderer:1]",
                tv.await("SSDP:", 2, 1000).toString());
        assertEquals(1, found.size());
        assertEquals("UE40C6000", found.get(0).getHostName());
        // The stub's model, UE40C6000, must map to the C-series key layout.
        assertEquals(Device.DeviceType.C_SERIES, found.get(0).getKeyMappingType());
        assertEquals("127.0.0.1", found.get(0).getIpAddress());
    }

    @Test
    public void connectingWhereNoTvListensIsAborted() throws Exception {
        tv.stop();
        saveTv(Device.DeviceType.C_SERIES);
        receiver.refreshState(false);

        waitForEvent("aborted");
        assertTrue(!receiver.isConnected());
    }
}
