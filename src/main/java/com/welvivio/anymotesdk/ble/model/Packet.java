/*
 * Wraps one byte payload queued for sending to the device; timestamp and duration start at zero.
 */
package com.welvivio.anymotesdk.ble.model;

/**
 * A single packet to send to the device.
 */
public class Packet {
    public long timestamp = 0;
    public long duration = 0;
    public byte[] data;

    public Packet(byte[] data) {
        this.data = data;
    }
}
