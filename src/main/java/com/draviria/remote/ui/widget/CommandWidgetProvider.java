/*
 * Home-screen and lock-screen widget that turns button taps into remote-control commands. onUpdate
 * inflates a layout for each widget and binds each button to a broadcast aimed at the concrete
 * subclass, so taps come back through onReceive. When the controller is connected, the command
 * runs at once. When it only has a stored device, the action and context are parked in
 * pendingAction and pendingContext, this object registers as a ConnectionListener and asks for a
 * refresh, and onDeviceConnected or onConnectionAborted later runs or drops the action and
 * unregisters. Subclasses supply the two layouts and the receiver class.
 */
package com.draviria.remote.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.RemoteApplication;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.device.Device;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.ui.TVRemoteActivity;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.ChildSafety;

import java.util.List;

public abstract class CommandWidgetProvider extends AppWidgetProvider implements
        ConnectionListener {

    /**
     * Set together with pendingAction in onReceive while waiting for a connection. Non-null means
     * a command is waiting, and both fields are cleared by either connection callback.
     */
    public Context pendingContext;
    public String pendingAction;

    /**
     * Each command button sends a broadcast whose action string must match a branch in runCommand
     * and an entry in isCommandAction, or the tap is ignored.
     */
    private void bindClickIntents(Context context, RemoteViews rv) {
        bindOpenAppButton(context, rv);
        bindCommandButton(context, rv, R.id.widget_vol_up, "com.draviria.remote.widget.COMMAND_BUTTON_VOL_UP");
        bindCommandButton(context, rv, R.id.widget_vol_down, "com.draviria.remote.widget.COMMAND_BUTTON_VOL_DOWN");
        bindCommandButton(context, rv, R.id.widget_vol_mute, "com.draviria.remote.widget.COMMAND_BUTTON_VOL_MUTE");
        bindCommandButton(context, rv, R.id.widget_channel_up,
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_UP");
        bindCommandButton(context, rv, R.id.widget_channel_down,
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_DOWN");
        bindCommandButton(context, rv, R.id.widget_channel_info,
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_INFO");
        bindCommandButton(context, rv, R.id.widget_child_safety,
                "com.draviria.remote.widget.COMMAND_BUTTON_CHILD_SAFETY");
    }

    private void bindOpenAppButton(Context context, RemoteViews rv) {
        Intent intent = new Intent(context, TVRemoteActivity.class);
        // The icon opens the main activity rather than sending a broadcast, so it never passes
        // through onReceive.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        rv.setOnClickPendingIntent(R.id.widget_smart_icon, pendingIntent);
    }

    private void bindCommandButton(Context context, RemoteViews rv, int buttonId,
            final String action) {
        // An explicit intent to the class from getCommandReceiverClass, so the broadcast reaches
        // that provider's onReceive; only the action differs between buttons.
        Intent intent = new Intent(context, getCommandReceiverClass());
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        rv.setOnClickPendingIntent(buttonId, pendingIntent);
    }

    /**
     * Looks up the controller from the application on each call and maps the action to one
     * controller method. A null context or an unrecognised action does nothing.
     */
    private void runCommand(Context context, final String action) {
        if (context == null) {
            return;
        }
        RemoteController controller =
                ((RemoteApplication) context.getApplicationContext()).getService();
        if ("com.draviria.remote.widget.COMMAND_BUTTON_VOL_UP".equals(action)) {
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
            // Sends the PIN stored by ChildSafety as digits, together with the two flags read from
            // the same store.
            controller.sendDigits(ChildSafety.getPinCode(context),
                    ChildSafety.isPreEnterFlag(context),
                    ChildSafety.isPostEnterFlag(context));
        } else if ("com.draviria.remote.widget.COMMAND_BUTTON_POWER".equals(action)) {
            controller.powerOff();
        }
    }

    /**
     * Gates onReceive: only these actions are intercepted, and any other broadcast, such as the
     * standard widget updates, goes straight to the superclass.
     */
    private boolean isCommandAction(final String action) {
        return "com.draviria.remote.widget.COMMAND_BUTTON_VOL_UP".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_VOL_DOWN".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_VOL_MUTE".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_UP".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_DOWN".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_CHANNEL_INFO".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_CHILD_SAFETY".equals(action) ||
                "com.draviria.remote.widget.COMMAND_BUTTON_POWER".equals(action);
    }

    protected abstract int getLayoutId();

    protected abstract int getLockscreenLayoutId();

    /**
     * Must name a concrete subclass registered to receive broadcasts, since every command button's
     * intent targets it explicitly.
     */
    protected abstract Class<? extends CommandWidgetProvider> getCommandReceiverClass();

    @Override
    public void onDevicesFound(List<Device> devices) {
        // do nothing
    }

    @Override
    public void onDisconnected() {
        // do nothing
    }

    @Override
    public void onConnectionAborted() {
        // Acts only when a command was parked. The action is discarded, retries stop and the
        // listener is removed, so a later connection does not replay it.
        if (pendingContext != null) {
            pendingAction = null;
            RemoteController controller =
                    ((RemoteApplication) pendingContext.getApplicationContext()).getService();
            controller.cancelRetry();
            controller.removeListener(this);
            pendingContext = null;
        }
    }

    @Override
    public void onDeviceConnected(Device connectedDevice) {
        if (pendingContext != null) {
            // Runs the parked command first, then stops retries and unregisters so it runs only
            // once. Clearing pendingContext turns any repeat callback into a no-op.
            runCommand(pendingContext, pendingAction);

            RemoteController controller =
                    ((RemoteApplication) pendingContext.getApplicationContext()).getService();
            controller.cancelRetry();
            controller.removeListener(this);
            pendingContext = null;
            pendingAction = null;
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        BaseApplication application = (BaseApplication) context.getApplicationContext();
        // Called when the last widget of this provider is removed; detaches this instance from the
        // service's listeners.
        application.getService().removeListener(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intercept the action and forward it to the service.
        if (isCommandAction(intent.getAction())) {
            AnalyticsTracker.logAppWidgetUsed();

            RemoteController controller =
                    ((RemoteApplication) context.getApplicationContext()).getService();
            // Connected: the command runs at once and super.onReceive is skipped. removeListener
            // drops any registration left from an earlier wait.
            if (controller.isConnected()) {
                controller.removeListener(this);
                runCommand(context, intent.getAction());
                return;
            } else if (controller.hasStoredDevice()) {
                pendingAction = intent.getAction();
                controller.addListener(this);
                pendingContext = context;
                controller.refreshState(false);
            }
        }

        // Reached for non-command broadcasts and for parked commands, so AppWidgetProvider still
        // dispatches update, delete and option broadcasts.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews rv;

            // From API 17 on, lock-screen hosts get their own layout.
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                // A missing category reads as -1, which is not keyguard, so such hosts get the
                // home-screen layout. For example, a host reporting WIDGET_CATEGORY_KEYGUARD gets
                // getLockscreenLayoutId().
                final boolean keyguard = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
                        -1) ==
                        AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
                final int layoutId = keyguard ? getLockscreenLayoutId() : getLayoutId();
                rv = new RemoteViews(context.getPackageName(), layoutId);
            } else {
                rv = new RemoteViews(context.getPackageName(), getLayoutId());
            }

            // Click intents are bound again on every update because each RemoteViews is new and
            // carries no bindings from earlier ones.
            bindClickIntents(context, rv);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
