/*
 * Tests buying premium from the settings screen's remove ads entry, and its restore after local
 * data is lost. startApp resets the PremiumManager singleton and skips onboarding, so the main
 * screen sets up billing as it would in a fresh process. buy taps the entry and feeds the purchase
 * screen's result code back to settings. The ad banner's visibility is the visible outcome.
 */
package com.draviria.remote.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.draviria.remote.billing.BillingClient;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.SettingsActivity;
import com.draviria.remote.ui.TVRemoteActivity;
import com.draviria.remote.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

/** Premium: the purchase from the settings screen's "remove ads" entry, and its restore when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshStore() {
        // Static store state is cleared before each test but not by startApp, so within one test a
        // bought SKU survives a restart.
        BillingClient.ownedSkus.clear();
        BillingClient.grantNextPurchase = false;
    }

    /** Starts the app (as after an install or a restart): its main screen sets up billing, which restores purchases. */
    private TVRemoteActivity startApp() throws Exception {
        // Clearing the static instance makes the next getInstance build a new manager, as after a
        // process restart.
        Field instance = PremiumManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_tutorial", false).commit();
        AppUtils.setPrivacyPolicyShown(app);
        TVRemoteActivity main = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        // Advances the looper 600 ms so that delayed tasks from startup run before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return main;
    }

    private SettingsActivity openSettings() {
        // Built without an intent. Each call gives a new screen, so its ad banner shows the
        // current premium state.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return settings;
    }

    /** Taps "remove ads" in the settings; the store's purchase screen answers with the result code. */
    private SettingsActivity buy(int resultCode) {
        SettingsActivity settings = openSettings();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Finds the entry's row by identity and clicks it. The click must start the store's
            // purchase intent, or the assertion on its action fails.
            if (list.getAdapter().getItem(i) == settings.findPreference(app.getString(R.string.settings_key_remove_ads))) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowActivity.IntentForResult purchase = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.android.vending.billing.PURCHASE", purchase.intent.getAction());
        shadowOf(settings).receiveResult(purchase.intent, resultCode, null);
        return settings;
    }

    @Test
    public void withoutAPurchaseAdsShowAndACancelledPurchaseChangesNothing() throws Exception {
        TVRemoteActivity main = startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        buy(Activity.RESULT_CANCELED);
        assertFalse(PremiumManager.getInstance(app).isPremium());
        // A new settings screen, not the one from buy, shows whether the premium state changed.
        assertEquals(View.VISIBLE, openSettings().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aGrantedPurchaseHidesAdsAndIsRestoredAfterAReinstall() throws Exception {
        startApp();
        BillingClient.grantNextPurchase = true;
        SettingsActivity settings = buy(Activity.RESULT_OK);
        assertTrue(PremiumManager.getInstance(app).isPremium());
        // After a granted purchase, settings starts the main screen again.
        assertEquals(TVRemoteActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, openSettings().findViewById(R.id.adView).getVisibility());

        // a reinstall forgets the local flag; the store still holds the purchase
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        TVRemoteActivity main = startApp();
        assertTrue(PremiumManager.getInstance(app).isPremium());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }
}
