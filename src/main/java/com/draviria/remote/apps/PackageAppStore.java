/*
 * Keeps an in-memory list of installed apps and remembers chosen apps by package name in default
 * shared preferences, one preference key per slot. refreshInstalledApps fills the list from the
 * PackageManager, leaving out system apps and this app. getSavedApp resolves a stored package name
 * only against that list. It therefore returns null before the first refresh, and also when the
 * saved app is missing from the list. getInstalledApps returns the live list itself, which the
 * next refresh clears and refills in place.
 */
package com.draviria.remote.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PackageAppStore implements InstalledAppStore {

    //---------------------------------------------------------------------------------------------
    private Context context;
    /**
     * Starts empty and is only filled by refreshInstalledApps. The same list object is handed out
     * by getInstalledApps.
     */
    private List<ApplicationInfo> installedApps;

    //---------------------------------------------------------------------------------------------
    public PackageAppStore(Context context) {
        this.context = context;
        this.installedApps = new ArrayList<>();
    }

    private boolean isSystemApp(ApplicationInfo appInfo) {
        // Tests the FLAG_SYSTEM bit. Any app carrying it is left out of the list.
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public ApplicationInfo getSavedApp(String key) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key gives "", which the next check treats as no saved app.
            String savedPackage = prefs.getString(key, "");
            if (!TextUtils.isEmpty(savedPackage)) {
                if (installedApps != null && !installedApps.isEmpty()) {
                    for (ApplicationInfo installedApp : installedApps) {
                        // Linear search by package name; the first match wins.
                        if (savedPackage.equals(installedApp.packageName)) {
                            return installedApp;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void refreshInstalledApps() {
        PackageManager pm = context.getPackageManager();
        // Used to leave this app itself out of the list, so it can never be picked.
        String myPackageName = context.getPackageName();

        final List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // Copy only non-system packages, other than this app, to our target list.
        installedApps.clear();
        for (ApplicationInfo packageInfo : packages) {
            if (!isSystemApp(packageInfo)) {
                if (!myPackageName.equals(packageInfo.packageName)) {
                    installedApps.add(packageInfo);
                }
            }
        }
    }

    @Override
    public void saveAppForKey(ApplicationInfo app, String key) {
        if (app != null && !TextUtils.isEmpty(key)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Only the package name is stored. getSavedApp maps it back to an ApplicationInfo from
            // the current list.
            editor.putString(key, app.packageName);
            editor.apply();
        }
    }

    @Override
    public List<ApplicationInfo> getInstalledApps() {
        return installedApps;
    }

    @Override
    public void clearSavedApp(String key) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Removing the key reads back in getSavedApp the same as an empty value: null.
            editor.remove(key);
            editor.apply();
        }
    }

}
