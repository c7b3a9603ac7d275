/*
 * Wraps one SDK device as an IrDevice and listens to that device's connection events. connect
 * registers this object as the SDK connection listener and stores the caller's callback. The next
 * connected, disconnected or error event delivers to that callback once and then drops it. The
 * connecting flag is raised by connect and lowered by any of those events. Equality and hash code
 * follow the wrapped SDK device.
 */
package com.draviria.remote.infrared.device.anymote;

import android.text.TextUtils;

import com.draviria.remote.phone.R;
import com.draviria.remote.infrared.device.DeviceCallback;
import com.draviria.remote.infrared.device.IrDevice;
import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.ConnectionListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class AnymoteDevice extends IrDevice implements ConnectionListener {
    private String name;
    AnyMoteDevice sdkDevice;
    private DeviceCallback callback;

    private AtomicBoolean connecting;

    AnymoteDevice(AnyMoteDevice device) {
        this.sdkDevice = device;
        // The constructor dereferences the SDK device here, so a null device fails at
        // construction.
        this.name = device.getName();

        // Trimmed only when non-empty; a null name stays null.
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
        // Does nothing when already connected, so in that case the callback is never called and
        // the connecting flag is not raised.
        if (sdkDevice != null && !sdkDevice.isConnected()) {
            connecting.set(true);
            this.callback = callback;
            sdkDevice.addConnectionListener(this);
            sdkDevice.connect();
        }
    }

    // connection error reported by the SDK
    @Override
    public void onError(ConnectionListener.ConnectionError error) {
        // Treated exactly like a disconnect: lowers the connecting flag and reports onDisconnected
        // to any pending callback.
        onDisconnected();
    }

    @Override
    public int getType() {
        return R.drawable.anymote;
    }

    @Override
    public void disconnect(DeviceCallback callback) {
        // No listener is added here, so the callback is reached only if an earlier connect
        // registered this object with the SDK device.
        if (sdkDevice != null && sdkDevice.isConnected()) {
            this.callback = callback;
            sdkDevice.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return sdkDevice != null ? sdkDevice.isConnected() : false;
    }

    @Override
    public boolean isConnecting() {
        return connecting.get();
    }

    // connected, reported by the SDK
    @Override
    public void onConnected() {
        connecting.set(false);

        if (callback != null) {
            callback.onConnected();
            // Dropping the callback after the first event gives one report per request.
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

    /**
     * Used by the manager before connecting its devices, so a callback still pending from
     * attachDevice no longer fires.
     */
    protected void clearCallback() {
        callback = null;
    }

    // disconnected, reported by the SDK
    @Override
    public void onDisconnected() {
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
