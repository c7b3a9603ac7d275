/*
 * Tests IrCache against the XML configurations for a TV and a hi-fi. Before each test the shared
 * cache's memory and storage are emptied, both files are saved through DeviceTypeStore, and
 * reloadAll reads them back. The tests then check which device answers a key, how a stored per-key
 * mapping and clear(context) change that, how the enabled flag filters power signals, that
 * reloading leaves no descriptors open, and that a file with an unknown key is never stored.
 */
package com.draviria.remote.infrared.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draviria.remote.ir.IrSignal;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.util.DeviceTypeStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** The IR code store: configurations as the backend writes them, per-key mapping, power toggles. */
@RunWith(RobolectricTestRunner.class)
public class IrCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final IrCache cache = IrCache.getInstance();

    /**
     * Reads a classpath resource under /irconfig/ fully into memory in 1024-byte chunks.
     * IrManagerTest uses it too. A missing resource gives a null stream, so the first read throws
     * a NullPointerException.
     */
    public static byte[] configFile(String name) throws IOException {
        InputStream in = IrCacheTest.class.getResourceAsStream("/irconfig/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Before
    public void storeTwoDevices() throws IOException {
        // IrCache.getInstance() is shared by every test, so both the in-memory devices (clear())
        // and the stored state are dropped. The stored state includes the per-key mapping that
        // clear(context) resets further down.
        cache.clear();
        cache.clear(context);
        DeviceTypeStore.clearAll(context);
        DeviceTypeStore.saveChannelData(context, DeviceCategory.TV, configFile("tv.xml"));
        DeviceTypeStore.saveChannelData(context, DeviceCategory.HIFI, configFile("hifi.xml"));
        // The tests that follow assume both devices loaded, so a false result from reloadAll fails
        // the test here.
        assertTrue(cache.reloadAll(context));
    }

    @Test
    public void keysGoToTheirMappedDevice() {
        // KEY_VOLUP belongs to the hi-fi by default, KEY_CHUP (cable box, none stored) falls back to the TV
        assertArrayEquals(new int[]{96, 24, 24, 48, 24, 1000}, cache.getSignals(RemoteKey.KEY_VOLUP).get(0).getFrame());
        assertEquals(38000, cache.getSignals(RemoteKey.KEY_CHUP).get(0).getFrequency());

        HashMap<RemoteKey, DeviceCategory> mapping = cache.loadMapping(context);
        mapping.put(RemoteKey.KEY_VOLUP, DeviceCategory.TV);
        cache.saveMapping(context, mapping);
        // saveMapping only stores the mapping. The reload is what makes getSignals use it, and it
        // then returns the TV's frame.
        cache.reload(context);
        assertArrayEquals(new int[]{342, 171, 21, 21, 21, 1514}, cache.getSignals(RemoteKey.KEY_VOLUP).get(0).getFrame());

        cache.clear(context); // reset: back to the defaults
        cache.reload(context);
        // After the stored mapping is dropped, 40000 Hz identifies the hi-fi again as KEY_VOLUP's
        // source.
        assertEquals(40000, cache.getSignals(RemoteKey.KEY_VOLUP).get(0).getFrequency());
    }

    @Test
    public void powerGoesToEveryEnabledDevice() {
        assertEquals(2, cache.getSignals(RemoteKey.KEY_POWER).size());

        // the slot's power toggle: the configuration and the stored flag
        cache.getDevice(DeviceCategory.HIFI).setEnabled(false);
        // Both switches are set. getSignals filters on the configuration at once, without a
        // reload. The stored flag is what survives the clear() and reloadAll below.
        DeviceTypeStore.setDeviceFlag(context, DeviceCategory.HIFI, false);
        ArrayList<IrSignal> signals = cache.getSignals(RemoteKey.KEY_POWER);
        assertEquals(1, signals.size());
        // The one remaining power signal is the TV's 38 kHz one.
        assertEquals(38000, signals.get(0).getFrequency());

        cache.clear();
        cache.reloadAll(context);
        assertFalse(cache.getDevice(DeviceCategory.HIFI).isEnabled());
        assertEquals(1, cache.getSignals(RemoteKey.KEY_POWER).size());
    }

    @Test
    public void reloadingTheStoredDevicesLeavesNoFileOpen() {
        cache.reloadAll(context);
        // Counts this process's open file descriptors through /proc/self/fd, so the test needs
        // Linux. The first reloadAll above runs before counting, so lazily opened files do not
        // skew the baseline.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            cache.reloadAll(context);
        }
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    @Test
    public void aSwitchedOffTvTakesNoOtherDevicesKeys() {
        // KEY_CHUP (cable box, none stored) falls back to the TV only while the TV is switched on
        cache.getDevice(DeviceCategory.TV).setEnabled(false);
        DeviceTypeStore.setDeviceFlag(context, DeviceCategory.TV, false);
        // With the TV off, KEY_CHUP has no device left to fall back to. KEY_VOLUP still comes from
        // the hi-fi.
        cache.reload(context);
        assertTrue(cache.getSignals(RemoteKey.KEY_CHUP).isEmpty());
        assertEquals(1, cache.getSignals(RemoteKey.KEY_VOLUP).size());
    }

    @Test
    public void aFileWithAnUnknownKeyIsRejected() throws IOException {
        RemoteConfiguration config = new RemoteConfiguration(true);
        config.parseXml(configFile("unknown_key.xml"));
        // One unknown key leaves the whole configuration empty, not just that entry.
        assertTrue(config.isEmpty());
        // MEDIA is removed first so that an entry left from earlier cannot satisfy the assertNull.
        // putDevice with the empty configuration must then store nothing.
        cache.removeDevice(DeviceCategory.MEDIA);
        cache.putDevice(DeviceCategory.MEDIA, config);
        assertNull(cache.getDevice(DeviceCategory.MEDIA));
    }
}
