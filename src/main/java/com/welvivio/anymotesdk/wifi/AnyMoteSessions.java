/*
 * Singleton registry of the Wi-Fi sessions currently considered connected, keyed by device
 * address. isConnected and sendCode check only whether a device is in this map. Entries are added
 * and removed by a listener that startSession attaches to each new session.
 */
package com.welvivio.anymotesdk.wifi;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.ConnectionListener;

import java.util.HashMap;

public class AnyMoteSessions {
    private static AnyMoteSessions instance;
    private AnyMoteService service;
    private HashMap<String,AnyMoteSession> sessions = new HashMap<String,AnyMoteSession>();

    private AnyMoteSessions(AnyMoteService service) {
        this.service = service;
    }
    /**
     * The service argument is used only on the first call.
     */
    public static AnyMoteSessions getInstance(AnyMoteService service) {
        if (instance == null) {
            instance = new AnyMoteSessions(service);
        }
        return instance;
    }

    /**
     * Devices not in the map are skipped silently.
     */
    public void sendCode(AnyMoteDevice device, int carrier, int[] pattern, int repeatCount) {
        AnyMoteSession session = sessions.get(device.getAddress());
        if (session != null) {
            session.sendIrCode(carrier, pattern, repeatCount);
        }
    }

    /**
     * A session already in the map gets only the extra listener. A session not yet reported as
     * connected is created or fetched again, and it gets a new internal listener and a new monitor
     * thread.
     */
    public void startSession(AnyMoteDevice anymote, final ConnectionListener listener) {
        AnyMoteSession session = sessions.get(anymote.getAddress());
        if (session != null) {
            session.addListener(listener);
        } else {
            final AnyMoteSession created = AnyMoteSession.forAnyMote(anymote);
            // Added before the caller's listener, so the map is updated before the caller's
            // onConnected or onDisconnected runs. Both run in the same main-thread dispatch.
            created.addListener(new ConnectionListener() {
                @Override
                public void onError(ConnectionError error)  {
                }
                @Override
                public void onConnected() {
                    sessions.put(created.getAnyMote().getAddress(), created);
                }
                @Override
                public void onDisconnected() {
                    try {
                        sessions.remove(created.getAnyMote().getAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            created.addListener(listener);
            created.startWifiMonitor();
        }

    }

    public boolean isConnected(AnyMoteDevice device) {
        return sessions.get(device.getAddress()) != null;
    }
    /**
     * A successful probe registers the session at once, without a monitor. The device gets a
     * placeholder name and is keyed by the MAC string given.
     */
    public boolean connectDevice(String ipAddress, String mac) {
        boolean r = WifiScanner.checkHost(ipAddress, mac);
        if (r) {
            AnyMoteDevice device = new AnyMoteDevice(mac, "AnyMote Device", 0);
            device.setIp(ipAddress);
            AnyMoteSession session = AnyMoteSession.forAnyMote(device);
            sessions.put(mac, session);
        }
        return r;
    }
}
