// Stand-in for Google Play services' PutDataMapRequest (com.google.android.gms.wearable.PutDataMapRequest), which
// cannot be had here. A data item's path and DataMap, to be put with DataApi.putDataItem.
package com.google.android.gms.wearable;

public class PutDataMapRequest {

    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        // Shares the map rather than copying it as the real call does.
        return new PutDataRequest(path, dataMap);
    }
}
