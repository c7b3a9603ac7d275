// Stand-in for Google Play services' Result (com.google.android.gms.common.api.Result), which cannot be had here.
package com.google.android.gms.common.api;

public interface Result {
}
