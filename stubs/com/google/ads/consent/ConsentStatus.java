// Stand-in for Google's ad consent SDK ConsentStatus, which cannot be had here.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
