// Stand-in for Google Play services' OnSuccessListener, which cannot be had here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
