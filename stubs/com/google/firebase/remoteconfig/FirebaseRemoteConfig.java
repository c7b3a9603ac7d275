// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig), which cannot be had
// here. Defaults come from the app's XML (<defaultsMap><entry><key/><value/></entry>...); fetch() copies the values
// a run or test put into `serverValues` (null: the fetch fails), activateFetched() makes them active. Getters read
// the active value, else the default, else ""/false/0. Values live as long as the application object (one process).
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private static Application owner;

    /** The values the remote config server hands out; null makes fetches fail. */
    public static Map<String, String> serverValues = new HashMap<>();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        // A new Application gets a fresh instance with nothing activated; Firebase keeps one
        // instance per app and stores activated values across restarts.
        if (instance == null || owner != ActivityThread.currentApplication()) {
            owner = ActivityThread.currentApplication();
            instance = new FirebaseRemoteConfig();
            serverValues = new HashMap<>();
        }
        return instance;
    }

    public void setDefaults(int xmlRes) {
        XmlResourceParser parser = owner.getResources().getXml(xmlRes);
        try {
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad remote config defaults", e);
        } finally {
            parser.close();
        }
    }

    /**
     * cacheExpirationSeconds is ignored and the task is already complete; Firebase fetches over
     * the network, serves cached values within that time and throttles frequent fetches.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Map<String, String> server = serverValues;
        if (server == null) {
            return Tasks.forException(new IllegalStateException("remote config fetch failed"));
        }
        fetched = new HashMap<>(server);
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    public boolean getBoolean(String key) {
        return getString(key).toLowerCase().matches("1|true|t|yes|y|on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
