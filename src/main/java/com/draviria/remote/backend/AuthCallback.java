/*
 * Receives sign-in success or failure and the boolean result of app-type checks.
 */
package com.draviria.remote.backend;

public interface AuthCallback {
    void onSuccess();
    void onChecked(boolean isValid);
    void onFailure();
}
