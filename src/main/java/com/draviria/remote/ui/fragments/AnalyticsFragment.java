/*
 * Shows a screen with a checkbox bound to the AnalyticsTracker tracking setting and a confirm
 * button that ends the hosting activity.
 */
package com.draviria.remote.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.phone.R;

public class AnalyticsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not resolved
        // against any container.
        View rootView = inflater.inflate(R.layout.analytics_fragment, null);

        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.about_analytics_checkbox);
        // The box takes the stored value before the listener is attached, so this first setChecked
        // does not write the value back.
        checkBox.setChecked(AnalyticsTracker.isTrackingEnabled(getActivity()));
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is stored at once, so the confirm button has nothing left to save
                // and only closes the screen.
                AnalyticsTracker.setTrackingEnabled(getActivity(), isChecked);
            }
        });

        ((TextView) rootView.findViewById(R.id.dialog_title)).setText(R.string.settings_analytics_title);
        rootView.findViewById(R.id.confirm_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return rootView;
    }

}
