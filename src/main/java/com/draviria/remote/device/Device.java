/*
 * Base type for a controllable TV: it holds the host name, IP and MAC address, a TV type and a
 * key-mapping type, and leaves connecting, sending keys and sending text to subclasses.
 * getDeviceForType maps a DeviceType to the matching subclass, and parseTvTypeFromString derives a
 * DeviceType from a model string through getTypeForLetter. Devices compare equal when they are the
 * same class with the same IP address, and hashCode follows the same rule.
 */
package com.draviria.remote.device;

import android.content.Context;
import android.text.TextUtils;

import com.draviria.remote.tv.RemoteKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Device {

    /**
     * Matches any string containing digits, one word character, then more digits; only such
     * strings reach the letter lookup.
     */
    private static final String SAMSUNG_TV_MODEL = ".*\\d+\\w\\d+.*";

    /**
     * Starts equal to tvType in each subclass constructor but can be changed by setKeyMappingType;
     * CSeriesDevice checks it for F_SERIES when adjusting keys.
     */
    protected DeviceType keyMappingType;

    private String hostName;
    private String ipAddress;
    private String macAddress;

    protected DeviceType tvType;

    public abstract boolean canTurnDeviceOn();

    public abstract void connect(Context context) throws IOException;

    /**
     * Copies only the three address fields; tvType and keyMappingType stay as the subclass
     * constructor set them, and a null argument leaves everything unchanged.
     */
    public void copy(Device device) {
        if (device != null) {
            hostName = device.getHostName();
            ipAddress = device.getIpAddress();
            macAddress = device.getMacAddress();
        }
    }

    public abstract void disconnect();

    /**
     * Returns a new device with no addresses set, and UNKNOWN yields null, so callers must check
     * the result. Several series share one class, e.g. D_SERIES gets a CSeriesDevice.
     */
    public static Device getDeviceForType(DeviceType tvType) {
        Device device = null;
        switch (tvType) {
            case C_SERIES:
            case D_SERIES:
            case E_SERIES:
            case F_SERIES:
                device = new CSeriesDevice();
                break;
            case B_SERIES:
                device = new BSeriesDevice();
                break;
            case INFRA_RED:
                device = new InfraRedDevice();
                break;
            case K_SERIES:
            case M_SERIES:
                device = new RemoteChannelDevice(tvType);
                break;
            case M2018_SERIES:
            case N_SERIES:
            case Q_SERIES:
                device = new SecureRemoteDevice(tvType);
                break;
            case UNKNOWN:
            default:
                break;
        }

        return device;
    }

    public static Device getIRDevice() {
        return new InfraRedDevice();
    }

    /**
     * Builds a new list on every call with all series except UNKNOWN and INFRA_RED, in enum
     * declaration order.
     */
    public static List<DeviceType> getNetworkDeviceTypes() {
        ArrayList<DeviceType> networkDevices = new ArrayList<>();
        networkDevices.add(DeviceType.B_SERIES);
        networkDevices.add(DeviceType.C_SERIES);
        networkDevices.add(DeviceType.D_SERIES);
        networkDevices.add(DeviceType.E_SERIES);
        networkDevices.add(DeviceType.F_SERIES);
        networkDevices.add(DeviceType.K_SERIES);
        networkDevices.add(DeviceType.M_SERIES);
        networkDevices.add(DeviceType.M2018_SERIES);
        networkDevices.add(DeviceType.N_SERIES);
        networkDevices.add(DeviceType.Q_SERIES);
        return networkDevices;
    }

    /**
     * Compares case-insensitively against each series letter and the aliases ES, KS, KU and MU,
     * and the first match wins. "M" resolves to M_SERIES, never M2018_SERIES, and no input yields
     * N_SERIES; anything unmatched, including an empty string, gives UNKNOWN.
     */
    private static DeviceType getTypeForLetter(String letter) {
        DeviceType tvType = DeviceType.UNKNOWN;

        if (DeviceType.B_SERIES.getLetter().equalsIgnoreCase(letter)) {
            tvType = DeviceType.B_SERIES;
        } else if (DeviceType.C_SERIES.getLetter().equalsIgnoreCase(
                letter)) {
            tvType = DeviceType.C_SERIES;
        } else if (DeviceType.D_SERIES.getLetter().equalsIgnoreCase(
                letter)) {
            tvType = DeviceType.D_SERIES;
        } else if (DeviceType.E_SERIES.getLetter().equalsIgnoreCase(
                letter)
                || "ES".equalsIgnoreCase(letter)) {
            tvType = DeviceType.E_SERIES;
        } else if (DeviceType.F_SERIES.getLetter().equalsIgnoreCase(
                letter)) {
            tvType = DeviceType.F_SERIES;
        } else if (DeviceType.K_SERIES.getLetter().equalsIgnoreCase(
                letter)
                || "KS".equalsIgnoreCase(letter)
                || "KU".equalsIgnoreCase(letter)) {
            tvType = DeviceType.K_SERIES;
        } else if (DeviceType.M_SERIES.getLetter().equalsIgnoreCase(
                letter)
                || "MU".equalsIgnoreCase(letter)) {
            tvType = DeviceType.M_SERIES;
        } else if (DeviceType.Q_SERIES.getLetter().equalsIgnoreCase(
                letter)) {
            tvType = DeviceType.Q_SERIES;
        }

        return tvType;
    }

    public static DeviceType parseTvTypeFromString(String modelName) {
        DeviceType tvType = DeviceType.UNKNOWN;

        if (!TextUtils.isEmpty(modelName)) {
            String trimmedValue = modelName.trim();
            if (trimmedValue.matches(SAMSUNG_TV_MODEL)) {
                // Splitting on single digits turns "AB40KS7000" into ["AB", "", "KS"], because
                // trailing empty strings are dropped; scanning from the end, "KS" is the first
                // piece of at most two characters, so the result is K_SERIES.
                String[] splitArray = trimmedValue.split("\\d");
                for (int index = splitArray.length - 1; index >= 0; index--) {
                    // Empty pieces between adjacent digits also pass this test: "AB401XYZ" skips
                    // "XYZ" and stops at an empty piece, which maps to UNKNOWN.
                    if (splitArray[index].length() <= 2) {
                        tvType = getTypeForLetter(splitArray[index].trim());
                        break;
                    }
                }
            }
        }

        return tvType;
    }

    /**
     * Identity rests on class and IP address alone: two CSeriesDevice objects with the same IP are
     * equal even if their host names or MACs differ, while devices of different subclasses never
     * are.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Device other = (Device) obj;
        if (ipAddress == null) {
            if (other.ipAddress != null)
                return false;
        } else
        if (!ipAddress.equals(other.ipAddress))
            return false;
        return true;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public DeviceType getKeyMappingType() {
        return keyMappingType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public DeviceType getTVDeviceType() {
        return tvType;
    }

    public boolean hasIPAddress() {
        return !TextUtils.isEmpty(ipAddress);
    }

    public boolean hasMacAddress() {
        return !TextUtils.isEmpty(macAddress);
    }

    /**
     * Hashes only ipAddress, with null counting as 0, to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((ipAddress == null) ? 0 : ipAddress.hashCode());
        return result;
    }

    public boolean isInfraRedDevice() {
        return DeviceType.INFRA_RED.equals(getTVDeviceType());
    }

    public abstract void sendKey(RemoteKey key) throws IOException;

    public abstract void sendText(String text) throws IOException;

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setKeyMappingType(DeviceType tvType) {
        keyMappingType = tvType;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Each constant has a match letter used by getTypeForLetter and a display description; UNKNOWN
     * and INFRA_RED have null descriptions.
     */
    public enum DeviceType {
        B_SERIES("B", "B Series"),
        C_SERIES("C", "C Series"),
        D_SERIES("D", "D Series"),
        E_SERIES("E", "E Series"),
        F_SERIES("F", "F Series"),
        K_SERIES("K", "K Series"),
        UNKNOWN("XXX", null),
        INFRA_RED("IR", null),
        M_SERIES("M", "M Series"),
        /**
         * Shares the letter M with M_SERIES, so it is reached only by passing the type directly,
         * not by parsing a model string.
         */
        M2018_SERIES("M", "M Series 2018"),
        N_SERIES("N", "N Series"),
        Q_SERIES("Q", "Q Series");

        private String description;
        private String letter;

        DeviceType(String letter, String description) {
            this.letter = letter;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getLetter() {
            return letter;
        }

    }
}
