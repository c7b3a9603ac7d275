/*
 * Shows one full-screen fragment, chosen by a name passed in the launching intent. onCreate
 * inflates the container layout and can dim whatever lies behind the window. On first creation it
 * passes the "extra_fragment" name to showFragment, which maps the name to one show method. Each
 * show method adds a new fragment to R.id.fragment_container in its own transaction. Some of them
 * attach the intent's "extra_fragment_args" bundle, and some hand the activity to the fragment's
 * constructor. Callers can switch off the back button through setBackPressBlocked, which
 * onBackPressed checks.
 */
package com.draviria.remote.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import com.draviria.remote.phone.R;
import com.draviria.remote.ui.fragments.AboutFragment;
import com.draviria.remote.ui.fragments.AppLaunchFragment;
import com.draviria.remote.ui.fragments.AssistantRegisterFragment;
import com.draviria.remote.ui.fragments.ChannelZapFragment;
import com.draviria.remote.ui.fragments.DataPrivacyFragment;
import com.draviria.remote.ui.fragments.FaqFragment;
import com.draviria.remote.ui.fragments.HelpFragment;
import com.draviria.remote.ui.fragments.NewChannelFragment;
import com.draviria.remote.ui.fragments.SourceSelectionFragment;
import com.draviria.remote.ui.fragments.ConnectionFragment;
import com.draviria.remote.ui.fragments.TvDiscoveryFragment;
import com.draviria.remote.ui.fragments.AnalyticsFragment;
import com.draviria.remote.ui.fragments.MoreAppsFragment;
import com.draviria.remote.ui.fragments.NewsFragment;
import com.draviria.remote.ui.fragments.RateAppDialogFragment;
import com.draviria.remote.ui.fragments.UserRegisterFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class FragmentScreenActivity extends DimmableActivity {

	/**
	 * Starts false, so back works normally until setBackPressBlocked(true) is called.
	 * AtomicBoolean keeps each read and write atomic across threads.
	 */
	private AtomicBoolean backPressBlocked = new AtomicBoolean(false);

	@Override
	protected void onDimFinished() {

	}

	/**
	 * args is the intent's "extra_fragment_args" bundle, which is null when that extra is absent;
	 * it is attached to the fragment unchanged.
	 */
	private void showAppList(Bundle args) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment = new AppLaunchFragment();
		fragment.setArguments(args);
		transaction.add(R.id.fragment_container, fragment);
		transaction.commit();
	}

	/**
	 * Matches are exact and case-sensitive: "FAQFragment" opens the FAQ, but "FaqFragment" falls
	 * through to finish(). Only the channel, channel zap and app list branches read the extra
	 * argument bundle.
	 */
	private void showFragment(String fragment) {
		if ("SourceFragment".equals(fragment)) {
			showSource();
		} else if ("TVDiscoveryFragment".equals(fragment)) {
			showTvDiscovery();
		} else if ("ChannelFragment".equals(fragment)) {
			showChannel(getIntent().getBundleExtra("extra_fragment_args"));
		} else if ("ChannelZapFragment".equals(fragment)) {
			showChannelZap(getIntent().getBundleExtra("extra_fragment_args"));
		} else if (("MoreAppsFragment".equals(fragment))) {
			showMoreApps();
		} else if (("HelpFragment".equals(fragment))) {
			showHelp();
		} else if (("NewsFragment".equals(fragment))) {
			showNews();
		} else if (("FAQFragment".equals(fragment))) {
			showFaq();
		} else if (("AboutFragment".equals(fragment))) {
			showAbout();
		} else if (("TVConnectionModeSelectionFragment".equals(fragment))) {
			showTvConnectionModeSelection();
		} else if (("RateAppFragment".equals(fragment))) {
			showRateApp();
		} else if ("AppListFragment".equals(fragment)) {
			showAppList(getIntent().getBundleExtra("extra_fragment_args"));
		} else if ("AssistantRegisterDeviceFragment".equals(fragment)) {
			showAssistantRegisterDevice();
		} else if ("AssistantRegisterUserFragment".equals(fragment)) {
			showAssistantRegisterUser();
		} else if ("DataPrivacyFragment".equals(fragment)) {
			showDataPrivacy();
		} else if ("AnalyticsFragment".equals(fragment)) {
			showAnalytics();
		} else {
			// An unrecognised name closes the activity rather than leaving an empty container on
			// screen.
			finish();
		}
	}

	private void showRateApp() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new RateAppDialogFragment());
		transaction.commit();
	}

	private void showChannelZap(Bundle bundle) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment = new ChannelZapFragment(this);
		// Arguments are set before the transaction so the fragment can read them once it is
		// attached.
		fragment.setArguments(bundle);
		transaction.add(R.id.fragment_container, fragment);
		transaction.commit();
	}

	private void showTvConnectionModeSelection() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The name "TVConnectionModeSelectionFragment" leads here, to ConnectionFragment.
		transaction.add(R.id.fragment_container, new ConnectionFragment());
		transaction.commit();
	}

	private void showChannel(Bundle bundle) {

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The "ChannelFragment" name creates NewChannelFragment, given this activity and the
		// optional argument bundle.
		Fragment fragment = new NewChannelFragment(this);
		fragment.setArguments(bundle);
		transaction.add(R.id.fragment_container, fragment);
		transaction.commit();
	}

	private void showAssistantRegisterDevice() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new AssistantRegisterFragment());
		transaction.commit();
	}

	private void showAssistantRegisterUser() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new UserRegisterFragment());
		transaction.commit();
	}

	private void showDataPrivacy() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new DataPrivacyFragment());
		transaction.commit();
	}

	private void showAnalytics() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new AnalyticsFragment());
		transaction.commit();
	}

	private void showAbout() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new AboutFragment(this));
		transaction.commit();
	}

	private void showHelp() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new HelpFragment(this));
		transaction.commit();
	}

	private void showNews() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new NewsFragment(this));
		transaction.commit();
	}

	private void showMoreApps() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new MoreAppsFragment(this));
		transaction.commit();
	}

	private void showFaq() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new FaqFragment(this));
		transaction.commit();
	}

	private void showTvDiscovery() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, new TvDiscoveryFragment());
		transaction.commit();
	}

	private void showSource() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// This is the only fragment added with a tag, "SourceFragment", so it is the only one
		// findFragmentByTag can locate; the others are added untagged.
		transaction.add(R.id.fragment_container, new SourceSelectionFragment(this), "SourceFragment");
		transaction.commit();
	}

	/**
	 * While the flag is true, onBackPressed ignores every back press. It stays blocked until the
	 * flag is set back to false.
	 */
	public void setBackPressBlocked(boolean backPressBlocked) {
		this.backPressBlocked.set(backPressBlocked);
	}

	@Override
	public void onBackPressed() {
		// When blocked, the press is dropped entirely: no fragment is popped and the activity does
		// not finish.
		if (!backPressBlocked.get()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every show method adds into R.id.fragment_container, so this layout must provide that
		// view before any fragment is shown.
		setContentView(R.layout.fragment_container);
		Intent intent = getIntent();
		// With a null intent nothing is shown and finish() is not called, so only the empty
		// container appears.
		if (intent != null) {
			String fragmentTag = intent.getStringExtra("extra_fragment");
			// The extra defaults to false, so dimming happens only when the caller sets it to
			// true.
			if (intent.getBooleanExtra("extra_dim_background", false)) {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				// dimAmount runs from 0 (no dimming) to 1 (fully dark). At 0.9 the screen behind
				// is almost hidden. It takes effect only together with FLAG_DIM_BEHIND, added two
				// lines below.
				params.dimAmount = 0.9f;
				getWindow().setAttributes(params);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			}
			// A missing or empty name finishes the activity at once. A non-empty but unknown name
			// is finished inside showFragment. A recreated activity gets its fragment back from the
			// saved state, so it is added only once.
			if (!TextUtils.isEmpty(fragmentTag)) {
				if (savedInstanceState == null) {
					showFragment(fragmentTag);
				}
			} else {
				finish();
			}
		}
	}
}
