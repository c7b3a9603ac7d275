/*
 * Four inputs, taken by RemoteController.selectHdmiInput to pick one.
 */
package com.draviria.remote.service;

/** The TV's HDMI inputs, in order: the ordinal plus one is the number of HDMI key presses. */
public enum HdmiPort {
    HDMI1, HDMI2, HDMI3, HDMI4
}
