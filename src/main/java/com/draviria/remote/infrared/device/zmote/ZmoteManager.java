/*
 * Manages Zmote IR devices for the app as a singleton DeviceManager over one shared ZmoteClient.
 * requestPermission() runs a device search, and each found device is wrapped as a ZmoteDevice and
 * reported to listeners. attachDevice() and detachDevice() connect or disconnect a device and
 * forward the result as notifications. connectDevices() and createTransmitter() combine the wanted
 * devices into a single ZmoteTransmitter. save() and load() store each device as a name-to-IP
 * entry in preferences.
 */
package com.draviria.remote.infrared.device.zmote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.draviria.remote.phone.R;
import com.draviria.zmote.DevicesCallback;
import com.draviria.zmote.RemoteDevice;
import com.draviria.zmote.ZmoteClient;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.infrared.device.DeviceCallback;
import com.draviria.remote.infrared.device.DeviceManager;
import com.draviria.remote.infrared.device.IrDevice;
import com.draviria.remote.infrared.transmit.IrTransmitter;
import com.draviria.remote.infrared.transmit.ZmoteTransmitter;
import com.draviria.remote.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZmoteManager extends DeviceManager {

    /**
     * Static and set in the constructor, so the one ZmoteClient is initialised only when the
     * singleton is first built.
     */
    private static ZmoteClient sdk;
    private static ZmoteManager instance;

    private ZmoteManager(Context context) {
        super(context);
        sdk = ZmoteClient.getInstance();
        sdk.init(context);
    }

    private IrDevice createDevice(RemoteDevice device) {
        return new ZmoteDevice(device);
    }

    /**
     * The first caller's context builds the instance, and later calls return it whatever context
     * they pass.
     */
    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ZmoteManager(context);
        }
        return instance;
    }

    /**
     * Gives the app's IR control one transmitter over the connected or connecting devices. Returns
     * false only when the device list is empty.
     */
    private boolean attachTransmitter() {
        boolean ret = false;
        // Passing false limits the transmitter to devices that are connected or connecting.
        IrTransmitter transmitter = createTransmitter(false);
        if (transmitter != null) {
            ((BaseApplication) context.getApplicationContext()).getIrControl().setTransmitter(transmitter);
            ret = true;
        }
        return ret;
    }

    @Override
    public IrTransmitter createTransmitter(boolean all) {
        IrTransmitter transmitter = null;
        List<RemoteDevice> list;
        if (!devices.isEmpty()) {
            list = new ArrayList<>();
            for (IrDevice device : devices) {
                if (all || device.isConnected() || device.isConnecting()) {
                    list.add(((ZmoteDevice) device).device);
                }
            }
            transmitter = new ZmoteTransmitter(list, context);
        }
        return transmitter;
    }

    @Override
    public void requestPermission(final Activity activity) {
        sdk.requestDevices(new DevicesCallback() {
            @Override
            public void onDevicesFound(List<RemoteDevice> list) {
                // The found devices are reported first; then listeners are told the search has
                // ended, also when it found nothing (a null or empty result).
                if (list != null) {
                    for (RemoteDevice device : list) {
                        notifyDeviceFound(createDevice(device));
                    }
                }
                notifyChanged();
            }
        });
    }

    @Override
    protected boolean connectDevices(List<IrDevice> newDevices) {
        for (IrDevice device : newDevices) {
            if (device instanceof ZmoteDevice) {
                ((ZmoteDevice) device).clearListener();
            }
        }
        return attachTransmitter();
    }

    @Override
    public void reset() {
        // Base state is reset first, then the client's own state is cleared.
        super.reset();
        sdk.clear();
    }

    public void addDevices(List<RemoteDevice> devices) {
        // Passes the devices to the client to refresh their addresses. ZmoteTransmitter.connect()
        // calls this before it requests tokens.
        sdk.refreshIps(devices);
    }

    @Override
    public int getState(IrDevice device) {
        int state = R.string.zmote_state_not_connected;
        if (device != null) {
            // Connecting is checked before connected, so a device that is busy and still holds a
            // token reports as connecting; null reports as not connected.
            if (device.isConnecting()) {
                state = R.string.zmote_state_connecting;
            } else if (device.isConnected()) {
                state = R.string.zmote_state_connected;
            }
        }
        return state;
    }

    @Override
    public void save() {
        // With an empty list nothing is written, so previously saved entries stay in place.
        if (!devices.isEmpty()) {
            SharedPreferences.Editor editor = getPreferences().edit();
            RemoteDevice device;
            for (IrDevice d : devices) {
                device = ((ZmoteDevice) d).device;
                // The device name is the key, so two devices with the same name leave only the
                // last one's IP.
                editor.putString(device.getName(), device.getIp());
            }
            editor.commit();
        }
    }

    @Override
    public IrType getType() {
        return IrType.EXTERNAL_ZMOTE;
    }

    @Override
    public void attachDevice(final IrDevice device) {
        if(device != null) {
            device.connect(new DeviceCallback() {
                @Override
                public void onConnected() {
                    notifyDeviceConnected(device);
                }

                @Override
                public void onDisconnected() {
                    notifyDeviceDisconnected(device);
                }
            });
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void detachDevice(final IrDevice device) {
        if(device != null) {
            device.disconnect(new DeviceCallback() {
                @Override
                public void onConnected() {
                    notifyDeviceConnected(device);
                }

                @Override
                public void onDisconnected() {
                    notifyDeviceDisconnected(device);
                }
            });
        }
    }

    @Override
    public boolean isAvailable() {
        return AppUtils.isWifiConnected(context);
    }

    @Override
    public int getUnavailableReason() {
        return R.string.external_ir_device_wifi_not_available;
    }

    @Override
    public void load() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> map = prefs.getAll();
        String name, ip;
        ZmoteDevice zmote;
        for (Object key : map.keySet()) {
            name = key.toString();
            ip = prefs.getString(name, null);
            // Keys whose value is null or blank are skipped and left in the store.
            if (ip != null && ip.trim().length() > 0) {
                try {
                    zmote = new ZmoteDevice(new RemoteDevice(name, ip));
                    zmote.setPersisted(true);
                    devices.add(zmote);
                } catch (Exception e) {
                    // A null value removes this key from the preferences, so an entry that cannot
                    // be rebuilt is dropped when committed below.
                    editor.putString(key.toString(), null);
                }
            }
        }
        editor.commit();
    }

    @Override
    public void clearSaved() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void stop() {

    }

    @Override
    public List<IrDevice> getDevices() {
        return devices;
    }
}
