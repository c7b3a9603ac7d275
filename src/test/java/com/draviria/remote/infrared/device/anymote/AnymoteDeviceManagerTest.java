package com.draviria.remote.infrared.device.anymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.infrared.IrSingletons;
import com.draviria.remote.infrared.device.DeviceManager;
import com.draviria.remote.infrared.device.IrDevice;
import com.draviria.remote.infrared.setup.IrCache;
import com.draviria.remote.infrared.setup.IrCacheTest;
import com.draviria.remote.infrared.setup.IrControl;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.util.DeviceTypeStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import irstub.StubAnyMoteHub;

/** AnyMote over Wi-Fi: a stored hub connects at its known address and receives the keys' IR codes. */
@RunWith(RobolectricTestRunner.class)
public class AnymoteDeviceManagerTest {

    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubAnyMoteHub hub;

    @Before
    public void startHub() throws Exception {
        IrSingletons.reset();
        hub = new StubAnyMoteHub(MAC).begin();
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    @Test
    public void storedHubConnectsOverWifiAndSends() throws Exception {
        app.getSharedPreferences(IrType.EXTERNAL_ANYMOTE.name(), 0).edit()
                .putString(MAC, "{\"ip\":\"127.0.0.1\",\"mac\":\"" + MAC + "\",\"name\":\"Hub\"}").commit();
        DeviceManager manager = DeviceManager.create(app, IrType.EXTERNAL_ANYMOTE.name());
        manager.load();
        IrDevice device = manager.getDevices().get(0);
        assertEquals("Hub", device.getName());

        manager.attachDevice(device);
        for (int i = 0; i < 100 && !device.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(device.isConnected());

        assertTrue(manager.connect());
        IrControl control = ((BaseApplication) app).getTracker();
        assertEquals(IrType.EXTERNAL_ANYMOTE, control.getActiveType());
        DeviceTypeStore.saveChannelData(app, DeviceCategory.TV, IrCacheTest.configFile("tv.xml"));
        IrCache.getInstance().reloadAll(app);
        control.setProvider(IrCache.getInstance());
        control.transmitKey(RemoteKey.KEY_CHUP);
        assertEquals(Collections.singletonList("38000,342,171,64,64,21,1514,"), hub.getCodes());
    }
}
