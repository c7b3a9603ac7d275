/*
 * Local bound service that owns the two transports and picks between them for each device. BLE
 * goes through BleManager only on API 18 and later, WiFi goes through AnyMoteSessions, and
 * Discovery scans the network. A command goes over BLE if connected, else over WiFi, else as a BLE
 * send plus a full connect. connect tries BLE, then a known IP, then a WiFi scan that notifies the
 * listeners stored per MAC. AnyMoteManager reaches it through LocalBinder and calls its
 * package-private methods.
 */
package com.welvivio.anymotesdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.welvivio.anymotesdk.ble.BleCommandCallback;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.wifi.AnyMoteSessions;
import com.welvivio.anymotesdk.wifi.Discovery;
import com.welvivio.anymotesdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class AnyMoteService extends Service {

    private BleManager bleController;
    private Discovery wifiScanner;
    private final IBinder binder = new LocalBinder();
    private Handler mainHandler = null;
    /**
     * Keyed by the exact MAC string. Entries are created on demand by getListeners, and this class
     * itself only reads the lists, in connect.
     */
    private HashMap<String, ArrayList<ConnectionListener>> listenersByMac = new HashMap<String, ArrayList<ConnectionListener>>();

    public Handler getHandler() {
        return this.mainHandler;
    }

    /**
     * Never returns null: an unknown MAC gets a new empty list stored under it, so the map grows
     * by one entry for each MAC asked about.
     */
    public ArrayList<ConnectionListener> getListeners(String mac) {
        ArrayList<ConnectionListener> listeners = listenersByMac.get(mac);
        if (listeners == null) {
            listeners = new ArrayList<ConnectionListener>();
            listenersByMac.put(mac, listeners);
        }

        return listeners;
    }

    void connect(final AnyMoteDevice device) {
        Logger.error(
                "AnyMote Service",
                "connecting to anymote device " + device.getName() + " with addr " + device.getAddress()
                        + " / " + device.getIp()
        );
        (new Thread() {
            @Override
            public void run() {
                if (bleController != null) {
                    // True means the device is already connected over BLE and nothing else is
                    // tried. On false, the method goes on to WiFi as well.
                    if (bleController.connect(device, null)) {
                        Logger.error("AnyMote Service", "already connected over BLE: " + device.getName());
                        return;
                    } else {
                        Logger.error("AnyMote Service", "trying to connect over BLE: " + device.getName());
                    }
                }

                // try to connect over wifi, if we already know the IP
                if (device.getIp() != null && device.getIp().trim().length() > 0) {
                    if (AnyMoteSessions.getInstance(AnyMoteService.this).connectDevice(
                            device.getIp(),
                            device.getAddress())) {
                        Logger.error("AnyMote Service", device.getName() + " connected through WiFi");
                        return;
                    }
                }

                Logger.error("AnyMote Service", "searching over wifi " + device.getName());
                // scan for the device over wifi
                wifiScanner.startScan(new CompletionCallback() {

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onDeviceFound(AnyMoteDevice d) {
                        // if this is the callback we were waiting for -
                        // notify all listeners that the device has connected
                        if (device.getAddress().equals(d.getAddress())) {
                            device.setIp(d.getIp());

                            ArrayList<ConnectionListener> listeners = getListeners(device.getAddress());
                            if (listeners != null && listeners.size() > 0) {
                                // Iterates over a copy, so a listener may change the stored list
                                // without breaking the loop. An exception from one listener
                                // silently stops the rest.
                                ArrayList<ConnectionListener> newL = new ArrayList<ConnectionListener>();
                                newL.addAll(listeners);
                                try {
                                    for (ConnectionListener cl : newL) {
                                        cl.onConnected();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Registers the listener with both transports, so either one can report state.
     */
    void addConnectionListener(AnyMoteDevice device, ConnectionListener listener) {
        AnyMoteSessions.getInstance(this).startSession(device, listener);
        if (bleController != null) {
            bleController.addListener(device, listener);
        }
    }

    void startRecording(AnyMoteDevice device, RecordingListener listener) {
        // Recording goes only through BLE. It returns without starting when the device is already
        // connected over WiFi, and does nothing when there is no BLE controller.
        if (AnyMoteSessions.getInstance(this).isConnected(device)) {
            return;
        }

        if (bleController != null) {
            bleController.runWhenConnected(device, listener);
        }
    }

    void sendIrPattern(
            AnyMoteDevice device, int frequency, int[] irPattern, int repeatCount, BleCommandCallback callback
    ) {
        // clamp the frequency to the 20000 - 60000 range
        if (frequency < 20000) {
            // Out-of-range values are clamped: 15000 becomes 20000 and 70000 becomes 60000, while
            // 38000 passes unchanged.
            frequency = 20000;
        }
        if (frequency > 60000) {
            frequency = 60000;
        }

        // first try to send the remote code over BLE
        if (bleController != null && bleController.isConnected(device)) {
            Logger.warning("AnyMote Service", "sending command through BLE");
            bleController.sendPattern(device, frequency, irPattern, repeatCount, callback);
        } else if (AnyMoteSessions.getInstance(this).isConnected(device)) {
            // no BLE connection - check if we have a WiFi connection
            // and send the command over WiFi
            Logger.warning("AnyMote Service", "sending command through WiFi");
            AnyMoteSessions.getInstance(this).sendCode(device, frequency, irPattern, repeatCount);
            // A WiFi send is reported complete as soon as sendCode returns, which releases the
            // waiting manager.
            callback.onCommandSent();
        } else {
            Logger.warning("AnyMote Service", "trying to connect through BLE and then sending the command");
            // Without a BLE controller, this path never invokes the callback, so the manager's
            // caller waits the full 500 ms.
            if (bleController != null) {
                bleController.sendPattern(device, frequency, irPattern, repeatCount, callback);
            }

            // Starts a connect so that later commands find a transport.
            this.connect(device);
        }
    }

    void startScan(CompletionCallback callback) {
        Logger.error("AnyMote Service", "starting scan over BLE and WiFi");
        if (bleController != null) {
            bleController.startScan(callback);
        }
        // Both transports report into the same callback, so it may receive results from each.
        // wifiScanner is created in onCreate.
        wifiScanner.startScan(callback);
    }

    void stopScan() {
        if (bleController != null) {
            bleController.stopScan();
        }
        wifiScanner.stopScan();
    }

    void disconnect(AnyMoteDevice device) {
        // Only BLE links are closed; a WiFi session for the device is left as it is.
        if (bleController != null) {
            Logger.error("AnyMote Service", "disconnecting from anymote device " + device.getName());
            bleController.disconnect(device);
        }
    }

    boolean isConnected(AnyMoteDevice device) {
        if (bleController != null) {
            // A connection over either transport counts.
            return bleController.isConnected(device) || AnyMoteSessions.getInstance(this).isConnected(device);
        }

        return AnyMoteSessions.getInstance(this).isConnected(device);
    }

    boolean isConnectedWifi(AnyMoteDevice device) {
        return AnyMoteSessions.getInstance(this).isConnected(device);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.error("AnyMote Service", "onBind " + binder);
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.error("AnyMote Service", "creating");
        super.onCreate();

        mainHandler = new Handler();

        // BLE is set up only on API 18 and later. Below that, bleController stays null and the
        // null checks elsewhere skip BLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleController = BleManager.getInstance(this);
        }
        wifiScanner = Discovery.getInstance(this);

        // Passes the BLE manager, which is null below API 18.
        wifiScanner.setManager(bleController);
    }

    @Override
    public void onDestroy() {
        // Unregisters BLE and drops the reference; the WiFi scanner and sessions are left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (bleController != null) {
                bleController.unregister();
                bleController = null;
            }
        }
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        /**
         * Returning the service object directly works because the manager binds from the same
         * process and casts the binder to this class.
         */
        AnyMoteService getService() {
            return AnyMoteService.this;
        }
    }
}
