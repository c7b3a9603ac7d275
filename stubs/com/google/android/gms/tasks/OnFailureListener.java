// Stand-in for Google Play services' OnFailureListener, which cannot be had here.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
