/*
 * Drives the watch activity and the phone side in one Robolectric process, with both apps' wear
 * listener services created so that their messages reach each other. A StubTv from BarTestTv
 * records the keys it receives as "C:" strings. Tests cover channel sync and tap, the keys of each
 * round-control page, two-finger touches, hiding the channel list, and ambient mode. keysSent
 * counts the keys the TV has received so far in a test, so each expectKey waits for one more. The
 * main looper is driven by hand through idle and waitFor.
 */
package com.draviria.remote.phone;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draviria.remote.TestChannels;
import com.draviria.remote.BarTestTv;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.phone.fragments.ChannelFragment;
import com.draviria.remote.phone.fragments.MediaFragment;
import com.draviria.remote.phone.fragments.SmartRoundControlBaseFragment;
import com.draviria.remote.phone.fragments.TVRemoteFragment;
import com.draviria.remote.phone.ui.SmartRemoteControlClickListener;
import com.draviria.remote.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tvstub.StubTv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch app and the phone app in one process, joined by the in-process wearable data layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the round control places its ring buttons with PathMeasure
public class TVRemoteMainActivityTest {

    private final List<ServiceController<?>> listeners = new ArrayList<>();
    private StubTv tv;
    /**
     * The number of keys the stub TV has received so far in the current test. It is cumulative
     * because tv.await is given a total count.
     */
    private int keysSent;

    @Before
    public void startListeners() {
        // One listener service for each app. Both must exist for the watch's request and the
        // phone's answer to be delivered.
        listeners.add(Robolectric.buildService(com.draviria.remote.ui.wear.SmartWearListenerService.class).create());
        listeners.add(Robolectric.buildService(SmartWearListenerService.class).create());
    }

