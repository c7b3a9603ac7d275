package com.draviria.remote.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Utility for common App functions.
 */
public class AppUtils {

    /**
     * Returned when the package info cannot be read.
     */
    private final static String DEFAULT_VERSION_NAME = "";
    private final static String PREF_APP_ID = "APP_ID";
    private final static String PREF_PRIVACY_SHOWN = "DATA_PRIVACY_POLICY_SHOWN";
    private final static String PREF_WEARABLE_SETUP = "WEARABLE_SETUP";

    public static Intent getLaunchIntent(Context c, String pkg) {
        return c.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    /**
     * Forces landscape on tablets and portrait on phones, but only when the current orientation
     * differs. Otherwise the requested orientation is left unchanged.
     */
    public static void adjustOrientation(Activity activity) {
        // Get the current orientation of the device
        final int orientation = activity.getResources().getConfiguration().orientation;

        if (isTablet(activity)) {

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }

    }

    /**
     * Does nothing when the package has no launch activity.
     */
    public static void launchApp(Activity activity, ApplicationInfo pkg) {
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(pkg.packageName);
        if (launchIntent != null) {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            activity.startActivity(launchIntent);
        }
    }

    /**
     * Reorders a single channel in the database
     *
     * @param context
     *            application context
     * @param from
     *            current order of the channel
     * @param to
     *            order this channel should get
     */
    public static void reorderChannels(Context context, int from, int to) {
        // 'from' and 'to' are row positions in the cursor sorted by channel_order. The shifted
        // rows receive their position minus or plus one as their new order, so this assumes orders
        // run 0, 1, 2, ... in step with positions.
        if (from == to) {
            return;
        }
        Uri uri = ChannelProvider.CONTENT_URI;
        ContentValues update;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentResolver resolver = context.getContentResolver();
        Cursor query = context.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null,
                "channel_order");
        if (query != null) {
            update = new ContentValues();
            String[] arg = new String[1];
            int orderColumn = query.getColumnIndexOrThrow("channel_order");
            int idColumn = query.getColumnIndexOrThrow("_id");
            long remainingOrder = 0;

            // move forward
            if (from < to) {
                // Example: from=1, to=3. Row 1 takes row 3's order, and rows 2 and 3 get orders 1
                // and 2.
                query.moveToPosition(to);
                remainingOrder = query.getLong(orderColumn);
                query.moveToPosition(from);
                update.put("channel_order", remainingOrder);
                arg[0] = query.getString(idColumn);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(update).withSelection("_id=?", arg)
                        .build());

                // shift others to the begin of the list
                for (int i = from + 1; i <= to; i++) {
                    query.moveToPosition(i);
                    update.put("channel_order", i - 1);
                    arg[0] = query.getString(idColumn);
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(update)
                            .withSelection("_id=?", arg).build());
                }

                // move backward
            } else if (from > to) {
                // Example: from=3, to=1. Row 3 takes row 1's order, and rows 2 and 1 get orders 3
                // and 2.
                query.moveToPosition(to);
                remainingOrder = query.getLong(orderColumn);
                query.moveToPosition(from);

                // paste
                update.put("channel_order", remainingOrder);
                arg[0] = query.getString(idColumn);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(update).withSelection("_id=?", arg)
                        .build());

