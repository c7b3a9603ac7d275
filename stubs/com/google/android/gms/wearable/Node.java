// Stand-in for Google Play services' Node (com.google.android.gms.wearable.Node), which cannot be had here.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
