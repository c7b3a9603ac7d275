/*
 * Checks when the rate-app prompt appears on the main screen after the user returns from the
 * settings screen, with a stub TV connected and a remote-config threshold of 2. returnsUntilPrompt
 * clicks the options button, feeds back an OK result and looks for a started prompt, answering it
 * with a given button. Consecutive calls in one test share the app's counting state, so the
 * sequence of returned counts shows how postpone, reject and confirm affect later prompts.
 */
package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.draviria.remote.BarTestTv;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.draviria.remote.ui.TVRemoteActivity;
import com.draviria.remote.util.AppUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import tvstub.StubTv;

/** The rate-app prompt after returns from the settings, with the remote config's threshold of 2. */
@RunWith(RobolectricTestRunner.class)
public class RateAppDialogFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubTv tv;
    private TVRemoteActivity main;

    @Before
    public void setUp() throws Exception {
        tv = BarTestTv.connect();
        // Set before the main screen is built, so the app's remote-config fetch sees 2.
        FirebaseRemoteConfig.serverValues.put("RATE_APP_DIALOG_THRESHOLD", "2");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_tutorial", false).commit();
        AppUtils.setPrivacyPolicyShown(app);
        main = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        // The threshold reaches the settings asynchronously; waiting here keeps the counting in
        // the tests from starting under a different threshold.
        Screens.until(() -> ((BaseApplication) app).getSettings().getRateThreshold() == 2);
    }

    @After
    public void tearDown() {
        tv.stop();
    }

    /** Opens the settings and comes back until the prompt shows (at most 3 times): how many times it took, or 0. */
    private int returnsUntilPrompt(int answer) {
        ShadowActivity screen = shadowOf(main);
        // Clears earlier starts, so the first started-for-result entry in the loop is the settings
        // screen just opened.
        screen.clearNextStartedActivities();
        for (int i = 1; i <= 3; i++) {
            main.findViewById(R.id.main_control_panel_option_button).performClick();
            // Hands the settings intent back as an OK result, simulating a return from the
            // settings screen; this return is what the prompt counts.
            screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            // Null when the return started nothing, meaning no prompt this time.
            ShadowActivity.IntentForResult prompt = screen.getNextStartedActivityForResult();
            if (prompt != null) {
                assertEquals("RateAppFragment", prompt.intent.getStringExtra("extra_fragment"));
                FragmentScreenActivity dialog = Robolectric.buildActivity(FragmentScreenActivity.class, prompt.intent)
                        .setup().get();
                // answer is the id of the button to press in the prompt.
                dialog.findViewById(answer).performClick();
                assertTrue(dialog.isFinishing());
                // With threshold 2, the first return starts nothing and the second shows the
                // prompt, so this returns 2.
                return i;
            }
        }
        // Zero means three returns passed without any prompt.
        return 0;
    }

    @Test
    public void laterAsksAgainAtTheThresholdAndNeverStopsIt() {
        // Postpone restarts the count, so the prompt is back after two more returns. After reject,
        // three returns bring no prompt.
        assertEquals(2, returnsUntilPrompt(R.id.rate_app_postpone_button));
        assertEquals(2, returnsUntilPrompt(R.id.rate_app_reject_button));
        assertEquals(0, returnsUntilPrompt(R.id.rate_app_reject_button));
    }

    @Test
    public void rateNowOpensTheStoreAndStopsThePrompt() {
        assertEquals(2, returnsUntilPrompt(R.id.rate_app_confirm_button));
        // Confirm starts the store intent from the application rather than the main activity.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals(0, returnsUntilPrompt(R.id.rate_app_confirm_button));
    }
}
