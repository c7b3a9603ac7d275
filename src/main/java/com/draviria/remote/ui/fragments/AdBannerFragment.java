/*
 * Keeps the ad banner found in a fragment's layout in step with the fragment lifecycle. Subclasses
 * call loadBanner while building their view, and the pause, resume and destroy callbacks then
 * reach the banner only if one was found.
 */
package com.draviria.remote.ui.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.phone.R;
import com.google.android.gms.ads.AdView;

public class AdBannerFragment extends Fragment {
    private AdView adView;

    /**
     * If the layout has no adView, or it is not an AdView, the field stays null, so no ad loads
     * and the lifecycle hooks do nothing.
     */
    protected void loadBanner(View view, AdPlacement placement) {
        View ad = view.findViewById(R.id.adView);
        if (ad != null && ad instanceof AdView) {
            adView = (AdView) ad;
            AdManager.loadBanner(getActivity(), adView, placement);
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }

}
