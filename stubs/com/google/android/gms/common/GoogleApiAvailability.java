// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability, which cannot be had here.
// Play services count as present (the stand-ins in stubs/ serve their APIs); a run or test may set another answer.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** The answer of isGooglePlayServicesAvailable. */
    public static int availability = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // A plain alert with an OK button here; the SDK's dialog offers to install or update Play
        // services and uses requestCode.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
