/*
 * Creates the application-wide services once in onCreate and exposes them through getters, so
 * other components reach them by casting their application context. The backend settings service
 * is signed in with credentials decoded from string resources, or, when it already has a session,
 * handed the same credentials. The cache field is left for a subclass to fill.
 */
package com.draviria.remote;

import android.app.Application;

import com.draviria.remote.phone.R;
import com.draviria.remote.assistant.AssistantRegistry;
import com.draviria.remote.assistant.FirebaseAssistantRegistry;
import com.draviria.remote.backend.FirebaseRemoteService;
import com.draviria.remote.backend.RemoteService;
import com.draviria.remote.billing2.XorCodec;
import com.draviria.remote.infrared.setup.IrCache;
import com.draviria.remote.infrared.setup.IrControl;
import com.draviria.remote.infrared.setup.IrManager;
import com.draviria.remote.util.BitmapCache;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.service.TvRemoteReceiver;

public class BaseApplication extends Application {

    /**
     * Protected so a subclass can set them; this class never assigns cache, so getCache returns
     * null unless a subclass does.
     */
    protected RemoteController service;
    protected BitmapCache cache;

    private RemoteService settings;
    private IrManager irManager;
    private AssistantRegistry assistantRegistry;

    public IrControl getIrControl() {
        return irManager;
    }

    public RemoteController getService() {
        return service;
    }

    public BitmapCache getCache() {
        return cache;
    }

    public RemoteService getSettings() {
        return settings;
    }

    public AssistantRegistry getAssistantRegistry() {
        return assistantRegistry;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        service = new TvRemoteReceiver(this);
        irManager = new IrManager(this);
        settings = new FirebaseRemoteService(this);
        assistantRegistry = new FirebaseAssistantRegistry(this);

        // Both branches decode the same two resource strings with the salt_key resource through
        // XorCodec; only the branch without a session calls signIn, passing null as its third
        // argument.
        if (!settings.isSignedIn()) {
            settings.signIn(
                    XorCodec.decode(getString(R.string.backend_auth), getString(R.string.salt_key)),
                    XorCodec.decode(getString(R.string.backend_auth_key), getString(R.string.salt_key)), null);
        }
        else {
            settings.setCredentials(
                    XorCodec.decode(getString(R.string.backend_auth), getString(R.string.salt_key)),
                    XorCodec.decode(getString(R.string.backend_auth_key), getString(R.string.salt_key)));
        }

        // The IR manager gets its provider only here, at the end of onCreate, after every other
        // service has been built.
        irManager.setProvider(IrCache.getInstance());
    }
}
