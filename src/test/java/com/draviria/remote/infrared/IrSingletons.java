/*
 * Resets the static singletons of the IR managers and SDK clients so that a test's calls build
 * fresh ones for its own application. reset() nulls a static field called "instance" in each
 * listed class by reflection, then gives AnyMoteSession a new empty static "sessions" map.
 */
package com.draviria.remote.infrared;

import com.draviria.remote.infrared.device.zmote.ZmoteManager;
import com.draviria.remote.infrared.device.anymote.AnymoteDeviceManager;
import com.draviria.zmote.ZmoteClient;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.wifi.AnyMoteSession;
import com.welvivio.anymotesdk.wifi.AnyMoteSessions;
import com.welvivio.anymotesdk.wifi.Discovery;

import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * The external IR managers and SDK clients are process-wide singletons that keep the first application (and
 * service) they were made with; a test's new application needs new ones.
 */
public final class IrSingletons {
    public static void reset() {
        for (Class<?> c : new Class<?>[]{ZmoteManager.class, ZmoteClient.class, AnymoteDeviceManager.class,
                AnyMoteManager.class, BleManager.class, AnyMoteSessions.class, Discovery.class}) {
            // ReflectionHelpers looks the field up by name, so each class in the array must
            // declare a static field named exactly "instance".
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // The map is replaced rather than cleared, so sessions held in the old map are no longer
        // reachable through the class.
        ReflectionHelpers.setStaticField(AnyMoteSession.class, "sessions", new HashMap<String, AnyMoteSession>());
    }
}
