// Stand-in for the Play billing service (the app's in-app-billing helper over it), which cannot be had here.
// It answers "not purchased": setup succeeds, the inventory is empty and a purchase flow reports "user
// cancelled". Only a test's own call (ownedSkus, grantNextPurchase) makes it report a purchase.
package com.draviria.remote.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingClient {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryLoadedListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    public static final String ITEM_TYPE_INAPP = "inapp";

    /** SKUs the store holds as bought by this account (for tests). */
    public static final Set<String> ownedSkus = new HashSet<>();
    /** When set, the next purchase flow succeeds (for tests). */
    public static boolean grantNextPurchase;

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean disposed;
    private int pendingRequestCode = -1;
    private String pendingSku;
    private PurchaseFinishedListener pendingListener;

    public BillingClient(Context context, String base64PublicKey) {
    }

    public void startSetup(final SetupFinishedListener listener) {
        // Setup always succeeds here; Play's billing service can fail setup, for example when
        // billing is unavailable.
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventory(final InventoryLoadedListener listener) {
        checkNotDisposed();
        final Inventory inventory = new Inventory();
        for (String sku : ownedSkus) {
            inventory.addPurchase(newPurchase(sku));
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryLoaded(new BillingResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Starts the store's purchase screen; its answer arrives through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        if (pendingListener != null) {
            throw new IllegalStateException("a purchase flow is already in progress");
        }
        pendingRequestCode = requestCode;
        pendingSku = sku;
        pendingListener = listener;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE"), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != pendingRequestCode || pendingListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = pendingListener;
        pendingListener = null;
        pendingRequestCode = -1;
        if (grantNextPurchase) {
            grantNextPurchase = false;
            ownedSkus.add(pendingSku);
            listener.onPurchaseFinished(new BillingResult(0, "Success"), newPurchase(pendingSku));
        } else {
            // Without grantNextPurchase every flow ends as a user cancel here, whatever the
            // activity returned; the real store reports the actual purchase result.
            listener.onPurchaseFinished(new BillingResult(-1005, "User canceled."), null);
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        pendingListener = null;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("BillingClient was disposed of");
        }
    }

    private static Purchase newPurchase(String sku) {
        try {
            return new Purchase(ITEM_TYPE_INAPP, "{\"productId\":\"" + sku + "\"}", "");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getResponseDesc(int code) {
        String[] iab = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Invalid API call/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helper = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        if (code <= -1000) {
            int index = -1000 - code;
            return index < helper.length ? helper[index] : code + ":Unknown IAB Helper Error";
        }
        return code >= 0 && code < iab.length ? iab[code] : code + ":Unknown";
    }
}
