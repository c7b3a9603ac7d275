// Stand-in for Google Play services' MessageEvent (com.google.android.gms.wearable.MessageEvent), which cannot be had
// here. A message's path and payload.
package com.google.android.gms.wearable;

public class MessageEvent {

    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
