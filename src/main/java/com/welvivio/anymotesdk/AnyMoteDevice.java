/*
 * Value object for one AnyMote device, identified by its MAC address, that forwards connect, IR
 * and listener calls to the AnyMoteManager singleton. All instances share one static application
 * context set through setContext, which the manager needs when it is first created. toString
 * writes ip, mac and name as JSON, and deserialize reads the same keys back. The port is
 * transient, is never written to JSON, and is lost on Java serialization.
 */
package com.welvivio.anymotesdk;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnyMoteDevice implements Serializable, Comparable {

    /**
     * Static, so setContext on any one instance serves every instance.
     */
    private static transient Context appContext;
    private String macAddress;
    private String ipAddress;
    private String name;
    private transient int port;

    public AnyMoteDevice() {
        // deserialize constructor
    }

    public AnyMoteDevice(String address, String name, int port) {
        this.macAddress = address;
        this.name = name;
        this.port = port;
    }

    /**
     * Malformed JSON throws a RuntimeException, while a missing key just leaves that field null.
     * For example, {"mac":"AA"} gives a device with only a MAC.
     */
    public static AnyMoteDevice deserialize(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new RuntimeException("Invalid AnyMoteDevice serialized string", e);
        }

        AnyMoteDevice result = new AnyMoteDevice();
        if (json.has("name")) {
            try {
                result.setName(json.getString("name"));
            } catch (JSONException e) {
                // no name
            }
        }

        if (json.has("mac")) {
            try {
                result.setAddress(json.getString("mac"));
            } catch (JSONException e) {
                // no MAC
            }
        }

        if (json.has("ip")) {
            try {
                result.setIp(json.getString("ip"));
            } catch (JSONException e) {
                // no IP
            }
        }

        return result;
    }

    private void requireContext(String function) {
        if (macAddress == null || macAddress.trim().length() == 0) {
            throw new RuntimeException("You cannot call " + function
                    + "() without setting a context on this AnyMoteDevice object. Please call setContext(Context) first");
        }
    }

    /**
     * Rejects a null, empty or whitespace-only MAC with a RuntimeException.
     */
    private void requireAddress() {
        if (macAddress == null || macAddress.trim().length() == 0) {
            throw new RuntimeException(
                    "MAC address this AnyMoteDevice object cannot be null. Please call setAddress(String) first");
        }
    }

    public void connect() {
        requireAddress();
        requireContext("connect");

        AnyMoteManager.getInstance(appContext).connect(this);
    }

    public void sendIrPattern(int frequency, int[] irPattern) {
        sendIrPattern(frequency, irPattern, 0);
    }

    /**
     * A repeatCount above zero makes the manager pause 50 ms after the send is reported. The call
     * blocks its caller for up to 500 ms.
     */
    public void sendIrPattern(int frequency, int[] irPattern, int repeatCount) {
        requireAddress();
        requireContext("sendIrPattern");

        AnyMoteManager.getInstance(appContext).sendIrPattern(this, frequency, irPattern, repeatCount);
    }

    public void setContext(Context context) {
        // A null argument is ignored, so whatever context was set before is kept.
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        requireAddress();
        requireContext("addConnectionChangeListener");

        AnyMoteManager.getInstance(appContext).addConnectionListener(this, listener);
    }

    public void setAddress(String mac) {
        this.macAddress = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Skips the address checks. The shared context is read only when the manager singleton does
     * not exist yet, and the result is false while the service is unbound.
     */
    public boolean isConnected() {
        return AnyMoteManager.getInstance(appContext).isConnected(this);
    }

    public void disconnect() {
        requireAddress();
        requireContext("disconnect");

        AnyMoteManager.getInstance(appContext).disconnect(this);
    }

    public void setIp(String ip) {
        this.ipAddress = ip;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof AnyMoteDevice) {
            // Orders by MAC, case-sensitively, unlike equals. Throws NullPointerException when
            // either MAC is null, and returns 0 for any other type.
            return macAddress.compareTo(((AnyMoteDevice) o).macAddress);
        }
        return 0;
    }

    public String getAddress() {
        return this.macAddress;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AnyMoteDevice)) {
            // object is of wrong type
            return false;
        }

        AnyMoteDevice other = (AnyMoteDevice) o;
        // Matches MACs case-insensitively, otherwise falls back to hashCode. So two devices
        // without a MAC, both hashing to 1, count as equal.
        if (macAddress != null && other.macAddress != null && macAddress.equalsIgnoreCase(other.macAddress)) {
            return true;
        }

        return this.hashCode() == other.hashCode();
    }

    public String getIp() {
        return this.ipAddress;
    }

    @Override
    public int hashCode() {
        // Upper-casing keeps this consistent with the case-insensitive equals: "aa:bb" and "AA:BB"
        // hash alike. The +1 gives a device with no MAC the hash 1.
        return 1 + (macAddress != null ? macAddress.toUpperCase().hashCode() : 0);
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value adds no key, so unset fields are absent from the
            // output and deserialize leaves them null.
            json.put("ip", this.getIp());
            json.put("mac", this.getAddress());
            json.put("name", this.getName());

            return json.toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
