/*
 * Exercises the input-source screen. The first test checks the keys a stub TV receives for source
 * buttons; the others check relabelling a button through its long-press dialog. Each open() builds
 * a fresh screen through Screens.open, because a source click finishes the screen. keys() waits on
 * the stub's growing key log and then sleeps out the receiver's pause, so the next click is not
 * dropped.
 */
package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import com.draviria.remote.BarTestTv;
import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import tvstub.StubTv;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SourceSelectionFragmentTest {
    private final RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
    private StubTv tv;

    private FragmentScreenActivity open() {
        // A new instance on each call, needed because a source click finishes the previous one.
        return Screens.open("SourceFragment", null);
    }

    /** Waits until the TV has count keys, then sits out the receiver's pause after the last (it drops keys sent meanwhile). */
    private List<String> keys(int count, long pauseMs) throws Exception {
        // The stub's list is cumulative since connect, so count is a running total. That is why
        // the last check takes subList(4, 6) of six keys.
        List<String> keys = tv.await("C:", count, 8000);
        Thread.sleep(pauseMs);
        return keys;
    }

    @Test
    public void sourceButtonsSendTheirInputAndCloseTheScreen() throws Exception {
        // Only this test needs a TV. It is connected here and stopped in the finally block, so a
        // failing assertion cannot leave it running.
        tv = BarTestTv.connect();
        try {
            FragmentScreenActivity activity = open();
            activity.findViewById(R.id.source_hdmi3).performClick();
            assertTrue(activity.isFinishing());
            // Worked example: HDMI 3 is expected as the TV key followed by three HDMI presses. The
            // 800 ms wait after the fourth key keeps the next button's keys from being dropped.
            assertEquals(Arrays.asList("C:KEY_TV", "C:KEY_HDMI", "C:KEY_HDMI", "C:KEY_HDMI"), keys(4, 800));

            open().findViewById(R.id.source_pc).performClick();
            // Source PC produces the fifth key. Only the 500 ms pause matters here; the key itself
            // is checked below.
            keys(5, 500);
            open().findViewById(R.id.source_list_button).performClick();
            // Keys five and six must be PC mode followed by the source-list key.
            assertEquals(Arrays.asList("C:KEY_PCMODE", "C:KEY_SOURCE"), keys(6, 0).subList(4, 6));
        } finally {
            tv.stop();
        }
    }

    @Test
    public void relabelIsStoredUnderThePinnedIdAndShownOnReopen() throws Exception {
        FragmentScreenActivity activity = open();
        activity.findViewById(R.id.source_hdmi2).performLongClick();
        // Lets the dialog fragment's transaction commit so the fragment manager can find it by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SOURCE_BUTTON_CONFIG_DIALOG");
        ((EditText) dialog.getView().findViewById(R.id.source_button_text)).setText("Console");
        dialog.getView().findViewById(R.id.source_button_config_confirm_button).performClick();

        // The label is stored in the default preferences under the fixed key string the test pins.
        assertEquals("Console", PreferenceManager.getDefaultSharedPreferences(app).getString("2131296689", null));
        // A freshly opened screen must read the stored label back.
        assertEquals("Console", ((Button) open().findViewById(R.id.source_hdmi2)).getText().toString());
        // A button never relabelled keeps its default text.
        assertEquals("HDMI 1", ((Button) open().findViewById(R.id.source_hdmi1)).getText().toString());
    }

    @Test
    public void holdingASourceOpensItsRelabelDialogWhichOutlivesARecreation() throws Exception {
        Intent intent = new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", "SourceFragment");
        ActivityController<FragmentScreenActivity> screen = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup();
        Button hdmi2 = (Button) screen.get().findViewById(R.id.source_hdmi2);
        // A real press instead of performLongClick. The 1000 ms advanced between down and up is
        // longer than the platform's default long-press timeout, so the hold counts as a long
        // press.
        long now = SystemClock.uptimeMillis();
        hdmi2.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        hdmi2.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The hold must open the dialog rather than act as a click, which would finish the screen.
        assertFalse(screen.get().isFinishing());

        // The controller recreates the activity; the dialog must come back through the fragment
        // manager of the new instance.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("SOURCE_BUTTON_CONFIG_DIALOG");
        ((EditText) dialog.getView().findViewById(R.id.source_button_text)).setText("Console");
        dialog.getView().findViewById(R.id.source_button_config_confirm_button).performClick();
        assertEquals("Console", PreferenceManager.getDefaultSharedPreferences(app).getString("2131296689", null));
        // The button in the recreated screen must show the new label right after confirm.
        assertEquals("Console", ((Button) screen.get().findViewById(R.id.source_hdmi2)).getText().toString());
    }
}
