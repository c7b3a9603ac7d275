/*
 * One constant: the smarttv_channels folder path under external storage, computed when the class
 * loads.
 */
package com.draviria.remote.util;

import android.os.Environment;

import java.io.File;

public abstract class StoragePaths {
    public final static String channelsDirectory = Environment.getExternalStorageDirectory() + File.separator
            + "smarttv_channels";
}
