/*
 * Extends the base application with UI helpers, an installed-app store and a bitmap cache sized
 * from the device memory class. onCreate first lets the base class build its services. It then
 * adds the smart bar, blur helper and app store, sizes the cache, creates the channels directory
 * and starts analytics. MultiDex is installed while the base context is attached, before onCreate
 * runs. On low memory the cache keeps a third of its limit and is emptied.
 */
package com.draviria.remote;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.apps.InstalledAppStore;
import com.draviria.remote.apps.PackageAppStore;
import com.draviria.remote.util.BlurHelper;
import com.draviria.remote.util.BitmapCache;
import com.draviria.remote.util.StoragePaths;
import com.draviria.remote.ui.smartbar.SmartActionBarServiceImpl;
import com.draviria.remote.ui.smartbar.SmartBarController;
import com.draviria.remote.ui.smartbar.OverlaySmartBarController;
import com.welvivio.anymotesdk.wifi.Discovery;

import java.io.File;

public class RemoteApplication extends BaseApplication {

    private BlurHelper blurHelper;
    private OverlaySmartBarController smartBar;
    private InstalledAppStore appStore;

    private void initCache() {
        ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memClass = mgr.getMemoryClass();
        // getMemoryClass is in megabytes, so a class of 128 gives 134217728 and the cache is given
        // half of that, 67108864.
        int cacheSize = 1024 * 1024 * memClass;
        cache = new BitmapCache(cacheSize / 2);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public void ensureDataDir() {
        File f = new File(StoragePaths.channelsDirectory);
        if (!f.exists()) {
            // mkdir creates only the last directory level and its result is ignored, so the
            // directory stays absent if its parent is missing.
            f.mkdir();
        }
    }

    public BlurHelper getBlurHelper() {
        return blurHelper;
    }

    public SmartBarController getSmartBar() {
        return smartBar;
    }

    public InstalledAppStore getAppStore() {
        return appStore;
    }

    @Override
    public void onCreate() {
        try {
            // Loading the class by name runs its static initializer before the base services are
            // built; a missing class is silently ignored.
            Class.forName("com.draviria.remote.util.BackgroundTask");
        }
        catch (ClassNotFoundException e) {}
        super.onCreate();
        // Set after super.onCreate, so the services built in the base class are created before
        // this flag is turned off.
        Discovery.enabled = false;
        smartBar = new OverlaySmartBarController(this, SmartActionBarServiceImpl.class);
        blurHelper = new BlurHelper(this, 12.0F, 3.0F);
        appStore = new PackageAppStore(this);



        initCache();
        ensureDataDir();
        AnalyticsTracker.initialize(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Each low-memory call divides the limit again, e.g. 67108864 becomes 22369621 and then
        // 7456540; nothing in this class raises it back.
        cache.setMaxSize(cache.getMaxSize() / 3);
        cache.clear();
    }
}
