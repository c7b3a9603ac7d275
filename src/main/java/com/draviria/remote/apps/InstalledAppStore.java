/*
 * Contract for picking installed apps, listing them, and remembering one app per string key.
 */
package com.draviria.remote.apps;

import android.content.pm.ApplicationInfo;

import java.util.List;

public interface InstalledAppStore {

    ApplicationInfo getSavedApp(String key);

    void saveAppForKey(ApplicationInfo app, String key);

    void clearSavedApp(String key);

    void refreshInstalledApps();

    List<ApplicationInfo> getInstalledApps();

}
