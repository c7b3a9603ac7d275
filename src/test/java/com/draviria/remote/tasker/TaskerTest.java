/*
 * Drives the plug-in's edit screen to get a result intent carrying a settings bundle and a blurb,
 * then sends that bundle as a fire broadcast to the application's receiver and checks which key
 * records the stub TV collects. The edit helper has to run before fire, because fire forwards only
 * the bundle extra of an edit result. Each test assigns the shared tv field, which tearDown stops.
 * The main looper is paused, so fire and the polling loops idle it by hand to deliver the
 * broadcast and the service callbacks.
 */
package com.draviria.remote.tasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.draviria.remote.BarTestTv;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.device.Device;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.ConnectionListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import tvstub.StubTv;

/** The Tasker plug-in: the edit screen's bundle and blurb, fired through the receiver to the stub TV. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TaskerTest {

    /**
     * Every test must assign this, because tearDown calls stop on it without a null check.
     */
    private StubTv tv;

    @After
    public void tearDown() {
        tv.stop();
    }

    /** Picks the radio button, then the spinner position or the channel text, and presses OK. */
    private Intent edit(int radioId, int spinnerId, int position, String channel) {
        // setup takes the activity through create, start and resume, so its views exist before
        // they are clicked.
        EditActivity activity = Robolectric.buildActivity(EditActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
        activity.findViewById(radioId).performClick();
        // A spinnerId of 0 selects channel mode, where the text field is filled instead of a
        // spinner and position is ignored.
        if (spinnerId != 0) {
            ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        } else {
            ((EditText) activity.findViewById(R.id.tasker_plugin_channel_textfield)).setText(channel);
        }
        activity.findViewById(R.id.tasker_plugin_ok_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Only a RESULT_OK result is a saved setting whose bundle can be fired.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    private void fire(Intent edited) {
        // Only the bundle extra is copied into the fire broadcast, so the blurb has no effect on
        // what the receiver sends.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
                        edited.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")));
        // In PAUSED looper mode the broadcast is delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedCommandAndSourceReachTheTv() throws Exception {
        tv = BarTestTv.connect();
        // Position 2 of the command spinner yields TV_COMMAND_VOLUME_UP, and the bundle stores its
        // ordinal under the command id.
        Intent volumeUp = edit(R.id.tasker_plugin_command_radio_button, R.id.tasker_plugin_command_spinner, 2, null);
        Bundle bundle = volumeUp.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        assertEquals(TaskerCommand.TV_COMMAND_VOLUME_UP.ordinal(), bundle.getInt("com.draviria.remote.extra.COMMAND_ID"));
        assertEquals("Command Volume up", volumeUp.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

        // an empty channel number gives a bundle the receiver ignores: only the volume key arrives
        fire(edit(R.id.tasker_plugin_channel_radio_button, 0, 0, ""));
        fire(volumeUp);
        // The received list is cumulative, so a single C: record here also shows that the channel
        // bundle fired first sent nothing.
        assertEquals(Arrays.asList("C:KEY_VOLUP"), tv.await("C:", 1, 5000));
        Thread.sleep(400); // the key sender keeps the TV for command_timeout (300 ms) after a key

        // Source position 1 gives HDMI2, which reaches the TV as KEY_TV followed by KEY_HDMI
        // twice.
        Intent hdmi2 = edit(R.id.tasker_plugin_source_radio_button, R.id.tasker_plugin_source_spinner, 1, null);
        assertEquals("Source HDMI2", hdmi2.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        fire(hdmi2);
        assertEquals(Arrays.asList("C:KEY_VOLUP", "C:KEY_TV", "C:KEY_HDMI", "C:KEY_HDMI"), tv.await("C:", 4, 10000));
    }

    @Test
    public void commandFiredWhileDisconnectedReachesTheTvOnceTheSavedTvConnects() throws Exception {
        // the saved TV is off: the reconnect on start fails and would be retried only after 10 s
        tv = BarTestTv.save();
        // A one-element array lets the anonymous listener set a flag the test method can read.
        final boolean[] aborted = {false};
        ((BaseApplication) RuntimeEnvironment.getApplication()).getService().addListener(new ConnectionListener() {
            public void onDeviceConnected(Device device) {}
            public void onDevicesFound(List<Device> devices) {}
            public void onDisconnected() {}
            public void onConnectionAborted() {
                aborted[0] = true;
            }
        });
        // Polls up to 500 times, 10 ms apart, idling the looper each round, until the first
        // reconnect reports an abort; after about 5 s the loop ends without failing.
        for (int i = 0; i < 500 && !aborted[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stub TV starts only after the failed attempt, so the command below is fired while
        // the service is disconnected.
        tv.start();

        fire(edit(R.id.tasker_plugin_channel_radio_button, 0, 0, "7"));
        // Waits up to about 3 s for both records, idling so the service can connect and deliver
        // the queued channel keys: the digit 7 and then ENTER.
        for (int i = 0; i < 300 && tv.getReceived().size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("C:KEY_7", "C:KEY_ENTER"), tv.getReceived());
    }
}
