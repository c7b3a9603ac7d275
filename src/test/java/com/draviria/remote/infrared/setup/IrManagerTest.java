/*
 * Tests that keys sent through IrManager reach the built-in emitter, using a Robolectric shadow of
 * ConsumerIrManager. The shadow stores each transmission as the carrier frequency followed by the
 * pattern, and reports an emitter only while the static present flag is set. Setup stores the same
 * TV and hi-fi configurations as IrCacheTest. The flag is reset after each test because the next
 * test's application builds its control from it.
 */
package com.draviria.remote.infrared.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.draviria.remote.BaseApplication;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Keys sent through the app's IR control reach the built-in emitter (a phone with ConsumerIrManager). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrManagerTest.ShadowConsumerIr.class)
public class IrManagerTest {

    /** The phone's consumer IR service: with an emitter present, it records what it transmits. */
    @Implements(ConsumerIrManager.class)
    public static class ShadowConsumerIr {
        /**
         * Static and shared by every shadow instance, so setup clears it. Each entry is the
         * frequency followed by the pattern.
         */
        public static final List<int[]> sent = new ArrayList<>();
        static boolean present;

        /**
         * Replacing the constructor keeps the real service lookup from running under Robolectric.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected boolean hasIrEmitter() {
            return present;
        }

        @Implementation
        protected ConsumerIrManager.CarrierFrequencyRange[] getCarrierFrequencies() {
            return null;
        }

        @Implementation
        protected void transmit(int carrierFrequency, int[] pattern) {
            // Example: transmit(40000, {2400, 600}) is stored as {40000, 2400, 600}.
            int[] entry = new int[pattern.length + 1];
            entry[0] = carrierFrequency;
            System.arraycopy(pattern, 0, entry, 1, pattern.length);
            sent.add(entry);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storeConfigurations() throws Exception {
        ShadowConsumerIr.sent.clear();
        IrCache cache = IrCache.getInstance();
        cache.clear();
        cache.clear(app);
        DeviceTypeStore.clearAll(app);
        DeviceTypeStore.saveChannelData(app, DeviceCategory.TV, IrCacheTest.configFile("tv.xml"));
        DeviceTypeStore.saveChannelData(app, DeviceCategory.HIFI, IrCacheTest.configFile("hifi.xml"));
        assertTrue(cache.reloadAll(app));
    }

    /** The application of the next test is made with the shadow as this test leaves it. */
    @After
    public void removeTheEmitter() {
        ShadowConsumerIr.present = false;
    }

    @Test
    public void withoutAnEmitterNothingIsBuiltIn() {
        // HTC and LG SDKs absent, no "irda" service and no consumer IR emitter: the app's control has no transmitter
        IrControl control = ((BaseApplication) app).getIrControl();
        assertFalse(control.hasTransmitter());
        assertNull(control.getActiveType());
        control.transmitKey(RemoteKey.KEY_VOLUP);
        assertTrue(ShadowConsumerIr.sent.isEmpty());
    }

    @Test
    public void keysReachTheBuiltInEmitterInMicroseconds() {
        ShadowConsumerIr.present = true;
        // A new IrManager is made after present is set, because the application's control was
        // built before. It needs a provider to look up signals by key.
        IrManager control = new IrManager(app);
        control.setProvider(IrCache.getInstance());
        assertTrue(control.hasTransmitter());
        assertEquals(IrType.INTERNAL, control.getActiveType());

        control.transmitKey(RemoteKey.KEY_VOLUP); // the hi-fi's key: 40 kHz, 25 µs per cycle
        // The frame is converted from cycles to microseconds at 25 µs per cycle: 96 becomes 2400,
        // 24 becomes 600, and 1000 becomes 25000.
        assertArrayEquals(new int[]{40000, 2400, 600, 600, 1200, 600, 25000}, ShadowConsumerIr.sent.get(0));

        control.transmitKey(RemoteKey.KEY_POWER); // one signal per enabled device
        // One entry for KEY_VOLUP plus two for KEY_POWER, since both the TV and the hi-fi are
        // enabled.
        assertEquals(3, ShadowConsumerIr.sent.size());
    }
}
