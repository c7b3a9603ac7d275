// Stand-in for Google Mobile Ads' InterstitialAd, which cannot be had here. A load succeeds unless a test set
// `failLoads`; show() counts the ads shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    /** Makes every later load fail (for tests). */
    public static boolean failLoads;
    /** How many interstitials were shown. */
    public static int shownCount;

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = !failLoads;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            shownCount++;
            loaded = false;
        }
    }
}
