/*
 * Checks that the analytics tracker drops events while tracking is off, by reading the event names
 * that the Firebase Analytics instance recorded for the application.
 */
package com.draviria.remote.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    private List<String> eventNames(Application app) {
        List<String> names = new ArrayList<>();
        // Keeps only each pair's first element, the event name, in logging order.
        for (android.util.Pair<String, android.os.Bundle> event : FirebaseAnalytics.getInstance(app).events) {
            names.add(event.first);
        }
        return names;
    }

    @Test
    public void optingOutStopsEvents() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsTracker.logVoiceAssistantUsed();
        AnalyticsTracker.setTrackingEnabled(app, false);
        // This call is made while tracking is off and is absent from the list below.
        AnalyticsTracker.logVoiceAssistantUsed();
        // the last event tells that tracking was switched off
        assertEquals(java.util.Arrays.asList("VoiceAssistant", "Analytics"), eventNames(app));

        // Switching tracking back on logs another Analytics event before the next VoiceAssistant,
        // so the list grows to four entries.
        AnalyticsTracker.setTrackingEnabled(app, true);
        AnalyticsTracker.logVoiceAssistantUsed();
        assertEquals(java.util.Arrays.asList("VoiceAssistant", "Analytics", "Analytics", "VoiceAssistant"),
                eventNames(app));
    }
}