                // move others back
                for (int i = from - 1; i >= to; i--) {
                    query.moveToPosition(i);
                    update.put("channel_order", i + 1);
                    arg[0] = query.getString(idColumn);
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(update)
                            .withSelection("_id=?", arg).build());

                }

            }
            if (!operations.isEmpty()) {
                try {
                    // All updates go in one applyBatch call. Observers of the channel URI are
                    // notified only after it returns without an exception. The authority string
                    // must match the provider's.
                    resolver.applyBatch("com.draviria.remote.provider.ChannelProvider", operations);
                    context.getContentResolver().notifyChange(ChannelProvider.CONTENT_URI, null);
                } catch (Exception e) {

                }
            }
            operations.clear();
            query.close();
        }

    }

    /**
     * Hide the system keyboard for the specified view
     */
    public static void hideKeyboard(Context context, TextView textEdit) {
        // A null view or context makes this a no-op.
        if (textEdit != null && context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
        }

    }

    public static void sendFeedbackEmail(Context context, String subjectSuffix, String mimeType,
                                         String email, String attachment) {
        // Resource Ids from App.
        String subject = context.getString(R.string.about_email_subject);
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType(mimeType);

        // add optional destination email address
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        }
        StringBuilder builder = new StringBuilder();
        builder.append(subject);
        if (!TextUtils.isEmpty(subjectSuffix)) {
            builder.append(" ");
            builder.append(subjectSuffix);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, builder.toString());

        if (!TextUtils.isEmpty(attachment)) {
            // The authority must match the FileProvider declared for the app, and the file must
            // lie under a path it exposes. Otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, "com.draviria.remote.provider.FileProvider", new File(attachment));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        try {
            final Intent emailChooser = Intent.createChooser(intent,
                    context.getString(R.string.about_email_chooser_title));
            emailChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when firing from a non-activity context.
            context.startActivity(emailChooser);
        } catch (ActivityNotFoundException e) {
            // Cannot send email. No Mail app available!
        }
    }

    /**
     * Check whether Bluetooth is enabled.
     *
     * @return true, if Bluetooth is enabled
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth, which is reported as disabled.
        return ((btAdapter != null) && btAdapter.isEnabled());
    }

    /**
     * Check whether Wifi is connected.
     *
     * @param context
     * @return true, if Wifi is connected
     */

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifi.isConnected();
    }

    /**
     * Utility method for substring search.
     *
     * @param str
     * @param searchStr
     * @return true in case of a match, the str contains searchStr ignoring case
     * @return true in case any parameter is null
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        // Null on either side counts as a match, so a null search string matches every item.
        if (str == null || searchStr == null) {
            return true;
        }

        // Both sides are lowercased with the default locale.
        return str.toLowerCase().contains(searchStr.toLowerCase());
    }

    /**
     * Returns the current android API version.
     * 
     * @return The API version.
     */
    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Open a given URL in a browser.
     *
     * @param context
     * @param url
     */
    public static void openUrl(Context context, String url) {
        // Null or empty URLs are ignored, and so is the case where no app handles the intent.
        if (!TextUtils.isEmpty(url)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(browserIntent);
            } catch (final ActivityNotFoundException e) {

            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection that is still being set up counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Get the version string of the app
     *
     * @param context
     *            Android context.
     * @return App version name or empty string
     */
    public static String getAppVersionName(Context context) {
        String version = DEFAULT_VERSION_NAME;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (final Exception e) {

        }
        return version;
    }

    /**
     * Get the app type that is used for backend operations.
     * 
     * @param context
     *            Android context.
     * @return the identifier for the app type.
     */
    public static String getAppType(Context context) {
        return context.getString(R.string.app_type);
    }

    /**
     * Get a unique ID for the app. The ID is created once the app is used
     * initially.
     * 
     * @param context
     *            Android context.
     * 
     * @return the app ID as a string.
     */
    public static String getOrCreateAppId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String id = prefs.getString(PREF_APP_ID, null);

        // An empty stored value is treated like a missing one and regenerated. After the first
        // call, the same id is returned until app data is cleared.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();

            // apply() writes in the background. The id is returned at once from memory.
            prefs.edit().putString(PREF_APP_ID, id).apply();
        }

        return id;
    }

    /**
     * Indicates whether the data privacy policy was shown already.
     * 
     * @param context
     *            The application context.
     * @return true, if policy has ben shown.
     */
    public static final boolean isPrivacyPolicyShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PRIVACY_SHOWN, false);
    }

    /**
     * Mark the privacy policy display done.
     * 
     * @param context
     *            The application context.
     */
    public static final void setPrivacyPolicyShown(Context context) {
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean(PREF_PRIVACY_SHOWN, true);
        // commit() writes synchronously, so the flag is on disk when this returns.
        sharedPrefEditor.commit();
    }

    /**
     * Indicates whether the wear setup was shown.
     *
     * @param context
     *            The application context.
     * @return true, if setup is dones.
     */
    public static final boolean isWearableSetupDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_WEARABLE_SETUP, false);
    }

    /**
     * Mark the wearable setup done
     *
     * @param context
     *            The application context.
     */
    public static final void setWearableSetupDone(Context context) {
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean(PREF_WEARABLE_SETUP, true);
        sharedPrefEditor.commit();
    }

    /**
     * Open the app page in the Play store. The application first tries to
     * do this with the app, then it will switch to web-page.
     * 
     * @param context
     *            Context to start the Activity.
     */
    public static void openAppInStore(Context context) {
        // The running package name is used as the store listing id.
        final String appName = context.getPackageName();
        try {
            // The market scheme needs a store app. Without one, startActivity throws
            // ActivityNotFoundException and the web page is opened instead.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
            // NEW_TASK allows starting from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Indicates whether the app runs on a tablet device.
     * 
     * @param context
     *            Context used to retrieve the resource with wide screen flag.
     * @return true, if the device is a tablet.
     */
    public static boolean isTablet(Context context) {
        // Read from a boolean resource, so the value can differ per resource configuration.
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Indicates whether the orientation corresponds to the device type.
     * 
     * @param context
     *            Context used to retrieve the resource with wide screen flag.
     * @return boolean whether the orientation corresponds to the device type.
     */
    public static boolean isExpectedOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;

        // Any orientation other than the two checked here, such as undefined, counts as
        // unexpected.
        return (isTablet(context) && orientation == Configuration.ORIENTATION_LANDSCAPE)
                || (!isTablet(context) && orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Any result other than SUCCESS, including one that only asks for an update, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
    
}
