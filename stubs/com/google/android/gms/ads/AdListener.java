// Stand-in for Google Mobile Ads' AdListener, which cannot be had here: an ad's load result, as the SDK reports it.
package com.google.android.gms.ads;

/**
 * Only the load callbacks exist here; the SDK's listener also has onAdOpened, onAdClosed and
 * onAdClicked.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
