// Stand-in for Google Mobile Ads' InterstitialAd, which cannot be had here. A load succeeds unless a test set
// `failLoads`; its listener hears the result one simulated round trip (Task.ROUND_TRIP_MS) later. show() counts
// the ads shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

public class InterstitialAd {

    /** Makes every later load fail (for tests). */
    public static boolean failLoads;
    /** How many interstitials were shown. */
    public static int shownCount;

    private String adUnitId;
    private boolean loaded;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The ad unit id is never used here; a load fails only when failLoads is set (code 3) after a
     * fixed delay, not over the network.
     */
    public void loadAd(AdRequest request) {
        loaded = !failLoads;
        final AdListener listener = adListener;
        final boolean filled = loaded;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (filled) {
                        listener.onAdLoaded();
                    } else {
                        // 3: no fill
                        listener.onAdFailedToLoad(3);
                    }
                }
            }, Task.ROUND_TRIP_MS);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Nothing is displayed and no open or close callback fires here; the SDK shows a full-screen
     * ad.
     */
    public void show() {
        if (loaded) {
            shownCount++;
            loaded = false;
        }
    }
}
