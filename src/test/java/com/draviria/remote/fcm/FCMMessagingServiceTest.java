/*
 * Sends assistant push messages straight into the app's messaging service and reads which key
 * commands the stub TV receives. The main looper is paused, so the app's work only runs when sent
 * drives it. Each test sets up the TV its own way, and the teardown stops it. Pushes carry a type,
 * a subtype and a JSON payload as intent extras.
 */
package com.draviria.remote.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.draviria.remote.BarTestTv;
import com.draviria.remote.TestChannels;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.SettingsActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;

import tvstub.StubTv;

/** Voice assistant: commands pushed to the app reach the stub TV through the app's own receiver. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FCMMessagingServiceTest {

    private StubTv tv;
    private FCMMessagingService service;

    @Before
    public void startService() {
        service = Robolectric.buildService(FCMMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        tv.stop();
    }

    private void push(String subtype, String payload) {
        Intent message = new Intent(FirebaseMessagingService.ACTION)
                .putExtra("type", "assistant").putExtra("subtype", subtype).putExtra("payload", payload);
        // Calls onStartCommand directly with the message intent, in place of a system delivery.
        service.onStartCommand(message, 0, 1);
    }

    /** Runs the main looper until the TV got count keys and the app's sender is done (it holds a wake lock). */
    private List<String> sent(int count) throws InterruptedException {
        // Loops at most 500 rounds, idling the looper each time, while fewer than count commands
        // have arrived or the latest wake lock is still held. Counts are totals since the TV
        // started, not per push.
        for (int i = 0; i < 500 && (tv.await("C:", count, 10).size() < count
                || ShadowPowerManager.getLatestWakeLock().isHeld()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return tv.await("C:", count, 0);
    }

    @Test
    public void assistantCommandsReachTheTv() throws Exception {
        tv = BarTestTv.connect();
        // Stores one channel by name with list number 7, so a push naming it resolves to that
        // number.
        TestChannels.add(RuntimeEnvironment.getApplication(), "Arte", "7");
        // Worked example: number 12 becomes KEY_1, KEY_2 and KEY_ENTER (3 in all). The stored name
        // becomes KEY_7 and KEY_ENTER (5), and the two keys given directly follow as they are (7).
        push("channel", "{\"channelNumber\":\"12\"}");
        sent(3);
        push("channel", "{\"channelName\":\"Arte\"}");
        sent(5);
        push("key", "{\"keys\":[\"KEY_VOLUP\",\"KEY_MUTE\"]}");
        assertEquals(Arrays.asList("C:KEY_1", "C:KEY_2", "C:KEY_ENTER", "C:KEY_7", "C:KEY_ENTER",
                "C:KEY_VOLUP", "C:KEY_MUTE"), sent(7));
    }

    @Test
    public void withoutAConnectionTheCommandWaitsForIt() throws Exception {
        // This TV is not linked through connect() before the push, yet the command is still
        // delivered as KEY_7, then KEY_ENTER.
        tv = BarTestTv.save();
        tv.start();
        push("channel", "{\"channelNumber\":\"7\"}");
        assertEquals(Arrays.asList("C:KEY_7", "C:KEY_ENTER"), sent(2));
    }

    @Test
    public void nothingIsSentWhileTheAssistantIsOff() throws Exception {
        tv = BarTestTv.connect();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        Preference entry = settings.findPreference(settings.getString(R.string.settings_key_assistant));
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == entry) {
                // Clicks the assistant entry with a real row view from the adapter, unlike the
                // other tests' null view. The push that follows must give the TV nothing within
                // the wait.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        push("channel", "{\"channelNumber\":\"12\"}");
        assertEquals(0, tv.await("C:", 1, 1000).size());
    }
}
