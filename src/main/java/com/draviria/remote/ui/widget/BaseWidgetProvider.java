/*
 * Base home-screen and lock-screen widget that shows the channel grid and remote-control buttons
 * and forwards their clicks to the RemoteController. onUpdate builds each widget's RemoteViews:
 * command buttons broadcast their action back to the subclass's receiver class. The grid is filled
 * by SmartTVWidgetRemoteViewService, and its item clicks arrive as CLICK_ACTION with a
 * channel_number extra. onReceive runs a known action at once if the controller is connected.
 * Otherwise it stores the action in the pending fields, registers itself as ConnectionListener and
 * asks the controller to reconnect; onDeviceConnected replays the action and onConnectionAborted
 * drops it. A ContentObserver on the channel provider sends a refresh broadcast that reloads the
 * grid; it is registered in onEnabled and removed in onDisabled.
 */
package com.draviria.remote.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import com.draviria.remote.phone.R;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.device.Device;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.ChildSafety;
import com.draviria.remote.analytics.AnalyticsTracker;

import java.util.List;

public abstract class BaseWidgetProvider extends AppWidgetProvider implements ConnectionListener {

    /**
     * Shared by every subclass instance so only one observer is registered and later unregistered.
     */
    private static ChannelObserver observer;
    /**
     * One worker thread for all instances, and onChange callbacks run on it rather than on the
     * main thread.
     */
    private static HandlerThread workerThread;
    private static Handler workerHandler;

    /**
     * Starts the worker thread on first construction only. Each construction then rebinds the
     * static handler, which always points at that same looper.
     */
    public BaseWidgetProvider() {
        if (workerThread == null) {
            workerThread = new HandlerThread("ChannelWorkerThread");
            workerThread.start();
        }
        workerHandler = new Handler(workerThread.getLooper());
    }

    private void bindClickIntents(final Context context, final RemoteViews views) {
        // clicks on smart tv icon
        Intent intent = AppUtils.getLaunchIntent(context, context.getPackageName());
        if (intent != null) {
            // Opens the app's launch activity. When getLaunchIntent returns null the icon gets no
            // click handler.
            PendingIntent launch = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget_smart_icon, launch);
        }

