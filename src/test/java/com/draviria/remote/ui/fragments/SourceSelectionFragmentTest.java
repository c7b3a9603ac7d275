package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SourceSelectionFragmentTest {
    private final RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();

    private FragmentScreenActivity open() {
        return Screens.open("SourceFragment", null);
    }

    @Test
    public void sourceButtonsSendTheirInputAndCloseTheScreen() throws Exception {
        RecordingController controller = new RecordingController(app);
        FragmentScreenActivity activity = open();
        activity.findViewById(R.id.source_hdmi3).performClick();
        assertEquals("selectHdmiInput[HDMI3]", controller.calls().get(0));
        assertTrue(activity.isFinishing());

        open().findViewById(R.id.source_pc).performClick();
        open().findViewById(R.id.source_list_button).performClick();
        assertEquals("[selectHdmiInput[HDMI3], selectSource[PC], source]", controller.calls().toString());
    }

    @Test
    public void relabelIsStoredUnderThePinnedIdAndShownOnReopen() throws Exception {
        new RecordingController(app);
        FragmentScreenActivity activity = open();
        activity.findViewById(R.id.source_hdmi2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SOURCE_BUTTON_CONFIG_DIALOG");
        ((EditText) dialog.getView().findViewById(R.id.source_button_text)).setText("Console");
        dialog.getView().findViewById(R.id.source_button_config_confirm_button).performClick();

        assertEquals("Console", PreferenceManager.getDefaultSharedPreferences(app).getString("2131296689", null));
        assertEquals("Console", ((Button) open().findViewById(R.id.source_hdmi2)).getText().toString());
        assertEquals("HDMI 1", ((Button) open().findViewById(R.id.source_hdmi1)).getText().toString());
    }
}
