// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient, which cannot be had here.
// Connecting succeeds at once (the Play services stand-ins in stubs/ are in-process).
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    private volatile boolean connected;

    /**
     * Connects at once, unlike the real client, whose connect() returns before the connection is
     * made.
     */
    public void connect() {
        connected = true;
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
