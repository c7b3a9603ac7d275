/*
 * Shared base for managers of external infrared devices: static helpers build a concrete manager
 * from a stored type name, and each instance keeps its own device list and listener list. connect
 * first clears the subclass's saved devices, then asks the subclass to connect the current list.
 * On success it records the manager type in the default preferences and saves the devices; with no
 * devices it stores an empty type and removes the application's transmitter. Subclasses report
 * scan and connection events through the notify methods, which call every registered listener in
 * the order they were added.
 */
package com.draviria.remote.infrared.device;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.remote.phone.R;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.ir.IrType;
import com.draviria.remote.infrared.device.anymote.AnymoteDeviceManager;
import com.draviria.remote.infrared.device.zmote.ZmoteManager;
import com.draviria.remote.infrared.transmit.IrTransmitter;

import java.util.ArrayList;
import java.util.List;

public abstract class DeviceManager {

private static final String PREF_DEVICE_MGR_KEY = "ir_device_manager";

/**
 * An empty or unknown stored name makes IrType.valueOf throw inside create, so the result is null
 * whenever nothing has been selected yet.
 */
public static DeviceManager getSelected(Context context) {
    return create(context, PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DEVICE_MGR_KEY, ""));
}

/**
 * Returns null in three cases: the name is not an IrType constant (valueOf throws and the catch
 * swallows it), the name is null (valueOf throws as well), or the type is neither of the two
 * external types (default branch).
 */
public static DeviceManager create(Context context, String deviceMgrType) {
    DeviceManager manager = null;

    try {
        switch (IrType.valueOf(deviceMgrType)) {
            case EXTERNAL_ANYMOTE:
                manager = AnymoteDeviceManager.getInstance(context);
                break;
            case EXTERNAL_ZMOTE:
                manager = ZmoteManager.getInstance(context);
                break;
            default:
                break;
        }
    } catch (Exception e) {
    }

    return manager;
}

/**
 * Writes to the default preferences, the same store getSelected reads; an empty string makes
 * getSelected yield null, and commit writes synchronously.
 */
private void saveSelected(String type) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putString(PREF_DEVICE_MGR_KEY, type);
    editor.commit();
}

/**
 * Keeps the fixed order Anymote then Zmote, dropping any manager whose isSupported is false.
 */
public static List<DeviceManager> getSupported(Context context) {
    List<DeviceManager> list = new ArrayList<>();

    DeviceManager manager = AnymoteDeviceManager.getInstance(context);
    if (manager.isSupported())
        list.add(manager);

    manager = ZmoteManager.getInstance(context);
    if (manager.isSupported())
        list.add(manager);

    return list;
}

/**
 * Same two managers as getSupported, but without the support check.
 */
public static List<DeviceManager> getAll(Context context) {
    List<DeviceManager> list = new ArrayList<>();
    list.add(AnymoteDeviceManager.getInstance(context));
    list.add(ZmoteManager.getInstance(context));

    return list;
}

protected Context context;

/**
 * Raised by a subclass when it starts scanning and checked by its stop, so stop acts only after a
 * start.
 */
protected boolean started;

protected List<DeviceManagerListener> listeners;

/**
 * Devices chosen for this manager; addDevice and removeDevice keep each device's persisted flag in
 * step with membership.
 */
protected List<IrDevice> devices;

protected DeviceManager(Context context) {
    this.context = context;
    listeners = new ArrayList<>();
    devices = new ArrayList<>();
}

public abstract IrType getType();

public abstract boolean isSupported();

public abstract boolean isAvailable();

public abstract int getUnavailableReason();

public abstract void requestPermission(Activity activity);

public abstract void load();

/**
 * Duplicates are found through equals, so two wrapper objects that compare equal are stored only
 * once.
 */
public void addDevice(IrDevice device) {
    if (device != null && !devices.contains(device)) {
        devices.add(device);
        device.setPersisted(true);
    }
}

public abstract void save();

public abstract void clearSaved();

public void addListener(DeviceManagerListener listener) {
    if (!listeners.contains(listener))
        listeners.add(listener);
}

// includeAll also takes devices that are neither connected nor connecting
public abstract IrTransmitter createTransmitter(boolean includeAll);

/**
 * clearSaved runs first so that a successful save writes exactly the current list; when
 * connectDevices fails, the saved devices stay cleared while the stored manager type is left as it
 * was.
 */
public boolean connect() {
    clearSaved();

    if (hasDevices()) {
        boolean result = connectDevices(devices);
        if (result) {
            saveSelected(getType().name());
            save();
        }

        return result;
    }

    saveSelected("");
    clearAppDevice();

    return false;
}

protected abstract boolean connectDevices(List<IrDevice> devices);

/**
 * Empties the in-memory list and the selection only; the per-type saved device entries stay until
 * the next connect or clearSaved.
 */
public void reset() {
    devices.clear();
    saveSelected("");
    clearAppDevice();
}

public void removeDevice(IrDevice device) {
    if (device != null) {
        devices.remove(device);
        device.setPersisted(false);
    }
}

public void removeListener(DeviceManagerListener listener) {
    listeners.remove(listener);
}

public abstract List<IrDevice> getDevices();

public abstract void attachDevice(IrDevice device);

public abstract void detachDevice(IrDevice device);

public abstract void stop();

/**
 * Returns a string resource id; connecting is tested before connected, so a device reporting both
 * shows as connecting, and null shows as not connected.
 */
public int getState(IrDevice device) {
    int state = R.string.external_ir_device_state_not_connected;

    if (device != null) {
        if (device.isConnecting())
            state = R.string.external_ir_device_state_connecting;
        else if (device.isConnected())
            state = R.string.external_ir_device_state_connected;
    }

    return state;
}

protected void notifyChanged() {
    if (listeners != null && !listeners.isEmpty()) {
        for (DeviceManagerListener listener : listeners)
            listener.onChanged();
    }
}

/**
 * Each manager type gets its own private preference file named after its enum constant, separate
 * from the default preferences that hold the selection.
 */
protected SharedPreferences getPreferences() {
    return context.getSharedPreferences(getType().name(), Context.MODE_PRIVATE);
}

protected void notifyDeviceFound(IrDevice device) {
    if (listeners != null && !listeners.isEmpty()) {
        for (DeviceManagerListener listener : listeners)
            listener.onDeviceFound(device);
    }
}

protected void notifyDeviceConnected(IrDevice device) {
    if (listeners != null && !listeners.isEmpty()) {
        for (DeviceManagerListener listener : listeners)
            listener.onDeviceConnected(device);
    }
}

protected void notifyDeviceDisconnected(IrDevice device) {
    if (listeners != null && !listeners.isEmpty()) {
        for (DeviceManagerListener listener : listeners)
            listener.onDeviceDisconnected(device);
    }
}

/**
 * Counterpart of a subclass handing its transmitter to the application: sets the application's
 * transmitter to null.
 */
private void clearAppDevice() {
    BaseApplication app = ((BaseApplication) context.getApplicationContext());
    app.getIrControl().setTransmitter((IrTransmitter) null);
}

private boolean hasDevices() {
    return devices != null && !devices.isEmpty();
}
}
