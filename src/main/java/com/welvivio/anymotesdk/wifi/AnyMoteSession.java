/*
 * Holds one cached session per device address for reaching an AnyMote over Wi-Fi. startWifiMonitor
 * runs a background thread that probes the device's IP. It reports only changes between reachable
 * and unreachable, and each change is passed to the registered listeners on the main thread.
 * sendIrCode formats an IR pattern as a comma-separated code. It posts that code to the device's
 * HTTP API on port 9009.
 */
package com.welvivio.anymotesdk.wifi;

import android.os.Handler;
import android.os.Looper;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.ConnectionListener;
import com.welvivio.anymotesdk.util.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class AnyMoteSession {
    /**
     * Shared across all sessions and keyed by device address, so forAnyMote returns one session
     * per address.
     */
    private static HashMap<String,AnyMoteSession> sessions = new HashMap<String,AnyMoteSession>();
    private AnyMoteDevice anymote;
    private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
    private ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    private Handler workerHandler;
    private Handler mainHandler;
    private boolean ready = false;
    /**
     * Last reachability state seen by the monitor. Listeners fire only when this flips, so
     * repeated identical results stay silent.
     */
    private boolean wifiConnected = false;
    private AnyMoteSession(AnyMoteDevice device) {
        try {
            // prepare throws if the calling thread already has a Looper, and that is ignored.
            // Either way, workerHandler binds to the calling thread's Looper.
            Looper.prepare();
        } catch (Exception e) {}
        anymote = device;
        workerHandler = new Handler();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A second device object with the same address gets the existing session, which still holds
     * the first device object.
     */
    public static AnyMoteSession forAnyMote(AnyMoteDevice device) {
        if (sessions.get(device.getAddress()) != null) {
            return sessions.get(device.getAddress());
        }
        AnyMoteSession r = new AnyMoteSession(device);
        sessions.put(device.getAddress(), r);
        return r;
    }

    /**
     * Does nothing if no listeners exist at call time. Callbacks run on the main thread in the
     * order the listeners were added.
     */
    private void notifyListeners(final boolean connected) {
        if (listeners.size() > 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Iterates over a copy, so a listener that adds listeners during dispatch does
                    // not cause a ConcurrentModificationException.
                    ArrayList<ConnectionListener> listenersToCopy = new ArrayList<ConnectionListener>();
                    listenersToCopy.addAll(listeners);
                    for (ConnectionListener listener: listenersToCopy) {
                        if (connected) {
                            listener.onConnected();
                        } else {
                            listener.onDisconnected();
                        }
                    }
                }
            });
        }
    }
    // run in background thread
    public void startWifiMonitor() {
        // The phone's own address is read once, when the monitor starts.
        final String localIp = Discovery.getLocalIpAddress(true);
        Thread t = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        AnyMoteManager manager = AnyMoteManager.getInstance(null);
                        // While the manager reports a connection that is not over Wi-Fi, the probe
                        // is skipped and rechecked every 2 seconds. Any exception here, including
                        // from getInstance(null), ends the monitor thread for good.
                        if (manager.isConnected(anymote) && !manager.isConnectedWifi(anymote)) {
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {}
                            continue;
                        }
                    } catch (Exception e) {
                        return;
                    }
                    String myIp = anymote.getIp();
                    // When the device IP equals the phone's own address, the probe is skipped.
                    if (myIp != null && myIp.equals(localIp)) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {}
                        continue;
                    }
                    // A missing or blank IP counts as unreachable without probing; otherwise
                    // checkHost decides.
                    if (myIp == null || myIp.trim().length() == 0 || !WifiScanner.checkHost(myIp, anymote.getAddress())) {
                        if (wifiConnected) {
                            wifiConnected = false;
                            Logger.error("AnyMote Wifi Connection", anymote.getName() + " is no longer connected through wifi after periodic(2s) check");
                            notifyListeners(false);
                        }
                    } else {
                        if (!wifiConnected) {
                            wifiConnected = true;
                            Logger.error("AnyMote Wifi Connection", anymote.getName() + " is now connected through wifi after periodic(2s) check");
                            notifyListeners(true);
                        }
                    }
                    try {
                        // Between probes the thread waits 5 seconds.
                        Thread.sleep(5000);
                    } catch (Exception e) {}
                }
            }
        };
        t.start();
    }

    /**
     * synchronized, so sends on one session are serialized. Without an IP, the session is marked
     * disconnected and listeners are told, even if they were already told.
     */
    public synchronized void sendIrCode(int carrierFrequency, int[] pattern, int repeatCount) {
        if (anymote == null || anymote.getIp() == null) {
            wifiConnected = false;
            notifyListeners(false);
            return;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(carrierFrequency + "");
        for (int d: pattern) {
            buffer.append("," + d);
        }
        // The code always ends with a comma, e.g. carrier 38000 and pattern {100, 200} give
        // "38000,100,200,".
        buffer = buffer.append(",");
        try {
            String codeParam = "code=" + URLEncoder.encode(buffer.toString(), "UTF-8");
            String repeatParam = "repeat=" + repeatCount;
            String addressParam = "address=" + URLEncoder.encode(getAnyMote().getAddress(), "UTF-8");
            String urlString = "http://" + anymote.getIp() + ":9009/api/send";
            Discovery.fetchUrl(urlString, codeParam, repeatParam, addressParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicate listeners are kept and will be called once for each time they were added.
     */
    public void addListener(ConnectionListener l) {
        if (listeners == null) {
            listeners = new ArrayList<ConnectionListener>();
        }
        listeners.add(l);
    }
    public AnyMoteDevice getAnyMote() {
        return anymote;
    }
}
