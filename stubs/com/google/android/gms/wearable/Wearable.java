// Stand-in for Google Play services' Wearable (com.google.android.gms.wearable.Wearable), which cannot be had here.
// Entry point of the in-process wearable data layer: the phone and the watch app run in one process and reach
// each other's WearableListenerService instances directly.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {

    public static final Api<WearableOptions> API = new Api<WearableOptions>();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    public static final class WearableOptions {
    }
}
