/*
 * Tracks whether the premium feature is unlocked, storing it as one boolean in default shared
 * preferences and reporting changes to registered listeners. initBilling must run first: it builds
 * the billing client and starts setup, then queries the inventory. If the premium item is owned,
 * it is saved and reported as restored; otherwise the backend is asked through checkAppType, with
 * this singleton passed as the callback. startPurchase launches the purchase flow, and its result
 * reaches purchaseListener through handleActivityResult. disposeBilling drops the client, so
 * billing callbacks that arrive later return early.
 */
package com.draviria.remote.billing2;

import android.Manifest;
import android.accounts.AccountsException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.remote.phone.R;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.backend.AuthCallback;
import com.draviria.remote.backend.RemoteService;
import com.draviria.remote.billing.BillingClient;
import com.draviria.remote.billing.BillingResult;
import com.draviria.remote.billing.Inventory;
import com.draviria.remote.billing.Purchase;
import com.draviria.remote.permission.PermissionCallback;
import com.draviria.remote.permission.PermissionManager;
import com.draviria.remote.util.AccountHasher;
import com.draviria.remote.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PremiumManager implements AuthCallback {
    /**
     * Only the Context from the first getInstance call is kept, and it stays for the life of the
     * process. If it is an Activity, a purchase asks for the accounts permission through it.
     */
    private static PremiumManager instance;
    private Context context;
    private BillingClient billingClient;
    private RemoteService syncer;
    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and both notify
     * methods.
     */
    private final List<PremiumListener> listeners;
    private PremiumManager(Context context){
        this.context = context;
        listeners = new ArrayList<>();
    }
    /**
     * Not synchronized. Contexts passed on later calls are ignored.
     */
    public static PremiumManager getInstance(Context context){
        if(instance == null){
            instance = new PremiumManager(context);
        }
        return instance;
    }
    /**
     * Runs when the purchase flow ends. It returns silently once disposed or on failure. For the
     * premium SKU, it saves the flag and then registers the account hash with the backend. When
     * the stored context is an Activity, GET_ACCOUNTS is first requested with code 133 and saving
     * waits for the grant; otherwise saving is tried directly.
     */
    private BillingClient.PurchaseFinishedListener purchaseListener = new BillingClient.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            if (billingClient == null)        {
                return;
            }
            if (result.isFailure())        {
                return;
            }
            if (!isPremiumPurchase(info))        {
                return;
            }
            // Stays false for any other SKU or a null purchase, and listeners then get onRevoked
            // with a null tag.
            boolean changed = false;
            String tag = null;
            if (info != null && "feature_premium_app".equals(info.getSku())) {
                tag = "feature_premium_app";
                savePremium(true);
                changed = true;
                if(context instanceof Activity){
                    PermissionManager.getInstance().requestPermission((Activity)context, Manifest.permission.GET_ACCOUNTS, 133, new PermissionCallback() {
                        @Override
                        public void onGranted(int code) {
                            if(133 == code){
                                // If no account hash can be read, the user is not saved, but the
                                // grant is still reported to listeners.
                                try {
                                    String accountHash = AccountHasher.getAccountHash(context);
                                    // syncer is set by initBilling together with billingClient, so
                                    // it exists whenever this listener gets past the null check.
                                    syncer.saveUser(accountHash, AppUtils.getAppType(context));
                                } catch (AccountsException e) {

                                }
                            }
                        }

                        @Override
                        public void onDenied(int code) {

                        }
                    });
                }
                else {
                    try {
                        String accountHash = AccountHasher.getAccountHash(context);
                        syncer.saveUser(accountHash, AppUtils.getAppType(context));
                    } catch (AccountsException e) {

                    }
                }
            }
            // Listeners are told right after the flag is saved, even while the backend save still
            // waits on the permission answer.
            notifyPurchaseResult(changed, tag);
        }
    };

    /**
     * changed selects onGranted or onRevoked for every listener. Listeners must not call
     * addListener or removeListener from inside the callback: the lock is reentrant, so the list
     * would change under the iterator.
     */
    private void notifyPurchaseResult(boolean changed, String tag)    {
        synchronized (listeners) {
            Iterator<PremiumListener> it = listeners.iterator();
            while (it.hasNext()) {
                PremiumListener listener = it.next();
                if (changed) {
                    listener.onGranted(tag);
                }
                else {
                    listener.onRevoked(tag);
                }
            }
        }
    }

    // Purchases are accepted without signature verification.
    private boolean isPremiumPurchase(Purchase info)    {
        return true;
    }
    /**
     * commit writes synchronously, so isPremium sees the new value as soon as this returns.
     */
    private void savePremium(boolean premium){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("feature_premium_app", premium);
        editor.commit();
    }
    /**
     * changed selects onRestored or onRestoreRevoked for every listener, under the same lock and
     * with the same rule as purchase notifications.
     */
    private void notifyRestoreResult(boolean changed, String tag)    {
        synchronized (listeners) {
            Iterator<PremiumListener> it = listeners.iterator();
            while (it.hasNext()) {
                PremiumListener listener = it.next();
                if (changed) {
                    listener.onRestored(tag);
                }
                else {
                    listener.onRestoreRevoked(tag);
                }
            }
        }
    }
    @Override
    public void onSuccess() {

    }

    /**
     * Does nothing when the flag is already set. initBilling must have run, or the null
     * billingClient throws NullPointerException. An IllegalStateException from the launch is
     * swallowed, so the caller gets no signal.
     */
    public void startPurchase(Activity activity)    {
        if(!isPremium()) {
            try{
                billingClient.launchPurchaseFlow(activity, "feature_premium_app", 12233, purchaseListener, "");
            }catch (IllegalStateException ise){

            }
        }
    }

    /**
     * Duplicates, judged by equals, are ignored.
     */
    public void addListener(PremiumListener listener)    {
        synchronized (listeners) {
            if (!listeners.contains(listener))            {
                this.listeners.add(listener);
            }
        }
    }
    /**
     * The backend answer overwrites the stored flag, so a false answer clears an earlier unlock.
     * It is then reported as restored or as restore revoked.
     */
    @Override
    public void onChecked(boolean isPremium) {
        savePremium(isPremium);
        notifyRestoreResult(isPremium, "feature_premium_app");
    }
    /**
     * Returns false when no billing client exists; otherwise the client decides whether it handled
     * the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)    {
        return (billingClient != null) ? billingClient.handleActivityResult(requestCode, resultCode, data) : false;
    }

    @Override
    public void onFailure() {

    }

    public void removeListener(PremiumListener listener)    {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs only while no client exists. The key handed to the client is recovered from two string
     * resources by XorCodec.decode.
     */
    public void initBilling(){
        if(billingClient == null) {
            this.syncer = ((BaseApplication) context.getApplicationContext()).getSettings();
            billingClient = new BillingClient(context, XorCodec.decode(context.getString(R.string.iap_app_key), context.getString(R.string.iap_key)));
            billingClient.startSetup(new BillingClient.SetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    // billingClient is checked again because disposeBilling may have cleared it
                    // before setup finished. A failed setup reports onRestoreRevoked without
                    // touching the stored flag.
                    if (result.isSuccess() && billingClient != null){
                        billingClient.queryInventory(inventoryListener);
                    }
                    else{
                        notifyRestoreResult(false, "feature_premium_app");
                    }
                }
            });
        }
    }
    /**
     * Runs after the inventory query. If the premium purchase is present, it saves the flag,
     * reports a restore and registers the user. If not, the stored flag is left to the backend
     * check.
     */
    private BillingClient.InventoryLoadedListener inventoryListener = new BillingClient.InventoryLoadedListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, Inventory inventory) {
            if (billingClient == null)        {
                return;
            }
            if (result.isFailure())        {
                return;
            }
            boolean toNotify = false;
            Purchase info = inventory.getPurchase("feature_premium_app");
            if (info != null && isPremiumPurchase(info))        {
                toNotify |= true;
            }
            // accountHash stays null when it cannot be read, and that null is still passed to the
            // backend.
            String accountHash = null;
            try {
                accountHash = AccountHasher.getAccountHash(context);
            } catch (AccountsException e) {
            }
            if(toNotify){
                savePremium(true);
                notifyRestoreResult(true, "feature_premium_app");
                syncer.saveUser(accountHash, AppUtils.getAppType(context));
            }
            else{
                // instance is this singleton; as the AuthCallback, its onChecked receives the
                // answer.
                syncer.checkAppType(accountHash, instance, AppUtils.getAppType(context));
            }
        }
    };
    /**
     * Reads only the cached preference, which is false until something has been saved.
     */
    public boolean isPremium(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("feature_premium_app", false);
    }
    /**
     * An IllegalArgumentException from dispose is ignored, and the client is dropped anyway.
     * Afterwards billing callbacks return early, and initBilling can build a new client.
     */
    public void disposeBilling() {
        if (billingClient != null) {
            try
            {
                billingClient.dispose();
            }
            catch (IllegalArgumentException iae)            {
            }
            billingClient = null;
        }
    }
}