        // clicks on remote control icons
        // volume increase button
        bindCommandButton(context, views, R.id.widget_vol_up,
                "com.draviria.remote.widget.COMMAND_BUTTON_VOL_UP");
        // volume decrease button
        bindCommandButton(context, views, R.id.widget_vol_down,
                "com.draviria.remote.widget.COMMAND_BUTTON_VOL_DOWN");
        // volume mute button
        bindCommandButton(context, views, R.id.widget_vol_mute,
                "com.draviria.remote.widget.COMMAND_BUTTON_VOL_MUTE");
        // channel increase button
        bindCommandButton(context, views, R.id.widget_channel_up,
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_UP");
        // channel decrease button
        bindCommandButton(context, views, R.id.widget_channel_down,
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_DOWN");
        // channel info button
        bindCommandButton(context, views, R.id.widget_channel_info,
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_INFO");
        // child safety button
        bindCommandButton(context, views, R.id.widget_child_safety_lock,
                "com.draviria.remote.widget.COMMAND_BUTTON_CHILD_SAFETY");
    }

    private void bindCommandButton(final Context context, final RemoteViews views,
            final int buttonId, final String action) {
        // Every button uses request code 0, but PendingIntents with different actions do not
        // match, so each button keeps its own broadcast.
        final Intent intent = new Intent(context, getReceiverClass());
        intent.setAction(action);
        views.setOnClickPendingIntent(buttonId,
                PendingIntent.getBroadcast(context, 0, intent, 0));
    }

    /**
     * num is the channel_number extra from the grid item's fill-in intent.
     */
    private void runClickAction(final Context context, final String num) {
        RemoteController controller = ((BaseApplication) context.getApplicationContext()).getService();
        controller.switchChannel(context, num);
    }

    // runs the actions for the widget buttons
    private void handleAction(final Context context, final String action, final String number) {
        // Only reached when the controller is connected, either directly from onReceive or when
        // onDeviceConnected replays a pending action. An unrecognized action does nothing.
        if (context != null) {
            BaseApplication app = (BaseApplication) context.getApplicationContext();
            RemoteController controller = app.getService();

            if ("com.draviria.remote.widget.CLICK_ACTION".equals(action)) {
                runClickAction(context, number);

            } else if ("com.draviria.remote.widget.COMMAND_BUTTON_VOL_UP".equals(action)) {
                controller.volumeUp();

            } else if ("com.draviria.remote.widget.COMMAND_BUTTON_VOL_DOWN".equals(action)) {
                controller.volumeDown();

            } else if ("com.draviria.remote.widget.COMMAND_BUTTON_VOL_MUTE".equals(action)) {
                controller.mute();

            } else if ("com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_UP".equals(action)) {
                controller.channelUp(context);

            } else if ("com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_DOWN".equals(action)) {
                controller.channelDown(context);

            } else if ("com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_INFO".equals(action)) {
                controller.info();

            } else if ("com.draviria.remote.widget.COMMAND_BUTTON_CHILD_SAFETY".equals(action)) {
                // Sends the stored child-safety PIN as digits along with the two flags read from
                // ChildSafety.
                controller.sendDigits(
                        ChildSafety.getPinCode(context),
                        ChildSafety.isPreEnterFlag(context),
                        ChildSafety.isPostEnterFlag(context));

            } else if ("com.draviria.remote.widget.COMMAND_BUTTON_POWER".equals(action)) {
                controller.powerOff();
            }
        }
    }

    /**
     * Gates onReceive. The widget's own actions are handled there, while anything else goes
     * straight to super.onReceive, including the platform's widget update, enable and disable
     * broadcasts.
     */
    private boolean isKnownAction(final String action) {
        return "com.draviria.remote.widget.CLICK_ACTION".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_VOL_UP".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_VOL_DOWN".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_VOL_MUTE".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_UP".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_DOWN".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_INFO".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_CHILD_SAFETY".equals(action) ||
                "com.draviria.remote.widget.REFRESH_ACTION".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_POWER".equals(action);
    }

    protected abstract ComponentName getProviderComponent(final Context context);

    @Override
    public void onDeviceConnected(final Device device) {
        // Only acts when onReceive stored a pending action. It runs the action, stops retrying and
        // detaches the listener so a later reconnect does not replay it. pendingChannelNumber is
        // overwritten by the next pending action.
        if (pendingContext != null) {
            handleAction(pendingContext, pendingAction, pendingChannelNumber);
            RemoteController controller = ((BaseApplication) pendingContext.getApplicationContext()).getService();
            controller.cancelRetry();
            controller.removeListener(this);
            pendingContext = null;
            pendingAction = null;
        }
    }

    @Override
    public void onDevicesFound(final List<Device> devices) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionAborted() {
        // Connection attempt failed, so the pending action is discarded rather than run.
        if (pendingContext != null) {
            pendingAction = null;
            RemoteController controller = ((BaseApplication) pendingContext.getApplicationContext()).getService();
            controller.cancelRetry();
            controller.removeListener(this);
            pendingContext = null;
            pendingChannelNumber = null;
        }
    }

    protected abstract int getLayoutId();
    protected abstract int getLockscreenLayoutId();
    protected abstract boolean isLightWidget();
    protected abstract Class<? extends BaseWidgetProvider> getReceiverClass();

    @Override
    public void onDisabled(final Context context) {
        super.onDisabled(context);

        // Last widget instance removed, so stop watching the channel provider and stop listening
        // for connections.
        if (observer != null) {
            ContentResolver resolver = context.getContentResolver();
            resolver.unregisterContentObserver(observer);
            observer = null;
        }
        ((BaseApplication) context.getApplicationContext())
                .getService().removeListener(this);
    }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);

        // handle updates to the channel list
        // update the grid view when the list is modified
        ContentResolver resolver = context.getContentResolver();
        // Reuses the shared observer, which keeps the context passed on first creation.
        if (observer == null) {
            observer = new ChannelObserver(context, workerHandler);
        }
        // true also reports changes to URIs below CONTENT_URI, such as single channel rows.
        resolver.registerContentObserver(ChannelProvider.CONTENT_URI, true, observer);
    }

