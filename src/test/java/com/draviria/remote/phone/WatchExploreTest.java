package com.draviria.remote.phone;

import android.app.Fragment;
import android.os.Looper;
import android.support.wearable.view.GridViewPager;
import android.view.View;

import com.draviria.remote.phone.fragments.TVRemoteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WatchExploreTest {
    @Test
    public void ambientModeEntersAndLeaves() {
        TVRemoteMainActivity activity = Robolectric.buildActivity(TVRemoteMainActivity.class).setup().get();
        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.pager);

        activity.dispatchEnterAmbient();
        assertEquals(R.drawable.ambient_background, shadowOf(pager.getBackground()).getCreatedFromResId());
        activity.dispatchExitAmbient();
        assertEquals(R.drawable.page_channels, shadowOf(pager.getBackground()).getCreatedFromResId());

        pager.setCurrentItem(1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View blurred = page(activity, TVRemoteFragment.class).findViewById(R.id.blurred_background);
        activity.dispatchEnterAmbient();
        assertEquals(View.GONE, blurred.getVisibility());
        activity.dispatchExitAmbient();
        assertEquals(View.VISIBLE, blurred.getVisibility());
    }

    private static View page(TVRemoteMainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type);
    }
}
