package com.draviria.remote.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.billing.BillingClient;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private PremiumManager premium;

    @Before
    public void freshStore() throws Exception {
        BillingClient.ownedSkus.clear();
        BillingClient.grantNextPurchase = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        premium = startBilling();
    }

    /** A new PremiumManager (as after a restart) that restores the purchases at once. */
    private PremiumManager startBilling() throws Exception {
        Field instance = PremiumManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PremiumManager manager = PremiumManager.getInstance(activity.getApplication());
        manager.addListener(new PremiumListener() {
            @Override public void onGranted(String tag) { events.add("granted"); }
            @Override public void onRevoked(String tag) { events.add("revoked"); }
            @Override public void onRestored(String tag) { events.add("restored"); }
            @Override public void onRestoreRevoked(String tag) { events.add("restoreRevoked"); }
        });
        manager.initBilling();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private void buy(int resultCode) {
        premium.startPurchase(activity);
        assertEquals("com.android.vending.billing.PURCHASE",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(premium.handleActivityResult(12233, resultCode, null));
    }

    private int bannerVisibility() {
        AdView banner = new AdView(activity);
        AdManager.loadBanner(activity, banner, AdPlacement.SETTINGS_SCREEN_BANNER);
        return banner.getVisibility();
    }

    @Test
    public void withoutAPurchaseAdsShowAndACancelledPurchaseChangesNothing() {
        assertEquals(Arrays.asList("restoreRevoked"), events);
        assertFalse(premium.isPremium());
        assertEquals(View.VISIBLE, bannerVisibility());

        buy(Activity.RESULT_CANCELED);
        assertFalse(premium.isPremium());
        assertEquals(View.VISIBLE, bannerVisibility());
    }

    @Test
    public void aGrantedPurchaseHidesAdsAndIsRestoredAfterAReinstall() throws Exception {
        BillingClient.grantNextPurchase = true;
        buy(Activity.RESULT_OK);
        assertTrue(premium.isPremium());
        assertEquals(View.GONE, bannerVisibility());

        // a reinstall forgets the local flag; the store still holds the purchase
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        events.clear();
        premium = startBilling();
        assertEquals(Arrays.asList("restored"), events);
        assertTrue(premium.isPremium());
    }
}
