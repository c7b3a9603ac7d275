/*
 * Gates interstitial and banner ads and the consent flow for them through static state. Each ad
 * call first checks premium status and, for premium users, does nothing or hides the banner.
 * Otherwise the placement must also be enabled in the remote settings from BaseApplication, looked
 * up with the ads_prefix string. Consent status is held in a static field that requestConsent and
 * the consent form update, and buildAdRequest reads it to ask for non-personalized ads unless
 * consent is personalized. Interstitials are cached per placement, loaded once, and removed after
 * showing or on a failed load.
 */
package com.draviria.remote.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.draviria.remote.phone.R;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.billing2.PremiumManager;
import com.draviria.remote.privacy.PrivacyPolicy;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URL;
import java.util.HashMap;

public class AdManager {

    public interface ConsentCallback {
        void onPersonalized();
        void onNonPersonalized();
        void onUnknown();
        void onDone();
    }

    public interface AdCallback {
        void onComplete();
    }

    /**
     * Holds the form only between showConsentForm and its close or error callback, so
     * onConsentFormLoaded can check it is still pending.
     */
    private static ConsentForm consentForm;
    /**
     * Starts as UNKNOWN, which buildAdRequest treats the same as non-personalized.
     */
    private static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    /**
     * At most one interstitial per placement; an entry, even one still loading, blocks another
     * load for that placement.
     */
    private static HashMap<AdPlacement, InterstitialAd> interstitialAds = new HashMap<>();

    public static void clearAdsIfNeeded(Context context) {
        if (!adsDisabled(context)) {
            interstitialAds.clear();
        }
    }

    public static void loadInterstitial(Context context, int adUnitId, final AdPlacement placement) {
        if (!adsDisabled(context)) {
            String remoteAdsPrefix = context.getString(R.string.ads_prefix);
            BaseApplication application = (BaseApplication) context.getApplicationContext();
            boolean enabled = application.getSettings().isSettingEnabled(placement, remoteAdsPrefix);
            // The placement setting is checked here and again in showInterstitial, so a setting
            // switched off in between stops the show.
            if (enabled &&
                    interstitialAds.get(placement) == null) {
                final InterstitialAd interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(context.getResources().getString(adUnitId));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failed ad is dropped, so the next load requests a fresh one.
                        if (interstitialAds.get(placement) == interstitialAd) {
                            interstitialAds.remove(placement);
                        }
                    }
                });
                interstitialAd.loadAd(buildAdRequest());
                // Stored right after loadAd, so repeated calls before it finishes loading do not
                // start a second request.
                interstitialAds.put(placement, interstitialAd);
            }
        }
    }

    public static void showInterstitial(Context context, AdPlacement placement) {
        if (!adsDisabled(context)) {
            InterstitialAd ad = interstitialAds.get(placement);
            if (ad != null && ad.isLoaded()) {
                String remoteAdsPrefix = context.getString(R.string.ads_prefix);
                BaseApplication application = (BaseApplication) context.getApplicationContext();
                if (application.getSettings().isSettingEnabled(placement, remoteAdsPrefix)) {
                    ad.show();
                }
                // Removed whether or not the setting allowed the show, so the next
                // loadInterstitial requests a new ad; an ad that has not finished loading stays
                // cached and is not shown.
                interstitialAds.remove(placement);
            }
        }
    }

    public static void showConsentForm(final Activity activity, final AdManager.AdCallback callback) {
        try {
            // A malformed URL or any error while building or loading is caught below, ending the
            // flow without calling the callback.
            URL privacyUrl = new URL(PrivacyPolicy.getPrivacyPolicyUrl(activity));
            AdManager.consentForm = new ConsentForm.Builder(activity, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            // The form loads asynchronously, so it is shown only if the activity
                            // is still alive and the form has not been cleared.
                            if (!activity.isFinishing() && AdManager.consentForm != null) {
                                AdManager.consentForm.show();
                            }
                        }

                        @Override
                        public void onConsentFormOpened() {

                        }

                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // The status from the form replaces the cached one even when the
                            // activity is finishing; only the callback is skipped then.
                            AdManager.consentStatus = consentStatus;
                            if (!activity.isFinishing() && callback != null) {
                                callback.onComplete();
                            }
                            AdManager.consentForm = null;
                        }
                        @Override
                        public void onConsentFormError(String errorDescription) {
                            if (!activity.isFinishing() && callback != null) {
                                callback.onComplete();
                            }
                            AdManager.consentForm = null;
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();

            AdManager.consentForm.load();
        }
        catch (Exception e) {
        }
    }

    public static void requestConsent(final Context context, final ConsentCallback callback, boolean force) {
        // A null callback always takes this branch, so onDone is reached only with a non-null
        // callback; premium users with a callback skip the consent request.
        if (!adsDisabled(context) || callback == null) {
            // A known cached status is reused without a network request unless force is set.
            if (!ConsentStatus.UNKNOWN.equals(consentStatus) && !force) {
                notifyConsent(consentStatus, callback);
            }
            else {
                ConsentInformation consentInformation = ConsentInformation.getInstance(context);
                String[] publisherIds = {context.getString(R.string.admob_publisher_id)};

                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // The location check also returns true when the location is unknown;
                        // outside the EEA the cache is set to PERSONALIZED, but the callback below
                        // gets the status reported by the update, not the cached one.
                        if (isEeaLocation(context)) {
                            AdManager.consentStatus = consentStatus;
                        }
                        else {
                            AdManager.consentStatus = ConsentStatus.PERSONALIZED;
                        }
                        notifyConsent(consentStatus, callback);
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // A failed update resets the cache to UNKNOWN, so the next call without
                        // force asks again.
                        AdManager.consentStatus = ConsentStatus.UNKNOWN;
                        notifyConsent(AdManager.consentStatus, callback);
                    }
                });
            }
        }
        else {
            callback.onDone();
        }
    }

    public static void loadBanner(Context context, AdView view, AdPlacement placement) {
        if (!adsDisabled(context)) {
            String remoteAdsPrefix = context.getString(R.string.ads_prefix);
            BaseApplication application = (BaseApplication) context.getApplicationContext();
            boolean enabled = application.getSettings().isSettingEnabled(placement, remoteAdsPrefix);
            if (enabled) {
                showBanner(view);
            }
            else {
                view.setVisibility(View.GONE);
            }
        }
        else {
            view.setVisibility(View.GONE);
        }
    }

    private static void showBanner(AdView view) {
        view.setVisibility(View.VISIBLE);
        // The request uses the consent status cached at the moment the banner is loaded.
        AdRequest request = buildAdRequest();
        view.loadAd(request);
    }

    private static void notifyConsent(ConsentStatus status, ConsentCallback callback) {
        if (callback != null) {
            // No case calls onDone; a status outside these three calls nothing.
            switch (status) {
                case UNKNOWN:
                    callback.onUnknown();
                    break;
                case PERSONALIZED:
                    callback.onPersonalized();
                    break;
                case NON_PERSONALIZED:
                    callback.onNonPersonalized();
                    break;
            }
        }
    }

    public static boolean isEeaLocation(Context context) {
        return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
    }

    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        // An npa extra of 1 asks the AdMob adapter for non-personalized ads; only PERSONALIZED
        // skips it.
        if (ConsentStatus.UNKNOWN.equals(consentStatus) || ConsentStatus.NON_PERSONALIZED.equals(consentStatus)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }


        return builder.build();
    }

    /**
     * Premium status alone decides whether any ad call here does work.
     */
    private static boolean adsDisabled(Context context) {
        return PremiumManager.getInstance(context).isPremium();
    }
}
