package com.draviria.remote.infrared.device.anymote;

import android.text.TextUtils;

import com.draviria.remote.phone.R;
import com.draviria.remote.infrared.device.DeviceCallback;
import com.draviria.remote.infrared.device.IrDevice;
import com.welvivio.anymotesdk.a_2;
import com.welvivio.anymotesdk.c_2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps one SDK device and takes its connection events. Equality and hash follow the wrapped
 * device.
 */
public class AnymoteDevice extends IrDevice implements c_2 {
    private String name;
    a_2 sdkDevice;
    private DeviceCallback callback;

    private AtomicBoolean connecting;

    AnymoteDevice(a_2 device) {
        this.sdkDevice = device;
        // Name may be null or empty. It is trimmed only when non-empty.
        this.name = device.e();

        if (!TextUtils.isEmpty(name))
            name = name.trim();

        connecting = new AtomicBoolean(false);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void connect(DeviceCallback callback) {
        // Ignored when already connected. A new call replaces the callback, so only the latest
        // caller hears back.
        if (sdkDevice != null && !sdkDevice.b()) {
            connecting.set(true);
            this.callback = callback;
            sdkDevice.a(this);
            sdkDevice.a();
        }
    }

    // connection error reported by the SDK
    @Override
    public void a(c_2.a_2 error) {
        // An error ends like a disconnect. connecting clears and the callback gets onDisconnected.
        g();
    }

    @Override
    public int getType() {
        return R.drawable.anymote;
    }

    @Override
    public void disconnect(DeviceCallback callback) {
        // Ignored when not connected.
        if (sdkDevice != null && sdkDevice.b()) {
            this.callback = callback;
            sdkDevice.c();
        }
    }

    @Override
    public boolean isConnected() {
        return sdkDevice != null ? sdkDevice.b() : false;
    }

    @Override
    public boolean isConnecting() {
        return connecting.get();
    }

    // connected, reported by the SDK
    @Override
    public void e() {
        connecting.set(false);

        if (callback != null) {
            callback.onConnected();
            // Each callback fires at most once, then is dropped.
            callback = null;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (getClass() != object.getClass())
            return false;

        AnymoteDevice other = (AnymoteDevice) object;
        return sdkDevice.equals(other.sdkDevice);
    }

    protected void clearCallback() {
        callback = null;
    }

    // disconnected, reported by the SDK
    @Override
    public void g() {
        connecting.set(false);

        if (callback != null) {
            callback.onDisconnected();
            callback = null;
        }
    }

    @Override
    public int hashCode() {
        return sdkDevice.hashCode();
    }
}
