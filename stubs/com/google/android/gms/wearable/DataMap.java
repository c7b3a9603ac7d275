// Stand-in for Google Play services' DataMap (com.google.android.gms.wearable.DataMap), which cannot be had here.
// A map of named values carried by a data item.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public void putAsset(String key, Asset asset) {
        values.put(key, asset);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public Asset getAsset(String key) {
        // Wrong-typed values throw here; the real DataMap returns null.
        return (Asset) values.get(key);
    }
}
