/*
 * Forwards warnings and errors to Android's Log only while AnyMoteManager.debugMode is true;
 * otherwise the messages are dropped.
 */
package com.welvivio.anymotesdk.util;

import android.util.Log;

import com.welvivio.anymotesdk.AnyMoteManager;

public class Logger   {
    public static final StringBuffer buffer = new StringBuffer();
    public static void warning(String tag, String message) {
        if (AnyMoteManager.debugMode) {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (AnyMoteManager.debugMode) {
            Log.e(tag, message);
        }
    }
}