    /**
     * Action waiting for a connection. It is set in onReceive and cleared in onDeviceConnected or
     * onConnectionAborted.
     */
    public String pendingAction;
    /**
     * Channel number that goes with pendingAction, only used by CLICK_ACTION.
     */
    public String pendingChannelNumber;
    /**
     * Non-null while an action is pending. The connection callbacks test it to decide whether to
     * act.
     */
    protected Context pendingContext;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if (isKnownAction(action)) {

            // channel list view is updated, reflect
            // the change in the widget grid
            if ("com.draviria.remote.widget.REFRESH_ACTION".equals(action)) {
                // Refresh broadcasts come from ChannelObserver, and notifying the grid makes the
                // factory's onDataSetChanged requery the channels. This branch returns before the
                // analytics and connection logic and without calling super.
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                ComponentName widgetName = getProviderComponent(context);
                int[] widgetIds = widgetManager.getAppWidgetIds(widgetName);
                widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.channel_grid);
                return;
            }

            BaseApplication app = (BaseApplication) context.getApplicationContext();
            RemoteController controller = app.getService();

            // Logged for every widget command or channel click, whether it runs now, later or
            // never.
            AnalyticsTracker.logAppWidgetUsed();

            // execute the widget actions once a connection is established
            if (controller.isConnected()) {
                // channel_number is null for button broadcasts and only matters for CLICK_ACTION.
                handleAction(context, action, intent.getStringExtra("channel_number"));
                return;

            } else if (controller.hasStoredDevice()) {
                // set action until connection
                pendingAction = action;
                pendingChannelNumber = intent.getStringExtra("channel_number");

                // establish a connection for widget actions and clicks
                controller.addListener(this);
                // A second action before the connection completes overwrites the first, so only
                // the last one is replayed.
                pendingContext = context;
                // Starts reconnecting to the stored device. The outcome arrives through
                // onDeviceConnected or onConnectionAborted.
                controller.refreshState(false);
            }
        }
        // Reached for unknown actions and for actions that were queued or dropped because no
        // device is stored, so the base class can dispatch platform widget broadcasts.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager widgetManager, final int[] widgetIds) {
        for (int i = 0, len = widgetIds.length; i < len; i++) {

            // set up widget layout
            int layoutId;
            RemoteViews views;
            int category;
            boolean isKeyguard = false;

            // Host categories exist only from API 17. Older devices always get the home-screen
            // layout and isKeyguard stays false.
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Bundle widgetOptions = widgetManager.getAppWidgetOptions(widgetIds[i]);
                // -1 when the host gives no category, which is treated as the home screen.
                category = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);

                if (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
                    isKeyguard = true;
                }
                layoutId = isKeyguard ? getLockscreenLayoutId() : getLayoutId();
                views = new RemoteViews(context.getPackageName(), layoutId);
            } else {
                views = new RemoteViews(context.getPackageName(), getLayoutId());
            }
            bindClickIntents(context, views);

            // bind the adapter which populates the grid with channels
            Intent serviceIntent = new Intent(context, SmartTVWidgetRemoteViewService.class);
            serviceIntent.setAction("com.draviria.remote.widget.CLICK_ACTION");
            serviceIntent.putExtra("extra_is_keyguard_widget", isKeyguard);
            serviceIntent.putExtra("extra_is_light_widget", isLightWidget());
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
            // Encoding the intent, extras included, into its data URI makes each widget's intent
            // distinct, since intent matching ignores extras. Otherwise the system could reuse one
            // factory for widgets with different ids or flags.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(widgetIds[i], R.id.channel_grid, serviceIntent);

            // handle clicking on items
            Intent itemClickIntent = new Intent(context, getReceiverClass());
            itemClickIntent.setAction("com.draviria.remote.widget.CLICK_ACTION");
            itemClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
            // The data URI keeps each widget id's template a separate PendingIntent despite the
            // shared request code 0.
            itemClickIntent.setData(Uri.parse(itemClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // Template for all grid items, and each item's fill-in intent adds its channel_number.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
            // these.
            PendingIntent itemClickPendingIntent =
                    PendingIntent.getBroadcast(context, 0, itemClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.channel_grid, itemClickPendingIntent);

            // push the layout views
            widgetManager.updateAppWidget(widgetIds[i], views);
        }
        super.onUpdate(context, widgetManager, widgetIds);
    }

    /**
     * Turns any change in the channel provider into a REFRESH_ACTION broadcast, which onReceive
     * handles by reloading the grid.
     */
    class ChannelObserver extends ContentObserver {

        private Context context;

        ChannelObserver(final Context context, final Handler handler) {
            super(handler);
            this.context = context;
        }

        @Override
        public void onChange(final boolean selfChange) {
            Intent intent = new Intent("com.draviria.remote.widget.REFRESH_ACTION");
            context.sendBroadcast(intent);
        }
    }
}
