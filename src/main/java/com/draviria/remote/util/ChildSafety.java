package com.draviria.remote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Child Safety feature.
 */
public class ChildSafety {

    /**
     * Currently saved pin code.
     */
    public static final String KEY_CHILD_SAFETY_PIN_CODE = "child_safety_pin_code";

    /**
     * Flag is set while entering child safety.
     */
    private static final String KEY_CHILD_SAFETY_PRE_ENTER = "child_safety_pre_enter";

    /**
     * Flag is set after use of child safety and can be resolved by logout of
     * app.
     */
    private static final String KEY_CHILD_SAFETY_POST_ENTER = "child_safety_post_enter";

    /**
     * Set the Pin code for Child Safety.
     * 
     * @param context
     *            The application context.
     * @param value
     *            The new pin code.
     */
    public static final void setPinCode(Context context, String value) {
        // Stored as given, with commit(), so it is on disk when this returns. Passing null removes
        // the key, and hasPinCode then reports no pin.
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putString(KEY_CHILD_SAFETY_PIN_CODE, value);
        sharedPrefEditor.commit();
    }

    /**
     * Set the internal flag in order to indicate that user is in process of
     * entering Child Safety.
     * 
     * @param context
     *            The application context.
     * @param value
     *            flag vale.
     */
    public static final void setPreEnterFlag(Context context, boolean value) {
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean(KEY_CHILD_SAFETY_PRE_ENTER, value);
        sharedPrefEditor.commit();
    }

    /**
     * Is the internal flag set that indicates, that user is in process of entering
     * Child Safety.
     * 
     * @param context
     *            The application context.
     * @return true, if flag is set.
     */
    public static boolean isPreEnterFlag(Context context) {
        // Defaults to false when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_CHILD_SAFETY_PRE_ENTER, false);
    }

    /**
     * Set the internal flag in order to indicate that user has finished the usage of
     * Child Safety.
     * 
     * @param context
     *            The application context.
     * @param value
     *            flag vale.
     */
    public static final void setPostEnterFlag(Context context, boolean value) {
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEditor.putBoolean(KEY_CHILD_SAFETY_POST_ENTER, value);
        sharedPrefEditor.commit();
    }

    /**
     * Is the internal flag set that indicates, that user has finished the usage of
     * Child Safety.
     * 
     * @param context
     *            The application context.
     * @return true, if flag is set.
     */
    public static boolean isPostEnterFlag(Context context) {
        // Defaults to false when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_CHILD_SAFETY_POST_ENTER, false);
    }

    /**
     * Retrieve the pin code currently set. Default is empty string.
     * 
     * @param context
     *            The application context.
     * @return The stored pin code.
     */
    public static final String getPinCode(Context context) {
        // An unset pin returns an empty string, which hasPinCode treats the same as no pin.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CHILD_SAFETY_PIN_CODE, "");
    }

    /**
     * Indicates whether a non-empty pin code is set.
     * 
     * @param context
     *            The application context.
     */
    public static final boolean hasPinCode(Context context) {
        // A missing pin and an empty pin both count as none.
        return !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CHILD_SAFETY_PIN_CODE, null));
    }

}
