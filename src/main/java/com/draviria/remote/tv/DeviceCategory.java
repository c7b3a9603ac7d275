/*
 * Device kinds that each remote key belongs to; ALL marks shared keys.
 */
package com.draviria.remote.tv;

public enum DeviceCategory {
    TV,
    CABLE_BOX,
    HIFI,
    MEDIA,
    ALL
}
