/*
 * Reports whether a remote config fetch and activation succeeded or failed.
 */
package com.draviria.remote.backend;

public interface FetchCallback {
    void onSuccess();
    void onFailure();
}
