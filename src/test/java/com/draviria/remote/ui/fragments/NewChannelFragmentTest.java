package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.ui.FragmentScreenActivity;

import imagestub.StubImageSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewChannelFragmentTest {
    private final RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
    private StubImageSearch search;

    @Before
    public void startSearch() throws Exception {
        search = new StubImageSearch(app.getString(R.string.image_search_host)).begin();
    }

    @After
    public void stopSearch() {
        search.stop();
    }

    /** "name/number/order/logo?" of every row, in list order. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        Cursor c = app.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("channel_id")) + "/" + c.getString(c.getColumnIndex("channel_list_number"))
                    + "/" + c.getInt(c.getColumnIndex("channel_order")) + (c.isNull(c.getColumnIndex("channel_logo")) ? "" : "/logo"));
        }
        c.close();
        return rows;
    }

    private long insert(String name, String number, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        values.put("channel_logo", new byte[] {1});
        return Long.parseLong(app.getContentResolver().insert(ChannelProvider.CONTENT_URI, values).getLastPathSegment());
    }

    private static void type(FragmentScreenActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newChannelWithASearchedLogoIsInsertedAtTheTypedPosition() throws Exception {
        insert("ZDF", "2", 0);
        insert("RTL", "3", 1);
        FragmentScreenActivity activity = Screens.open("ChannelFragment", null);
        assertTrue(!activity.findViewById(R.id.new_channel_fragment_delete_button).isEnabled());
        type(activity, R.id.new_chanel_name_textfield, "Das Erste");
        type(activity, R.id.new_chanel_tv_position, "1");
        type(activity, R.id.new_chanel_program_position, "1");

        activity.findViewById(R.id.tv_channels_icon).performClick();
        Screens.until(() -> activity.findViewById(R.id.search_result_grid) != null);
        GridView grid = (GridView) activity.findViewById(R.id.search_result_grid);
        assertEquals("Das Erste", ((EditText) activity.findViewById(R.id.search_edit_text)).getText().toString());
        Screens.until(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("[Google:Das Erste]", search.getQueries().toString());
        grid.performItemClick(null, 1, 1);

        Screens.until(() -> activity.findViewById(R.id.tv_channels_icon) != null);
        ImageButton icon = (ImageButton) activity.findViewById(R.id.tv_channels_icon);
        Screens.until(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals("Das Erste", ((TextView) activity.findViewById(R.id.new_chanel_name_textfield)).getText().toString());
        activity.findViewById(R.id.new_channel_fragment_ok_button).performClick();

        assertTrue(activity.isFinishing());
        Screens.until(() -> rows().size() == 3 && rows().get(0).startsWith("Das Erste"));
        assertEquals("[Das Erste/1/0/logo, ZDF/2/1/logo, RTL/3/2/logo]", rows().toString());
    }

    @Test
    public void editingAndDeletingAChannel() throws Exception {
        long zdf = insert("ZDF", "2", 0);
        long id = insert("RTL", "3", 1);
        insert("Arte", "7", 2);
        Bundle args = new Bundle();
        args.putInt("channel_id", (int) id);
        args.putString("channel_name", "RTL");
        args.putString("channel_tv_pos", "3");
        args.putInt("channel_remote_pos", 1);
        FragmentScreenActivity activity = Screens.open("ChannelFragment", args);
        assertEquals("2", ((TextView) activity.findViewById(R.id.new_chanel_program_position)).getText().toString());
        type(activity, R.id.new_chanel_name_textfield, "RTL II");
        type(activity, R.id.new_chanel_tv_position, "4");
        type(activity, R.id.new_chanel_program_position, "3");
        activity.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        Screens.until(() -> rows().get(2).startsWith("RTL II"));
        assertEquals("[ZDF/2/0/logo, Arte/7/1/logo, RTL II/4/2]", rows().toString());

        args.putInt("channel_id", (int) zdf);
        args.putInt("channel_remote_pos", 0);
        activity = Screens.open("ChannelFragment", args);
        assertTrue(activity.findViewById(R.id.new_channel_fragment_delete_button).isEnabled());
        activity.findViewById(R.id.new_channel_fragment_delete_button).performClick();
        Screens.until(() -> rows().size() == 2);
        assertEquals("[Arte/7/0/logo, RTL II/4/1]", rows().toString());
    }
}
