// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which cannot be had here.
// Records logged events in memory (one record per application object); drops them while collection is off.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** The events recorded so far (name, parameters). */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    private boolean collectionEnabled = true;
    private final Context owner;

    private FirebaseAnalytics(Context owner) {
        this.owner = owner;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        // A new application context gets a fresh instance; the real getInstance keeps one per
        // process.
        if (instance == null || instance.owner != context.getApplicationContext()) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            events.add(new Pair<>(name, params));
        }
    }
}
