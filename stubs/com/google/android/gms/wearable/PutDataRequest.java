// Stand-in for Google Play services' PutDataRequest (com.google.android.gms.wearable.PutDataRequest), which cannot be
// had here.
package com.google.android.gms.wearable;

public class PutDataRequest {

    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
