// Stand-in for Google Play services' WearableListenerService (com.google.android.gms.wearable.WearableListenerService),
// which cannot be had here. Each live instance (between onCreate and onDestroy) is registered with the in-process
// data layer, which hands it every message (MessageApi) and data item (DataApi) the other side sends.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WearableListenerService extends Service {

    static final List<WearableListenerService> LIVE = new CopyOnWriteArrayList<WearableListenerService>();

    @Override
    public void onCreate() {
        super.onCreate();
        LIVE.add(this);
    }

    @Override
    public void onDestroy() {
        LIVE.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder; events reach the service only through LIVE, never through it.
        return new Binder();
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
