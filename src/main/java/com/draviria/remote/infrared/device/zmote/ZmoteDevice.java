/*
 * Wraps one RemoteDevice as an IrDevice and turns its token-based connection into the app's
 * connect/disconnect callbacks. connect() stores the caller's DeviceCallback, registers this
 * object as the device's ConnectionListener and asks for a token. The device then reports back
 * through onSuccess() or onFailure(), which clear the busy flag and hand the result to the stored
 * callback once. "Connected" means the device holds a non-empty token. Equality and hashing follow
 * the wrapped device.
 */
package com.draviria.remote.infrared.device.zmote;

import android.text.TextUtils;

import com.draviria.remote.phone.R;
import com.draviria.zmote.ConnectionListener;
import com.draviria.zmote.RemoteDevice;
import com.draviria.remote.infrared.device.DeviceCallback;
import com.draviria.remote.infrared.device.IrDevice;

import java.util.concurrent.atomic.AtomicBoolean;

public class ZmoteDevice extends IrDevice implements ConnectionListener {

    /**
     * Package-private so ZmoteManager can reach the underlying device when it builds transmitters
     * and saves IP addresses.
     */
    RemoteDevice device;
    /**
     * Holds the callback of the pending connect or disconnect; it is set to null after its single
     * notification.
     */
    private DeviceCallback listener;
    private String name;
    /**
     * True from the start of connect() until onSuccess() or onFailure() runs; isConnecting() reads
     * it.
     */
    private AtomicBoolean busy;

    ZmoteDevice(RemoteDevice device) {
        this.device = device;
        this.name = device.getName();
        // A null or empty name is kept as it is; only a non-empty name is trimmed.
        if(!TextUtils.isEmpty(this.name)) {
            this.name = this.name.trim();
        }
        this.busy = new AtomicBoolean(false);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void connect(DeviceCallback callback) {
        if(device != null) {
            busy.set(true);
            this.listener = callback;
            device.setListener(this);
            // The result comes back later through onSuccess()/onFailure(), because this object was
            // registered as the listener just above.
            device.requestToken();
        }
    }

    @Override
    public int getType() {
        return R.drawable.zmote;
    }

    @Override
    public void disconnect(DeviceCallback callback) {
        // Does nothing unless a token is held, so the callback is not called for a device that was
        // never connected.
        if(device != null && device.hasToken()) {
            this.listener = callback;
            device.clearToken();
            device.clearListener();
            // The device's listener was just cleared, so no failure will arrive from it. Calling
            // onFailure() here clears the busy flag and delivers onDisconnected() to the new
            // callback.
            onFailure();
        }
    }

    @Override
    public boolean isConnected() {
        // Connection state comes only from the token, so a device with an empty token counts as
        // not connected even while busy.
        return device != null && !TextUtils.isEmpty(device.getToken());
    }

    @Override
    public boolean isConnecting() {
        return busy.get();
    }

    @Override
    public void onSuccess() {
        busy.set(false);
        if(listener != null) {
            listener.onConnected();
            listener = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZmoteDevice that = (ZmoteDevice) o;

        // Two wrappers are equal when their RemoteDevice objects are equal, or when both hold
        // null.
        if(device != null)
            return device.equals(that.device);
        return that.device == null;
    }

    @Override
    public void onFailure() {
        busy.set(false);
        if(listener != null) {
            listener.onDisconnected();
            listener = null;
        }
    }

    protected void clearListener() {
        // After this, a later onSuccess()/onFailure() still resets the busy flag but tells no one.
        this.listener = null;
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : 0;
    }
}
