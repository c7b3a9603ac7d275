/*
 * Checks the FAQ and news lists, which are filled from items written under "FAQ/" and "News/"
 * through FirebaseDatabase.setServerValue before the screen opens. Each test opens its fragment
 * through Screens.open and waits until the GridView has an adapter. After that the test reads rows
 * or clicks items through that adapter. The FAQ test also checks the search filter and the VIEW
 * intent opened for a clicked item. The news test checks that a reused row view is fully
 * overwritten.
 */
package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.device.FeaturedItem;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FaqFragmentTest {
    private final RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();

    /**
     * Builds one FAQ entry with an empty description and stores it under FAQ/<key>, where the
     * fragment reads it. The key is only the storage name; order and active decide what is listed.
     */
    private static void faq(String key, int order, boolean active, String title, String link) {
        Map<String, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("description", "");
        item.put("link", link);
        item.put("active", active);
        item.put("orderNo", order);
        FirebaseDatabase.getInstance().setServerValue("FAQ/" + key, item);
    }

    @Test
    public void activeItemsShowInOrderAndAFilteredResultOpensItsOwnLink() throws Exception {
        // The order numbers are 2, 3, 1 and 0 (inactive), so the expected list is c, a, b.
        faq("a", 2, true, "Why is there no sound?", "https://example.invalid/sound");
        faq("b", 3, true, "How do I add a channel?", "https://example.invalid/channel");
        faq("c", 1, true, "How do I connect my TV?", "https://example.invalid/connect");
        faq("d", 0, false, "Which channels did the old version keep?", "https://example.invalid/old");
        FragmentScreenActivity activity = Screens.open("FAQFragment", null);
        GridView grid = (GridView) activity.findViewById(R.id.content_list);
        Screens.until(() -> grid.getAdapter() != null);
        // the inactive item is left out, the others come in their order numbers
        assertEquals(3, grid.getAdapter().getCount());
        // Entry c has the lowest active order number (1), so it comes first, even though it was
        // written third.
        assertEquals("How do I connect my TV?", ((FeaturedItem) grid.getAdapter().getItem(0)).getTitle());

        ((EditText) activity.findViewById(R.id.search_faq)).setText("channel");
        assertEquals(1, grid.getAdapter().getCount());
        // Position 0 of the filtered list is b; in the unfiltered list it would be c. The link
        // checked below shows which adapter the click used.
        grid.performItemClick(null, 0, 0);

        // The click does not open a screen inside the app; it sends an ACTION_VIEW intent, which
        // the shadow records as the next started activity.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.invalid/channel", opened.getDataString());
    }

    @Test
    public void aNewsRowWithoutDescriptionShowsNoneOfTheRowBefore() throws Exception {
        // The description holds HTML markup, and the check below expects only its text, with the
        // <b> tags gone.
        news("a", 0, "New series", "<b>Q</b> series can be chosen");
        news("b", 1, "Bug fixes", "");
        FragmentScreenActivity activity = Screens.open("NewsFragment", null);
        GridView grid = (GridView) activity.findViewById(R.id.content_list);
        Screens.until(() -> grid.getAdapter() != null);
        // Passing a null convertView makes the adapter inflate a new row, which is then reused
        // below.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Q series can be chosen", ((TextView) row.findViewById(R.id.news_description)).getText().toString());
        // the row is reused for the next item
        grid.getAdapter().getView(1, row, grid);
        assertEquals("Bug fixes", ((TextView) row.findViewById(R.id.news_name)).getText().toString());
        // The empty description must clear the field; otherwise item 0's text would remain.
        assertEquals("", ((TextView) row.findViewById(R.id.news_description)).getText().toString());
    }

    /**
     * Same as faq, but without a link, and always active; news entries are ordered by orderNo in
     * the same way.
     */
    private static void news(String key, int order, String title, String description) {
        Map<String, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("description", description);
        item.put("active", true);
        item.put("orderNo", order);
        FirebaseDatabase.getInstance().setServerValue("News/" + key, item);
    }
}