    @After
    public void stopListeners() {
        for (ServiceController<?> listener : listeners) {
            listener.destroy();
        }
        // tv stays null in tests that never connect a TV.
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void watchStartSyncsPhoneChannelsAndTapSwitchesChannel() throws Exception {
        Context phone = RuntimeEnvironment.getApplication();
        TestChannels.add(phone, "ARD", "1", "ZDF", "2");
        TVRemoteMainActivity activity = startWatch();
        // The channels arrive from the phone asynchronously. waitFor polls for up to about 5 s
        // while idling the looper.
        waitFor(() -> TVChannelManager.getInstance().getChannels().size() == 2);
        assertTrue(AppUtils.isWearableSetupDone(phone));
        ((GridViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, 1);
        // Lets the page change and the list binding run on the main looper.
        idle();

        WearableListView list = (WearableListView) activity.findViewById(R.id.channel_list);
        // The rows follow the order in which the channels were stored.
        assertEquals("ARD", ((TextView) list.getChildAt(0).findViewById(R.id.channel_name)).getText().toString());
        assertEquals("ZDF", ((TextView) list.getChildAt(1).findViewById(R.id.channel_name)).getText().toString());

        // The TV is connected only after the sync, just before the tap.
        tv = BarTestTv.connect();
        list.getChildAt(1).performClick();
        // The second row, "ZDF", has number "2", so the tap sends KEY_2.
        assertEquals("C:KEY_2", tv.await("C:", 1, 5000).get(0));
    }

    @Test
    @Config(qualifiers = "w227dp-h227dp-round")
    public void controlPagesSendTheirKeys() throws Exception {
        // The command timeout is set to 0 so that the keys follow each other without long pauses.
        // expectKey's sleep still spaces them.
        tv = BarTestTv.connect();
        ((BaseApplication) RuntimeEnvironment.getApplication()).getService().setCommandTimeout(0);
        TVRemoteMainActivity activity = startWatch();
        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.pager);
        // Entries 0 to 3 are the ring buttons, in the order right, bottom, left, top. The last
        // entry is the centre key, which is KEY_MUTE on the TV page, as the round-control test
        // also expects.
        String[] tvKeys = {"KEY_VOLUP", "KEY_CHDOWN", "KEY_VOLDOWN", "KEY_CHUP", "KEY_MUTE"};
        String[] mediaKeys = {"KEY_FF", "KEY_STOP", "KEY_REWIND", "KEY_PAUSE", "KEY_PLAY"};
        // GridViewPager takes (row, column). Row 1 is the TV control page and row 2 is the media
        // page.
        pager.setCurrentItem(1, 1);
        pressButtons(activity, TVRemoteFragment.class, tvKeys);
        pager.setCurrentItem(2, 1);
        pressButtons(activity, MediaFragment.class, mediaKeys);
    }

    @Test
    @Config(qualifiers = "w227dp-h227dp-round")
    public void theRoundControlTakesTheLowerCentreAndTwoFingers() throws Exception {
        tv = BarTestTv.connect();
        ((BaseApplication) RuntimeEnvironment.getApplication()).getService().setCommandTimeout(0);
        TVRemoteMainActivity activity = startWatch();
        ((GridViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, 1);
        idle();
        View control = page(activity, TVRemoteFragment.class).findViewById(R.id.smart_round_control);
        // As in pressButtons, the control must draw once before touches land on its buttons.
        control.draw(new Canvas(Bitmap.createBitmap(control.getWidth(), control.getHeight(), Bitmap.Config.ARGB_8888)));
        // Ring buttons are assumed to sit a third of the width from the centre. On a 300 px wide
        // control, the right button is tapped at x = 150 + 100.
        float x = control.getWidth() / 2f, y = control.getHeight() / 2f, ring = control.getWidth() / 3f;
        // the lower part of the centre circle, below its image
        tap(control, x, y + control.getHeight() / 10f);
        // A tap a tenth of the height below the centre still counts as the centre button.
        expectKey("KEY_MUTE");

        // One finger on the right button, a second on the bottom one; the first lifts, then the second.
        float[][] fingers = {{x + ring, y}, {x, y + ring}};
        // The first finger, pointer id 0, goes down on the right ring button.
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fingers, 0, 1));
        // The shifted 1 marks pointer index 1 as the one going down. The event carries both
        // fingers.
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 0, 2));
        // With no index bits, pointer index 0 is the one lifting. That is the first finger, so the
        // right button's key, KEY_VOLUP, is sent.
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, fingers, 0, 2));
        expectKey("KEY_VOLUP");
        // Only finger 1 is left (first=1, count=1). Its final UP on the bottom button sends
        // KEY_CHDOWN, tvKeys[1].
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, fingers, 1, 1));
        expectKey("KEY_CHDOWN");
    }

    /** An event holding the fingers from index first on, each with its index in the array as pointer id. */
    private static MotionEvent touch(int action, float[][] fingers, int first, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = first + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[first + i][0];
            coords[i].y = fingers[first + i][1];
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates, the arguments are metaState 0, buttonState 0, x and y precision
        // 1, deviceId 0, edgeFlags 0, source 0 and flags 0. Down time and event time are both now.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void leavingTheChannelPageForAnotherRowStopsIt() {
        TVRemoteMainActivity activity = startWatch();
        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.pager);
        // Column 1 of row 0 shows the channel page. Column 0 of row 1, below, is a different row.
        pager.setCurrentItem(0, 1);
        idle();
        View list = page(activity, ChannelFragment.class).findViewById(R.id.list_panel);
        assertEquals(View.VISIBLE, list.getVisibility());
        pager.setCurrentItem(1, 0);
        idle();
        // The panel becomes INVISIBLE, not GONE, when its row is left.
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void ambientModeEntersAndLeaves() {
        TVRemoteMainActivity activity = startWatch();
        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.pager);

        activity.dispatchEnterAmbient();
        // getCreatedFromResId names the drawable resource that the pager's background was loaded
        // from.
        assertEquals(R.drawable.ambient_background, shadowOf(pager.getBackground()).getCreatedFromResId());
        activity.dispatchExitAmbient();
        // On leaving ambient mode, the background of the current page, the channel page, returns.
        assertEquals(R.drawable.page_channels, shadowOf(pager.getBackground()).getCreatedFromResId());

        pager.setCurrentItem(1, 1);
        idle();
        View blurred = page(activity, TVRemoteFragment.class).findViewById(R.id.blurred_background);
        activity.dispatchEnterAmbient();
        // The TV page hides its blurred background completely in ambient mode and shows it again
        // afterwards.
        assertEquals(View.GONE, blurred.getVisibility());
        activity.dispatchExitAmbient();
        assertEquals(View.VISIBLE, blurred.getVisibility());
    }

    /** Taps the centre of the page's control, then its ring buttons 0..3 (right, bottom, left, top); each key must reach the TV. */
    private void pressButtons(TVRemoteMainActivity activity, Class<? extends SmartRoundControlBaseFragment> type,
            String[] keys) throws Exception {
        idle();
        View control = page(activity, type).findViewById(R.id.smart_round_control);
        // the control records where its buttons are while it draws
        control.draw(new Canvas(Bitmap.createBitmap(control.getWidth(), control.getHeight(), Bitmap.Config.ARGB_8888)));
        // The same geometry as the round-control test: ring buttons a third of the width from the
        // centre.
        float x = control.getWidth() / 2f, y = control.getHeight() / 2f, ring = control.getWidth() / 3f;
        tap(control, x, y);
        expectKey(keys[SmartRemoteControlClickListener.BUTTON_CENTER]);
        // View y grows downwards, so dy = 1 is the bottom button. Index i gives the right, bottom,
        // left and top offsets in turn.
        int[] dx = {1, 0, -1, 0}, dy = {0, 1, 0, -1};
        for (int button = 0; button < 4; button++) {
            tap(control, x + dx[button] * ring, y + dy[button] * ring);
            expectKey(keys[button]);
        }
    }

    private static void tap(View control, float x, float y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up land at the same point, with down time 0, so the control sees a plain
            // tap.
            control.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        }
    }

    private void expectKey(String key) throws Exception {
        // The stub's "C:" lines must reach the new total. Only the last one is compared, because
        // earlier keys are already checked.
        List<String> got = tv.await("C:", ++keysSent, 5000);
        assertEquals("C:" + key, got.get(got.size() - 1));
        Thread.sleep(50); // the phone drops a key sent while the last one's pause (command timeout 0) runs
    }

    private TVRemoteMainActivity startWatch() {
        // setup() takes the activity through create, start, resume and visible, so its views have
        // a size.
        return Robolectric.buildActivity(TVRemoteMainActivity.class).setup().get();
    }

    private static View page(TVRemoteMainActivity activity, Class<? extends Fragment> type) {
        return fragment(activity, type).getView();
    }

    private static Fragment fragment(TVRemoteMainActivity activity, Class<? extends Fragment> type) {
        // Returns the first attached fragment of the type. If none is attached, it throws an
        // AssertionError naming the type.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(type);
    }

    private static void idle() {
        // Advances the main looper's clock by 3 s, so delayed work such as page scrolls completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so that
        // posted results are delivered. The final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
