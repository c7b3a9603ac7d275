/*
 * First-run screen that leads the user through a consent step and then a five-page tutorial.
 * onCreate builds the pager, wires the click listeners and the analytics checkbox, then shows the
 * tutorial panel if the privacy policy was already shown, otherwise the cookie panel. Accepting
 * cookies opens the analytics panel, whose accept button starts the ad consent request. Each of
 * the four consent callbacks ends in showTutorialPanel and marks the policy shown; for onUnknown
 * this happens only after the consent form completes. Closing or finishing stores false under
 * key_show_tutorial, which shouldShowTutorial reads, and returns RESULT_OK.
 */
package com.draviria.remote.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.phone.R;
import com.draviria.remote.privacy.PrivacyPolicy;
import com.draviria.remote.ui.fragments.TutorialSliderFragment;
import com.draviria.remote.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends FragmentActivity implements View.OnClickListener {

    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    /**
     * Personalized, non-personalized and done are handled alike: the tutorial panel opens and the
     * policy is marked shown.
     */
    private void requestAnalyticsConsent() {
        AdManager.requestConsent(this, new AdManager.ConsentCallback() {
            @Override
            public void onPersonalized() {
                showTutorialPanel();
                // Once this is recorded, a later onCreate skips the cookie and analytics panels
                // and opens the tutorial directly.
                AppUtils.setPrivacyPolicyShown(TutorialActivity.this);
            }

            @Override
            public void onNonPersonalized() {
                showTutorialPanel();
                AppUtils.setPrivacyPolicyShown(TutorialActivity.this);
            }

            @Override
            public void onUnknown() {
                // An unknown consent state shows the form first, and the same two steps run only
                // when it completes.
                AdManager.showConsentForm(TutorialActivity.this, new AdManager.AdCallback() {
                    @Override
                    public void onComplete() {
                        showTutorialPanel();
                        AppUtils.setPrivacyPolicyShown(TutorialActivity.this);
                    }
                });
            }

            @Override
            public void onDone() {
                showTutorialPanel();
                AppUtils.setPrivacyPolicyShown(TutorialActivity.this);
            }
        }, true);
    }

    /**
     * Defaults to true, so the tutorial keeps showing until markTutorialShown stores false.
     */
    public static boolean shouldShowTutorial(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("key_show_tutorial", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_screen);

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        pager = (ViewPager) findViewById(R.id.tutorial_pager);
        pagerAdapter = new FragmentListStatePagerAdapter(getSupportFragmentManager(), createPages());
        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);
        // Registering the indicator's observer keeps its dots in step if the adapter's page set
        // changes.
        pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
        // false keeps the normal drawing order of pages under the custom transformer.
        pager.setPageTransformer(false, new TutorialPageTransformer());

        // tutorial_button, which onClick also handles, is not registered here.
        findViewById(R.id.tutorial_close_button).setOnClickListener(this);
        findViewById(R.id.cookie_detail_button).setOnClickListener(this);
        findViewById(R.id.cookie_accept_button).setOnClickListener(this);
        findViewById(R.id.analytics_accept_button).setOnClickListener(this);

        CheckBox analyticsCheckBox = (CheckBox) findViewById(R.id.about_analytics_checkbox);
        // The checkbox starts from the stored tracking setting and writes each change straight
        // back.
        analyticsCheckBox.setChecked(AnalyticsTracker.isTrackingEnabled(this));
        analyticsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsTracker.setTrackingEnabled(TutorialActivity.this, isChecked);
            }
        });

        if (AppUtils.isPrivacyPolicyShown(this))
            showTutorialPanel();
        else
            showCookiePanel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on destroy, so the TUTORIAL_INTERSTITIAL placement loaded by showInterstitial is
        // shown after finishTutorial's finish or any other teardown.
        AdManager.showInterstitial(this, AdPlacement.TUTORIAL_INTERSTITIAL);
    }

    /**
     * Only loads the interstitial for the tutorial placement; onDestroy is where it is shown.
     */
    private void showInterstitial() {
        AdManager.loadInterstitial(this, R.string.tutorial_interstitial, AdPlacement.TUTORIAL_INTERSTITIAL);
    }

    /**
     * Each of the three show methods makes one panel visible and hides the other two with GONE, so
     * only one panel shows at a time.
     */
    private void showAnalyticsPanel() {
        findViewById(R.id.cookie_panel).setVisibility(View.GONE);
        findViewById(R.id.analytics_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.tutorial_panel).setVisibility(View.GONE);
    }

    private void showTutorialPanel() {
        // Every call loads the interstitial and logs a tutorial start before switching panels.
        showInterstitial();
        AnalyticsTracker.logTutorialStarted();
        findViewById(R.id.cookie_panel).setVisibility(View.GONE);
        findViewById(R.id.analytics_panel).setVisibility(View.GONE);
        findViewById(R.id.tutorial_panel).setVisibility(View.VISIBLE);
    }

    private void showCookiePanel() {
        findViewById(R.id.cookie_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.analytics_panel).setVisibility(View.GONE);
        findViewById(R.id.tutorial_panel).setVisibility(View.GONE);
    }

    /**
     * commit writes synchronously, so the flag is stored before finishTutorial goes on to finish.
     */
    private void markTutorialShown() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("key_show_tutorial", false);
        editor.commit();
    }

    private void finishTutorial() {
        markTutorialShown();
        setResult(Activity.RESULT_OK);
        finish();
        // No enter animation, and a fade-out for this activity; the call has to follow finish to
        // apply to this exit.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * List order is page order: welcome, intro, power button, connection modes, summary, and the
     * indicator shows one dot per page.
     */
    private List<Fragment> createPages() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(createWelcomePage());
        fragments.add(createIntroPage());
        fragments.add(createPowerButtonPage());
        fragments.add(createConnectionModesPage());
        fragments.add(createSummaryPage());
        return fragments;
    }

    /**
     * Each page is a fresh TutorialSliderFragment on which only the setters that page uses are
     * called.
     */
    private Fragment createWelcomePage() {
        TutorialSliderFragment fragment = TutorialSliderFragment.newInstance();
        fragment.setTitle(getString(R.string.tutorial_welcome_title));
        fragment.setText(getString(R.string.tutorial_welcome_text));
        return fragment;
    }

    private Fragment createIntroPage() {
        TutorialSliderFragment fragment = TutorialSliderFragment.newInstance();
        fragment.setText(getString(R.string.tutorial_intro_text));
        fragment.setStartMainImage(R.drawable.tutorial_tv);
        fragment.setStartPhoneImage(R.drawable.tutorial_device);
        return fragment;
    }

    private Fragment createPowerButtonPage() {
        TutorialSliderFragment fragment = TutorialSliderFragment.newInstance();
        fragment.setText(getString(R.string.tutorial_power_button_red_text));
        fragment.setMidMainImage(R.drawable.tutorial_connected_tv);
        fragment.setMidPhoneImage(R.drawable.tutorial_device_connected);
        fragment.setChannelImage(R.drawable.tutorial_channels);
        return fragment;
    }

    private Fragment createConnectionModesPage() {
        TutorialSliderFragment fragment = TutorialSliderFragment.newInstance();
        fragment.setText(getString(R.string.tutorial_connection_modes_text));
        fragment.setEndMainImage(R.drawable.tutorial_connected_tv_blur);
        fragment.setEndPhoneImage(R.drawable.tutorial_device_connected_blur);
        fragment.setListOneImage(R.drawable.wifi_banner);
        fragment.setListTwoImage(R.drawable.infrared_banner);
        fragment.setListThreeImage(R.drawable.anymote_banner);
        fragment.setListFourImage(R.drawable.zmote_banner);
        return fragment;
    }

    /**
     * Only the summary page gets a button label.
     */
    private Fragment createSummaryPage() {
        TutorialSliderFragment fragment = TutorialSliderFragment.newInstance();
        fragment.setTitle(getString(R.string.tutorial_summary_title));
        fragment.setText(getString(R.string.tutorial_summary_text));
        fragment.setButtonLabel(getString(R.string.tutorial_done_button));
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tutorial_close_button:
                // The current page index, 0 for the welcome page, is logged so a cancellation
                // records how far the user got.
                AnalyticsTracker.logTutorialCancelled(pager.getCurrentItem());
                finishTutorial();
                break;
            case R.id.tutorial_button:
                AnalyticsTracker.logTutorialFinished();
                finishTutorial();
                break;
            // Opens the policy URL but leaves the cookie panel showing.
            case R.id.cookie_detail_button:
                String url = PrivacyPolicy.getPrivacyPolicyUrl(this);
                AppUtils.openUrl(this, url);
                break;
            // Accepting cookies only advances to the analytics panel; consent is requested by that
            // panel's own accept button.
            case R.id.cookie_accept_button:
                showAnalyticsPanel();
                break;
            case R.id.analytics_accept_button:
                requestAnalyticsConsent();
                break;
        }
    }

}
