/*
 * Tests the smart bar overlay service. The first test opens the bar through the application, then
 * checks its overlay window, its notification, a key reaching the stub TV, and the smart button
 * taking window and notification down while starting the main remote. The second test builds the
 * service directly and checks that destroying it closes its channel-list cursor and removes it
 * from the receiver's listeners.
 */
package com.draviria.remote.ui.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.draviria.remote.BarTestTv;
import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.TvRemoteReceiver;
import com.draviria.remote.ui.TVRemoteActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import tvstub.StubTv;

/** The smart bar overlay: the bar's window and notification, a bar key, and the smart button taking both down. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SmartActionBarServiceTest {

    private StubTv tv;

    @After
    public void tearDown() {
        // Only the first test connects a TV, so tv can still be null here.
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void barShowsWindowAndNotificationAndTheSmartButtonRemovesBoth() throws Exception {
        tv = BarTestTv.connect();
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The window manager shadow lists the views added as windows, which is how the overlay is
        // seen.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));

        app.getSmartBar().open();
        // Two seconds of looper time let the bar's posted work run before the window is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<View> windows = windowManager.getViews();
        assertEquals(1, windows.size());
        assertTrue(app.getSmartBar().isExpanded());
        // The notification is looked up by the fixed id 1001.
        assertNotNull(notifications.getNotification(1001));

        View bar = windows.get(0);
        bar.findViewById(R.id.vol_mute).performClick();
        // The mute key in the overlay must reach the TV as exactly one key.
        assertEquals(Arrays.asList("C:KEY_MUTE"), tv.await("C:", 1, 5000));

        bar.findViewById(R.id.action_bar_smart_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, windowManager.getViews().size());
        assertNull(notifications.getNotification(1001));
        // Besides removing window and notification, the smart button starts the main remote
        // activity from the application.
        assertEquals(TVRemoteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDestroyedBarClosesItsChannelListAndLeavesTheRemote() throws Exception {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        // create() alone runs onCreate. overlayView is read directly, as a field visible from this
        // package.
        ServiceController<SmartActionBarServiceImpl> bar = Robolectric.buildService(SmartActionBarServiceImpl.class).create();
        ListView channelList = (ListView) bar.get().overlayView.findViewById(R.id.action_bar_channel_list_view);
        // The cursor is taken before destroy, so its closed state can be checked afterwards.
        Cursor channels = ((CursorAdapter) channelList.getAdapter()).getCursor();
        bar.destroy();
        assertTrue(channels.isClosed());
        // listeners is private in TvRemoteReceiver, so reflection reads it from the app's service
        // instance.
        Field listeners = TvRemoteReceiver.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // A destroyed bar must no longer be registered as a listener.
        assertFalse(((List<?>) listeners.get(app.getService())).contains(bar.get()));
    }
}
