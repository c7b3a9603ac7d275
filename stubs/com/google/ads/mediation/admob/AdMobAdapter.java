// Stand-in for Google Mobile Ads' AdMobAdapter (the key of AdMob's network extras), which cannot be had here.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
