// Stand-in for Fabric's io.fabric.sdk.android.Fabric (crash reporting set-up), which cannot be had here.
// Starting it does nothing: no crash reports are sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
