/*
 * Drives the app's screens under Robolectric to check when ad consent is asked for and when
 * interstitials show. Before each test a reflection reset clears the static ad and premium state.
 * It also resets the static fields of the consent, interstitial and billing classes that the tests
 * set and read. Both tests get past onboarding, then advance the main looper's clock so that
 * delayed startup work has run before they look.
 */
package com.draviria.remote.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;

import com.draviria.remote.billing.BillingClient;
import com.draviria.remote.billing2.PremiumManager;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.draviria.remote.ui.SettingsActivity;
import com.draviria.remote.ui.TVRemoteActivity;
import com.draviria.remote.ui.TutorialActivity;
import com.draviria.remote.util.AppUtils;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** Ads: consent at the first start, the About screen's interstitial and premium switching it off. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** A fresh process: the ad and premium state the classes keep in statics starts empty. */
    @Before
    public void freshProcess() throws Exception {
        set(AdManager.class, "consentStatus", ConsentStatus.UNKNOWN);
        ((java.util.Map<?, ?>) get(AdManager.class, "interstitialAds")).clear();
        set(PremiumManager.class, "instance", null);
        // These static fields are shared by every test in the process. Each must be put back here,
        // or results would carry over from one test into the next.
        ConsentInformation.status = ConsentStatus.UNKNOWN;
        InterstitialAd.shownCount = 0;
        InterstitialAd.failLoads = false;
        BillingClient.ownedSkus.clear();
    }

    /**
     * Reads a static field by name, private or not; the null target only works because the field
     * is static.
     */
    private static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle() {
        // Runs every main looper task due within the next 600 ms of the looper's clock, delayed
        // ones posted during startup included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void firstStartShowsTheConsentFormWhileTheStatusIsUnknown() {
        TVRemoteActivity main = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        idle();
        // The main screen opens the tutorial for a result. Robolectric only records that intent,
        // so the test builds the tutorial screen from it.
        Intent tutorial = shadowOf(main).getNextStartedActivityForResult().intent;
        TutorialActivity onboarding = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        onboarding.findViewById(R.id.cookie_accept_button).performClick();
        onboarding.findViewById(R.id.analytics_accept_button).performClick();
        idle();
        // The status starts unknown, so accepting both onboarding choices brings up the consent
        // form, and the stored status ends as the form's answer.
        assertEquals(ConsentForm.choice, ConsentInformation.status);
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.tutorial_panel).getVisibility());
    }

    /** Taps a settings entry in the list, as the user does. */
    private static void tap(SettingsActivity settings, int key) {
        Preference entry = settings.findPreference(settings.getString(key));
        ListAdapter entries = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matches the entry by identity to find its list position. If the key is absent
            // nothing is clicked, and the click passes no view.
            if (entries.getItem(i) == entry) {
                settings.getListView().performItemClick(null, i, i);
            }
        }
    }

    /** Opens the About screen from the settings and leaves it with Back: how many interstitials showed. */
    private static int interstitialsAfterAbout(SettingsActivity settings) {
        tap(settings, R.string.settings_key_about);
        ActivityController<FragmentScreenActivity> about = Robolectric.buildActivity(FragmentScreenActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        // Back, then a full teardown, as when a user leaves the screen. shownCount is not reset
        // between calls, so the returned number is a running total since freshProcess.
        about.get().onBackPressed();
        about.pause().stop().destroy();
        return InterstitialAd.shownCount;
    }

    @Test
    public void leavingAboutShowsAnInterstitialUntilPremiumIsBought() {
        // Marks the tutorial and the privacy policy as done, so the main screen opens directly
        // with no onboarding screen in between.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_show_tutorial", false).commit();
        AppUtils.setPrivacyPolicyShown(RuntimeEnvironment.getApplication());
        TVRemoteActivity main = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        idle();
        main.findViewById(R.id.main_control_panel_option_button).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(1, interstitialsAfterAbout(settings));

        // an ad that failed to load (no fill) gives way to a fresh one on the next visit
        InterstitialAd.failLoads = true;
        // These are running totals. The first visit shows one ad (1) and a visit whose ad fails to
        // load shows none (still 1). After idling, with loads working again, the next visit shows
        // one more (2).
        assertEquals(1, interstitialsAfterAbout(settings));
        idle();
        InterstitialAd.failLoads = false;
        assertEquals(2, interstitialsAfterAbout(settings));

        // The next purchase is granted, and settings receives RESULT_OK as the purchase screen's
        // answer. After that, leaving About adds nothing, so the total stays at 2.
        BillingClient.grantNextPurchase = true;
        tap(settings, R.string.settings_key_remove_ads);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertEquals(2, interstitialsAfterAbout(settings));
    }
}
