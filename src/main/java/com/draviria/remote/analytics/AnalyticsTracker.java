/*
 * Sends app usage events to Firebase Analytics through static methods that all share one enabled
 * flag. The tracker field stays null until initialize runs. initialize reads the stored
 * preference, which defaults to true, and passes it to Firebase's collection switch.
 * setTrackingEnabled also needs initialize to have run first, because it calls the tracker
 * directly. Log calls made before initialize send nothing, because enabled starts false. Every log
 * method returns without sending while the flag is false. Related actions share one event name and
 * are told apart by a "function" or "mode" parameter.
 */
package com.draviria.remote.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.remote.device.BaseItem;
import com.draviria.remote.device.Device;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

    //------------------------------------------------------------------------
    private static FirebaseAnalytics tracker;
    /**
     * In-memory copy of the stored preference. It is false until initialize runs, and every log
     * method checks it before touching tracker.
     */
    private static boolean enabled;

    //------------------------------------------------------------------------
    public static void initialize(Context context) {
        tracker = FirebaseAnalytics.getInstance(context);
        // The flag is set before the collection call so that both always agree after initialize.
        enabled = isTrackingEnabled(context);

        tracker.setAnalyticsCollectionEnabled(enabled);
    }

    public static boolean isTrackingEnabled(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // This key is also written by setTrackingEnabled. A missing key counts as enabled, so
        // fresh installs track by default.
        return prefs.getBoolean("key_tracker_enabled", true);
    }

    public static void setTrackingEnabled(Context context, boolean enable) {
        // The disable event must go out while enabled is still true, because logTrackingDisabled
        // only sends when the flag is set. Example: going from true to false sends {"enabled":
        // false}, then turns collection off. Going from false to false sends nothing.
        if (!enable) {
            logTrackingDisabled();
        }

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_tracker_enabled", enable);
        // apply writes asynchronously, but the static flag below changes at once, so this process
        // sees the new value immediately.
        editor.apply();

        enabled = enable;

        tracker.setAnalyticsCollectionEnabled(enabled);

        // By this point the flag is already true, so logTrackingEnabled sends. This holds whatever
        // the previous state was.
        if (enable) {
            logTrackingEnabled();
        }
    }

    /**
     * Only called from setTrackingEnabled, before the flag changes. It logs the "Analytics" event
     * with enabled=false.
     */
    private static void logTrackingDisabled() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putBoolean("enabled", false);

            tracker.logEvent("Analytics", params);
        }
    }

    /**
     * Only called after the flag was set true, so its guard always passes on that path.
     */
    private static void logTrackingEnabled() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putBoolean("enabled", true);

            tracker.logEvent("Analytics", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logBackendContentOpened(BaseItem.DataType dataType) {
        // Records which backend content type was opened, using the data type's name as the
        // "opened" value.
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("opened", dataType.getDataName());

            tracker.logEvent("BackendContent", params);
        }
    }

    public static void logBackendContentClicked(
            BaseItem.DataType dataType, String clickedItem) {
        // A null or empty item is skipped entirely. Otherwise the value joins the data name and
        // item with "_". Example: data name "news" and item "42" give "news_42".
        if (enabled && !TextUtils.isEmpty(clickedItem)) {
            Bundle params = new Bundle();
            params.putString("clicked", dataType.getDataName() + "_" + clickedItem);

            tracker.logEvent("BackendContent", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logTaskerPlugInUsed() {
        if (enabled) {
            // A null Bundle logs the event with no parameters.
            tracker.logEvent("TaskerPlugIn", null);
        }
    }

    /**
     * All four Wearable events share one name and differ only in the "function" value.
     */
    public static void logWearableStarted() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "started");

            tracker.logEvent("Wearable", params);
        }
    }

    public static void logWearableSetup() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "setup");

            tracker.logEvent("Wearable", params);
        }
    }

    public static void logWearableChannelClicked() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "channel_clicked");

            tracker.logEvent("Wearable", params);
        }
    }

    public static void logWearableButtonClicked() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "button_clicked");

            tracker.logEvent("Wearable", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logInAppBillingUsed() {
        if (enabled) {
            tracker.logEvent("InAppBilling", null);
        }
    }

    public static void logWakeOnLanUsed() {
        if (enabled) {
            tracker.logEvent("WakeOnLan", null);
        }
    }

    //------------------------------------------------------------------------
    public static void logTvCommandExtIr(String extIrName) {
        // Stores the fixed mode "ext_IR" together with the external IR device name under "device".
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("mode", "ext_IR");
            params.putString("device", extIrName);

            tracker.logEvent("TVCommand", params);
        }
    }

    public static void logTvCommandInfraRed() {
        if (enabled) {
            Bundle params = new Bundle();
            // The mode is the bare INFRA_RED letter. logTvCommandSeries appends "Series" to a
            // letter instead.
            params.putString("mode", Device.DeviceType.INFRA_RED.getLetter());

            tracker.logEvent("TVCommand", params);
        }
    }

    public static void logTvCommandSeries(Device.DeviceType deviceType) {
        if (enabled) {
            // Example: a device type whose letter is "X" logs mode "XSeries".
            String mode = deviceType.getLetter() + "Series";

            Bundle params = new Bundle();
            params.putString("mode", mode);

            tracker.logEvent("TVCommand", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logExternalIrSetupStarted(String extIrName) {
        // The three ExternalIR events carry the same device name and differ only in the "function"
        // value.
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "setup_started");
            params.putString("device", extIrName);

            tracker.logEvent("ExternalIR", params);
        }
    }

    public static void logExternalIrSetupAborted(String extIrName) {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "setup_abort");
            params.putString("device", extIrName);

            tracker.logEvent("ExternalIR", params);
        }
    }

    public static void logExternalIrSetupDone(String extIrName) {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "setup_done");
            params.putString("device", extIrName);

            tracker.logEvent("ExternalIR", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logSmartBarUsed() {
        if (enabled) {
            tracker.logEvent("SmartBar", null);
        }
    }

    //------------------------------------------------------------------------
    public static void logMultiTouchPad() {
        if (enabled) {
            tracker.logEvent("MultiTouchPad", null);
        }
    }

    /**
     * Uses the same event name as logMultiTouchPad, but adds the selected pad id as an int
     * "pad_id".
     */
    public static void logMultiTouchPadSelected(int modeId) {
        if (enabled) {
            Bundle params = new Bundle();
            params.putInt("pad_id", modeId);

            tracker.logEvent("MultiTouchPad", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logNetworkAutomatic() {
        // Automatic and manual connections share the "NetworkConnection" event and differ only in
        // "mode".
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("mode", "automatic");

            tracker.logEvent("NetworkConnection", params);
        }
    }

    public static void logNetworkManual() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("mode", "manual");

            tracker.logEvent("NetworkConnection", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logTutorialStarted() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "start_tutorial");

            tracker.logEvent("Tutorial", params);
        }
    }

    /**
     * The page the user left on is recorded as the int "tutorial_page".
     */
    public static void logTutorialCancelled(int tutorialPage) {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "cancel_tutorial");
            params.putInt("tutorial_page", tutorialPage);

            tracker.logEvent("Tutorial", params);
        }
    }

    public static void logTutorialFinished() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "finish_tutorial");

            tracker.logEvent("Tutorial", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logIconSearchUsed() {
        // Icon search is logged under the broader "Channels" event, with a "function" value.
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "icon_search");

            tracker.logEvent("Channels", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logImportChannels() {
        if (enabled) {
            tracker.logEvent("ImportChannels", null);
        }
    }

    //------------------------------------------------------------------------
    public static void logVoiceAssistantUsed() {
        if (enabled) {
            tracker.logEvent("VoiceAssistant", null);
        }
    }

    //------------------------------------------------------------------------
    public static void logAppWidgetUsed() {
        if (enabled) {
            tracker.logEvent("AppWidget", null);
        }
    }

    //------------------------------------------------------------------------
    public static void logSmartZapStarted() {
        // The start, pause and stop events share "SmartZap" and differ only in "function".
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "start");

            tracker.logEvent("SmartZap", params);
        }
    }

    public static void logSmartZapPaused() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "pause");

            tracker.logEvent("SmartZap", params);
        }
    }

    public static void logSmartZapStopped() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "stop");

            tracker.logEvent("SmartZap", params);
        }
    }

    //------------------------------------------------------------------------
    public static void logRateAppOpened() {
        // The four rate-app outcomes share "RateApp" and differ only in "function".
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "open");

            tracker.logEvent("RateApp", params);
        }
    }

    public static void logRateAppRated() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "rate");

            tracker.logEvent("RateApp", params);
        }
    }

    public static void logRateAppSkipped() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "skip");

            tracker.logEvent("RateApp", params);
        }
    }

    public static void logRateAppDisabled() {
        if (enabled) {
            Bundle params = new Bundle();
            params.putString("function", "disable");

            tracker.logEvent("RateApp", params);
        }
    }

}
