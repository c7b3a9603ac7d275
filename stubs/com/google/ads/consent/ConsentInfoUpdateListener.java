// Stand-in for Google's ad consent SDK ConsentInfoUpdateListener, which cannot be had here.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
