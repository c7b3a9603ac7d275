/*
 * Exercises the channel editor end to end under Robolectric with a paused main looper. Rows are
 * seeded straight into the channel content provider, and the editor is opened either directly
 * through Screens.open or by long-pressing a channel on the main screen. Fields are then typed and
 * the stored table is read back through the provider in display order. A stub image-search server
 * runs around every test so the logo search has something to answer. Background work finishes
 * asynchronously, so every check of stored rows or loaded views goes through Screens.until, which
 * advances the looper clock and polls.
 */
package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.draviria.remote.ui.TVRemoteActivity;
import com.draviria.remote.util.AppUtils;

import imagestub.StubImageSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewChannelFragmentTest {
    /**
     * Provider writes made through this application's content resolver are the rows the opened
     * screens read and change.
     */
    private final RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
    private StubImageSearch search;

    @Before
    public void startSearch() throws Exception {
        // The stub is bound to the host in the app's own image_search_host string, so the app's
        // searches land on it. The stub that begin() returns is kept so it can be stopped and its
        // recorded queries read.
        search = new StubImageSearch(app.getString(R.string.image_search_host)).begin();
    }

    @After
    public void stopSearch() {
        // Runs even when a test fails, so a stub from one test never stays up into the next.
        search.stop();
    }

    /** "name/number/order/logo?" of every row, in list order. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Sorted by channel_order so the list is in display order. A null projection returns every
        // column. For example, a row with number 2 at order 1 that has a logo prints as
        // name/2/1/logo.
        Cursor c = app.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
        while (c.moveToNext()) {
            // The list number is read as a string and the order as an int. The /logo suffix is
            // added only when the logo column is non-null.
            rows.add(c.getString(c.getColumnIndex("channel_id")) + "/" + c.getString(c.getColumnIndex("channel_list_number"))
                    + "/" + c.getInt(c.getColumnIndex("channel_order")) + (c.isNull(c.getColumnIndex("channel_logo")) ? "" : "/logo"));
        }
        c.close();
        return rows;
    }

    private void insert(String name, String number, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        // Every seeded row gets a one-byte logo so rows() prints /logo for it; the bytes
        // themselves are never checked.
        values.put("channel_logo", new byte[] {1});
        app.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
    }

    /**
     * Sets the text directly instead of simulating key presses. The TextView cast also covers the
     * EditText fields.
     */
    private static void type(FragmentScreenActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newChannelWithASearchedLogoIsInsertedAtTheTypedPosition() throws Exception {
        insert("ZDF", "2", 0);
        insert("RTL", "3", 1);
        // Opened with no arguments. The next assertion expects the delete button to be disabled in
        // that case.
        FragmentScreenActivity activity = Screens.open("ChannelFragment", null);
        assertTrue(!activity.findViewById(R.id.new_channel_fragment_delete_button).isEnabled());
        type(activity, R.id.new_chanel_name_textfield, "Das Erste");
        // The tv position becomes channel_list_number, and the program position is a 1-based
        // order. Here both are 1, which the final assertion expects to be stored as number 1 and
        // order 0.
        type(activity, R.id.new_chanel_tv_position, "1");
        type(activity, R.id.new_chanel_program_position, "1");

        // Tapping the logo icon leads to the search screen. Its grid appears only after the looper
        // runs, hence the wait.
        activity.findViewById(R.id.tv_channels_icon).performClick();
        Screens.until(() -> activity.findViewById(R.id.search_result_grid) != null);
        GridView grid = (GridView) activity.findViewById(R.id.search_result_grid);
        // The search field is expected to be prefilled with the typed channel name.
        assertEquals("Das Erste", ((EditText) activity.findViewById(R.id.search_edit_text)).getText().toString());
        Screens.until(() -> grid.getAdapter() != null);
        // The stub answers with three results, and exactly one query is recorded: the typed name
        // with the stub's provider prefix.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("[Google:Das Erste]", search.getQueries().toString());
        // Picks the result at position 1 with id 1, the second of the three.
        grid.performItemClick(null, 1, 1);

        // The icon is looked up again once the editor is back rather than reusing a reference
        // taken earlier.
        Screens.until(() -> activity.findViewById(R.id.tv_channels_icon) != null);
        ImageButton icon = (ImageButton) activity.findViewById(R.id.tv_channels_icon);
        // The chosen logo is loaded asynchronously; a BitmapDrawable on the icon means it has
        // arrived.
        Screens.until(() -> icon.getDrawable() instanceof BitmapDrawable);
        // The typed name must survive the trip to the search screen and back.
        assertEquals("Das Erste", ((TextView) activity.findViewById(R.id.new_chanel_name_textfield)).getText().toString());
        activity.findViewById(R.id.new_channel_fragment_ok_button).performClick();

        assertTrue(activity.isFinishing());
        // Polls until the insert is visible with the new row first, since the provider write
        // completes after the screen finishes.
        Screens.until(() -> rows().size() == 3 && rows().get(0).startsWith("Das Erste"));
        // Worked example: program position 1 becomes order 0, the two seeded rows shift from
        // orders 0 and 1 to 1 and 2, and all three carry a logo.
        assertEquals("[Das Erste/1/0/logo, ZDF/2/1/logo, RTL/3/2/logo]", rows().toString());
    }

    /** Long-presses the channel at this grid position on the main screen, which opens its editor. */
    private FragmentScreenActivity longPress(int position) throws Exception {
        // The tutorial flag and the privacy-policy mark are set before the main screen is built,
        // the state this helper needs the main screen to start in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_tutorial", false).commit();
        AppUtils.setPrivacyPolicyShown(app);
        TVRemoteActivity main = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.channel_grid);
        // The channel grid fills after the looper runs, so the helper waits until the requested
        // child exists.
        Screens.until(() -> grid.getChildCount() > position);
        grid.getChildAt(position).performLongClick();
        // Robolectric records a started activity instead of launching it, so the editor intent is
        // taken from the shadow and built into a FragmentScreenActivity by hand.
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FragmentScreenActivity.class, editor).setup().get();
    }

    @Test
    public void editingAndDeletingAChannel() throws Exception {
        insert("ZDF", "2", 0);
        insert("RTL", "3", 1);
        insert("Arte", "7", 2);
        // Grid position 1 is the row at order 1. The editor shows that as program position 2, the
        // 1-based form.
        FragmentScreenActivity activity = longPress(1);
        assertEquals("2", ((TextView) activity.findViewById(R.id.new_chanel_program_position)).getText().toString());
        type(activity, R.id.new_chanel_name_textfield, "RTL II");
        // Moves the channel to number 4 and program position 3, meaning order 2. The other rows
        // close the gap, giving orders 0, 1 and 2 with the edited row last.
        type(activity, R.id.new_chanel_tv_position, "4");
        type(activity, R.id.new_chanel_program_position, "3");
        activity.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        Screens.until(() -> rows().get(2).startsWith("RTL II"));
        assertEquals("[ZDF/2/0/logo, Arte/7/1/logo, RTL II/4/2/logo]", rows().toString());

        activity = longPress(0);
        // For an existing channel the delete button is expected to be enabled, unlike for a new
        // one.
        assertTrue(activity.findViewById(R.id.new_channel_fragment_delete_button).isEnabled());
        activity.findViewById(R.id.new_channel_fragment_delete_button).performClick();
        // After the row at order 0 is deleted, the two that remain are expected to be renumbered
        // to orders 0 and 1.
        Screens.until(() -> rows().size() == 2);
        assertEquals("[Arte/7/0/logo, RTL II/4/1/logo]", rows().toString());
    }
}
