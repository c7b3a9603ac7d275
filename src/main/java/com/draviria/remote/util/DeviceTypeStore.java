package com.draviria.remote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.remote.tv.DeviceCategory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Service class to store remote control data like device type specific channel
 * list and selection status.
 */
public class DeviceTypeStore {
    /**
     * Remove all stored data.
     * 
     * @param context
     *            The application context.
     */
    public static void clearAll(Context context) {
        // Only these four categories are cleared. Each call removes both the enabled flag and the
        // channel file.
        deleteChannelData(context, DeviceCategory.TV);
        deleteChannelData(context, DeviceCategory.CABLE_BOX);
        deleteChannelData(context, DeviceCategory.HIFI);
        deleteChannelData(context, DeviceCategory.MEDIA);
    }

    /**
     * Save the enabled/disabled status for a device.
     * 
     * @param context
     *            The application context.
     * @param type
     *            The related device type.
     * @param value
     *            The status to be set.
     */
    public static void setDeviceFlag(Context context, DeviceCategory type, boolean value) {
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The enum name serves as both the preference key and the channel file name. Renaming a
        // constant leaves its old data unreachable.
        sharedPrefEditor.putBoolean(type.name(), value);
        sharedPrefEditor.commit();
    }

    /**
     * Store data for the given device type. Write errors are ignored.
     * 
     * @param context
     *            The application context.
     * @param type
     *            The device type.
     * @param data
     *            The channel list keys to be saved.
     */
    public static void saveChannelData(Context context, DeviceCategory type, byte[] data) {
        // Null or empty data writes nothing and leaves any earlier file in place.
        if (data != null && data.length > 0) {
            String fileName = type.name();
            try {
                // MODE_PRIVATE replaces an existing file rather than appending to it.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                fos.write(data);
                fos.flush();
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Retrieves channel data from storage.
     * 
     * @param context
     *            The application context.
     * @param type
     *            The device type related to the channel data.
     * @return The channel data as byte array or null.
     * @throws FileNotFoundException
     *             If file was not written.
     */
    public static byte[] loadChannelData(Context context, DeviceCategory type) throws FileNotFoundException {
        byte[] buffer = null;
        // Throws FileNotFoundException when nothing was saved for this type. A read error after
        // the file opens returns null.
        FileInputStream inputStream = context.openFileInput(type.name());

        try {
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();

            // Reads in 1024-byte chunks.
            byte[] chunk = new byte[1024];
            int n;
            while ((n = inputStream.read(chunk)) != -1) {

                byteArrayOut.write(chunk, 0, n);

            }

            buffer = byteArrayOut.toByteArray();
        } catch (IOException e) {
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return buffer;
    }

    /**
     * Indicates whether the device is enabled as target device for remote
     * control
     * 
     * @param context
     *            The application context.
     * @param type
     *            The device type in question.
     * @return true, if device is enabled.
     */
    public static boolean isDeviceEnabled(Context context, DeviceCategory type) {
        // Defaults to true, so a type with no stored flag counts as enabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(type.name(), true);
    }

    /**
     * Removes the data stored for the device type.
     * 
     * @param context
     *            The application context.
     * @param type
     *            The device type in question.
     * 
     * @return true, if all information could be removed successfully.
     * 
     */
    public static boolean deleteChannelData(Context context, DeviceCategory type) {
        // The flag is removed even when no file exists. The return value reflects only the file
        // deletion.
        removeDeviceFlag(context, type);
        return context.deleteFile(type.name());
    }

    /**
     * Remove the enabled/disabled status for a device.
     * 
     * @param context
     *            The application context.
     * @param type
     *            The related device type.
     */
    private static void removeDeviceFlag(Context context, DeviceCategory type) {
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.remove(type.name());
        sharedPrefEditor.commit();
    }
}
