/*
 * Shows the rate-the-app prompt with three buttons. It logs the prompt's opening and each choice
 * to AnalyticsTracker and records the choice in RatingManager. Rejecting or rating turns the
 * prompt off for good, while postponing resets the rating counter instead. Each of the three
 * buttons then finishes the hosting activity.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.phone.R;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.RatingManager;

public class RateAppDialogFragment extends Fragment implements OnClickListener {

    /**
     * Application context taken in onAttach; RatingManager and AppUtils receive it.
     */
    private Context context;

    private void closeFragment() {
        // Finishes the whole hosting activity, not just this fragment, so the prompt screen
        // closes.
        getActivity().finish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rate_app_reject_button:
            AnalyticsTracker.logRateAppDisabled();
            RatingManager.getInstance().setRatingEnabled(context, false);
            closeFragment();
            break;
        case R.id.rate_app_postpone_button:
            AnalyticsTracker.logRateAppSkipped();
            // Postponing keeps rating enabled and only restarts the counter, so the prompt can
            // come back later.
            RatingManager.getInstance().resetRatingCounter(context);
            closeFragment();
            break;
        case R.id.rate_app_confirm_button:
            AnalyticsTracker.logRateAppRated();
            // The store is opened before rating is turned off and the activity finishes.
            AppUtils.openAppInStore(context);
            RatingManager.getInstance().setRatingEnabled(context, false);
            closeFragment();
            break;
        default:
            // Do nothing
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.rate_app_dialog_layout, container, false);
        layout.findViewById(R.id.rate_app_confirm_button).setOnClickListener(this);
        layout.findViewById(R.id.rate_app_postpone_button).setOnClickListener(this);
        layout.findViewById(R.id.rate_app_reject_button).setOnClickListener(this);
        ((TextView) layout.findViewById(R.id.dialog_title)).setText(R.string.rate_app_header);
        // Logged on each onCreateView, so a recreated view, for example after rotation, logs
        // another opening.
        AnalyticsTracker.logRateAppOpened();
        return layout;
    }
}
