/*
 * Checks the channel-zap screen against rows written through ChannelProvider and a TV connection
 * from BarTestTv. Each test connects the TV first, then inserts channels, then opens the screen.
 * It waits until the screen finishes by itself, then checks the last channel name shown and the
 * key codes the TV received. tearDown stops the TV that the test stored in the tv field.
 */
package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.draviria.remote.BarTestTv;
import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.ui.FragmentScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

import tvstub.StubTv;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelZapFragmentTest {
    private final RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
    /**
     * Each test assigns this field, and tearDown stops it.
     */
    private StubTv tv;

    @After
    public void tearDown() {
        tv.stop();
    }

    /**
     * Writes one channel row: the id is the name the screen shows, the list number is the number
     * that gets keyed, and the order fixes the zap sequence.
     */
    private void insert(String name, String number, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        app.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
    }

    @Test
    public void zapSwitchesThroughTheChannelsInOrderThenCloses() throws Exception {
        tv = BarTestTv.connect();
        // Inserted in reverse order on purpose: the expected key sequence below begins with
        // channel 1, so the zap follows channel_order rather than insertion order.
        insert("ZDF", "2", 1);
        insert("Das Erste", "1", 0);
        Bundle args = new Bundle();
        // Turns off the info-channel extra, so the zap runs only through the two inserted
        // channels.
        args.putBoolean("extra_show_info_channel", false);
        FragmentScreenActivity activity = Screens.open("ChannelZapFragment", args);

        // The screen closes itself once the last channel is reached, so isFinishing marks the end
        // of the zap.
        Screens.until(activity::isFinishing);
        // ZDF has the higher order value (1), so it is the channel still shown when the screen
        // closes.
        assertEquals("ZDF", ((TextView) activity.findViewById(R.id.channel_zap_channel_name)).getText().toString());
        // Each channel is its list number as a key followed by KEY_ENTER: 1 then 2, four "C:"
        // commands in all, collected by await within its limit of 5000.
        assertEquals(Arrays.asList("C:KEY_1", "C:KEY_ENTER", "C:KEY_2", "C:KEY_ENTER"), tv.await("C:", 4, 5000));
    }

    @Test
    public void zapGoesOnAfterTheScreenIsRecreated() throws Exception {
        tv = BarTestTv.connect();
        insert("Das Erste", "1", 0);
        insert("ZDF", "2", 1);
        Intent intent = new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", "ChannelZapFragment");
        ActivityController<FragmentScreenActivity> screen = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup();
        // Recreating the activity must reattach the existing fragment rather than add a second
        // one, hence the count of exactly one.
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());

        // screen.get() is called again after recreate, so it checks the new activity instance, not
        // the one built by setup.
        Screens.until(screen.get()::isFinishing);
        assertEquals("ZDF", ((TextView) screen.get().findViewById(R.id.channel_zap_channel_name)).getText().toString());
    }
}
