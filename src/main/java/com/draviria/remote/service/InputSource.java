/*
 * The non-HDMI inputs, taken by RemoteController.selectSource; HDMI inputs go through
 * selectHdmiInput.
 */
package com.draviria.remote.service;

/** Different input sources. */
public enum InputSource {
    /**
     * HDMI ports are not listed here; they are chosen through HdmiPort.
     */
    TV,
    EXT1,
    PC,
    COMPONENT;
}
