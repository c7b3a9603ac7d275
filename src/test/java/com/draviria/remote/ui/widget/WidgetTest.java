package com.draviria.remote.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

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

import tvstub.StubTv;

/** Job 14: a button widget's press and a channel widget's item reach the stub TV. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WidgetTest {

    private StubTv tv;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        tv = BarTestTv.connect();
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        tv.stop();
    }

    @Test
    public void buttonWidgetPressSendsItsKey() throws Exception {
        int id = widgets.createWidget(DarkWidgetProvider.class, R.layout.smarttv_dark_widget);
        widgets.getViewFor(id).findViewById(R.id.widget_vol_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("C:KEY_VOLUP"), tv.await("C:", 1, 5000));
    }

    @Test
    public void channelWidgetItemSwitchesTheChannel() throws Exception {
        TestChannels.add(RuntimeEnvironment.getApplication(), "ARD", "12");
        int id = widgets.createWidget(LightChannelWidgetProvider.class, R.layout.smarttv_light_channel_widget);
        AbsListView grid = (AbsListView) widgets.getViewFor(id).findViewById(R.id.channel_grid);

        // the host's part: it fills the grid from the widget's RemoteViewsService, each item in a frame
        final RemoteViewsService.RemoteViewsFactory items = Robolectric.setupService(SmartTVWidgetRemoteViewService.class)
                .onGetViewFactory(new Intent().putExtra("extra_is_light_widget", true));
        items.onCreate();
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return items.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return items.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews item = items.getViewAt(position);
                item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                FrameLayout frame = new FrameLayout(parent.getContext());
                frame.addView(item.apply(parent.getContext(), frame));
                return frame;
            }
        });
        View widget = widgets.getViewFor(id);
        widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 400, 600);
        assertEquals(1, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("C:KEY_1", "C:KEY_2", "C:KEY_ENTER"), tv.await("C:", 3, 5000));
    }
}
