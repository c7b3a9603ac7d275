/*
 * Holds a single download count behind a getter; it stays zero until assigned.
 */
package com.draviria.remote.device;

public class DownloadInfo {

    private int downloadNumber;

    public int getDownloadNumber() {
        return downloadNumber;
    }
}
