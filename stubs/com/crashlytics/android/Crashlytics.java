// Stand-in for com.crashlytics.android.Crashlytics (the crash-reporting kit given to Fabric), which cannot be had here.
package com.crashlytics.android;

/**
 * Empty here, with none of the kit's methods.
 */
public class Crashlytics {
}
