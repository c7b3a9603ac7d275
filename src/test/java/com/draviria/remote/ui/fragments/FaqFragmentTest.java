package com.draviria.remote.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.draviria.remote.RemoteApplication;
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

    private static void faq(String key, int order, String title, String link) {
        Map<String, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("description", "");
        item.put("link", link);
        item.put("active", true);
        item.put("orderNo", order);
        FirebaseDatabase.getInstance().setServerValue("FAQ/" + key, item);
    }

    @Test
    public void aFilteredResultOpensItsOwnLink() throws Exception {
        faq("a", 1, "How do I connect my TV?", "https://example.invalid/connect");
        faq("b", 2, "Why is there no sound?", "https://example.invalid/sound");
        faq("c", 3, "How do I add a channel?", "https://example.invalid/channel");
        FragmentScreenActivity activity = Screens.open("FAQFragment", null);
        GridView grid = (GridView) activity.findViewById(R.id.content_list);
        Screens.until(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.search_faq)).setText("channel");
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.invalid/channel", opened.getDataString());
    }
}
