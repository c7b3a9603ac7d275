/*
 * Checks that home-screen widgets send their keys to a stub TV connected before each test. The
 * button test clicks a view from Robolectric's widget manager shadow. The channel test plays the
 * launcher's part: it binds the widget's remote-views service, loads the items into the grid,
 * places the widget in an activity window and taps the first item with real touch events.
 */
package com.draviria.remote.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;

import com.android.internal.widget.IRemoteViewsFactory;

import com.draviria.remote.TestChannels;
import com.draviria.remote.BarTestTv;
import com.draviria.remote.phone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import tvstub.StubTv;

/** Home-screen widgets: a button widget's press and a channel widget's item reach the stub TV. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WidgetTest {

    private StubTv tv;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        tv = BarTestTv.connect();
        // The shadow creates widgets and hands out their inflated views.
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        tv.stop();
    }

    @Test
    public void buttonWidgetPressSendsItsKey() throws Exception {
        // createWidget inflates the layout and runs the provider's update for the new id.
        int id = widgets.createWidget(DarkWidgetProvider.class, R.layout.smarttv_dark_widget);
        widgets.getViewFor(id).findViewById(R.id.widget_vol_up).performClick();
        // Lets the posted click handling run before the keys are awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("C:KEY_VOLUP"), tv.await("C:", 1, 5000));
    }

    @Test
    public void channelWidgetTapSwitchesTheChannel() throws Exception {
        // One channel with number 12, the only item the grid will show.
        TestChannels.add(RuntimeEnvironment.getApplication(), "ARD", "12");
        // With this set, each update rebuilds the widget's views rather than reapplying onto the
        // old ones.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(LightChannelWidgetProvider.class, R.layout.smarttv_light_channel_widget);
        View widget = widgets.getViewFor(id);
        AbsListView grid = (AbsListView) widget.findViewById(R.id.channel_grid);

        // the launcher's part: it binds the service the widget names, reads the items through its binder
        // and shows them in the widget's grid, in a window that dispatches touches
        final IRemoteViewsFactory[] factory = new IRemoteViewsFactory[1];
        // Uses the service intent that the grid's RemoteViewsAdapter carries, so the bound service
        // is the one the widget names.
        RuntimeEnvironment.getApplication().bindService(((RemoteViewsAdapter) grid.getAdapter()).getRemoteViewsServiceIntent(),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        factory[0] = IRemoteViewsFactory.Stub.asInterface(service);
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs only when the looper runs, so factory[0] is set after this line.
        shadowOf(Looper.getMainLooper()).idle();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // The widget needs a real window for dispatchTouchEvent to reach the grid; the host view
        // inside a launcher activity gives it one.
        AppWidgetHostView host = new AppWidgetHostView(launcher);
        host.addView(widget);
        launcher.setContentView(host);
        RemoteViews items = new RemoteViews(launcher.getPackageName(), R.layout.smarttv_light_channel_widget);
        // Integer.MAX_VALUE as the cap asks the factory for all its items at once.
        items.setRemoteAdapter(R.id.channel_grid, factory[0].getRemoteCollectionItems(Integer.MAX_VALUE));
        // Applies the fetched items onto the widget's existing grid view.
        items.reapply(launcher, widget);
        shadowOf(Looper.getMainLooper()).idle();

        int[] at = new int[2];
        // The tap point is the first item's window position plus 5 px, so it falls inside the
        // item.
        grid.getChildAt(0).getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        launcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        // Down and up 50 ms apart form a tap, not a long press.
        launcher.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Worked example: number 12 is sent as digit 1, digit 2, then enter.
        assertEquals(Arrays.asList("C:KEY_1", "C:KEY_2", "C:KEY_ENTER"), tv.await("C:", 3, 5000));
    }
}
