/*
 * Shows the app's about screen: a title carrying the app version name, HTML text with tappable
 * links, and three buttons that send a feedback email, push the open-source screen onto the back
 * stack, or open the privacy policy URL. The context field is set by the constructor, overwritten
 * with the host activity in onAttach, and filled from getActivity in onCreateView if still null.
 * Creating the view loads the banner and the contact-button interstitial, and onDestroy shows that
 * same interstitial placement.
 */
package com.draviria.remote.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.billing2.PremiumManager;
import com.draviria.remote.phone.R;
import com.draviria.remote.privacy.PrivacyPolicy;
import com.draviria.remote.util.AppUtils;

/**
 * About dialog fragment, displays information about this app.
 * <p/>
 * Includes:
 * <ul>
 * <li>contact author button</li>
 * <li>app version number</li>
 * </ul>
 */
public class AboutFragment extends AdBannerFragment implements OnClickListener {

    /**
     * Context for the version name, premium check, feedback email and ad calls.
     */
    private Context context;

    public AboutFragment() {

    }

    public AboutFragment(Context context) {
        this.context = context;
    }

    /**
     * Replaces the content of fragment_container with the open-source screen and records it on the
     * back stack, so Back returns to this about screen.
     */
    private void showOpenSourceFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new OpenSourceFragment());
        transaction.addToBackStack("OpenSourceFragment");
        transaction.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the activity itself rather than its application context, as the other fragments
        // here do.
        context = activity;
    }

    @Override
    public void onClick(View view) {
        // Ids other than the three buttons bound in onCreateView fall through and do nothing.
        switch (view.getId()) {
            case R.id.about_dialog_button:
                AppUtils.sendFeedbackEmail(context, getString(R.string.contact_subject_phone),
                        getString(R.string.about_email_type), context.getString(R.string.about_email_address), null);
                break;
            case R.id.open_source_button:
                showOpenSourceFragment();
                break;
            case R.id.private_policy_button:
                String url = PrivacyPolicy.getPrivacyPolicyUrl(getActivity());
                AppUtils.openUrl(getActivity(), url);
                break;
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params from the XML are not applied;
        // hence the InflateParams suppression.
        View view = inflater.inflate(R.layout.about_fragment, null);
        ((TextView) view.findViewById(R.id.about_title))
                .setText(getString(R.string.about_title, AppUtils.getAppVersionName(context)));
        // The about text is an HTML string resource; the LinkMovementMethod set below makes its
        // links respond to taps.
        Spanned text = Html.fromHtml(getString(R.string.about_text));
        TextView textView = (TextView) view.findViewById(R.id.about_text);
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinksClickable(true);

        // Fallback for when neither the constructor nor onAttach supplied a context.
        if (context == null) {
            context = getActivity();
        }

        view.findViewById(R.id.about_dialog_button).setOnClickListener(this);
        view.findViewById(R.id.private_policy_button).setOnClickListener(this);
        view.findViewById(R.id.open_source_button).setOnClickListener(this);

		/* load the banner */
        loadBanner(view, AdPlacement.ABOUT_SCREEN_BANNER);

		/* show if the user is premium */
        if (PremiumManager.getInstance(context).isPremium()) {
            // Only premium users see the pro indicator; otherwise it keeps the visibility set in
            // the layout.
            view.findViewById(R.id.pro_indicator).setVisibility(View.VISIBLE);
        }

		/* load interstitial ad */
        AdManager.loadInterstitial(context, R.string.about_contact_button_interstitial,
                AdPlacement.ABOUT_CONTACT_BUTTON_INTERSTITIAL);

        return view;
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, whichever button was or was not used.
        super.onDestroy();

        // show interstitial shown by Contact button
        AdManager.showInterstitial(context, AdPlacement.ABOUT_CONTACT_BUTTON_INTERSTITIAL);
    }
}
