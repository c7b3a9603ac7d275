package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.ui.FragmentScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelZapFragmentTest {
    private final RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();

    private void insert(String name, String number, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        app.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
    }

    @Test
    public void zapSwitchesThroughTheChannelsInOrderThenCloses() throws Exception {
        insert("ZDF", "2", 1);
        insert("Das Erste", "1", 0);
        RecordingController controller = new RecordingController(app);
        Bundle args = new Bundle();
        args.putBoolean("extra_show_info_channel", false);
        FragmentScreenActivity activity = Screens.open("ChannelZapFragment", args);

        Screens.until(activity::isFinishing);
        assertEquals("ZDF", ((TextView) activity.findViewById(R.id.channel_zap_channel_name)).getText().toString());
        assertEquals(2, controller.calls().size());
        assertTrue(controller.calls().get(0).endsWith(", 1]"));
        assertTrue(controller.calls().get(1).endsWith(", 2]"));
    }
}
