// Stand-in for Google Play services' Asset (com.google.android.gms.wearable.Asset), which cannot be had here.
// Holds the asset's bytes; DataApi.getFdForAsset reads them back.
package com.google.android.gms.wearable;

public class Asset {

    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }
}
