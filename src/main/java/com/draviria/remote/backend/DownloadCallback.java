/*
 * Receives downloaded data together with its source URL, or a failure signal.
 */
package com.draviria.remote.backend;

public interface DownloadCallback<T> {
    void onDownloaded(String url, T data);
    void onFailure();
}
