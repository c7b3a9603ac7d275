/*
 * Receives a parsed remote configuration for a device category, a load failure for that category,
 * or a new download total.
 */
package com.draviria.remote.backend;

import com.draviria.remote.infrared.setup.RemoteConfiguration;
import com.draviria.remote.tv.DeviceCategory;

public interface ConfigListener {
    void onLoaded(DeviceCategory category, RemoteConfiguration configuration);
    void onDownloadCountChanged(Integer downloadCount);
    void onLoadFailed(DeviceCategory category);
}
