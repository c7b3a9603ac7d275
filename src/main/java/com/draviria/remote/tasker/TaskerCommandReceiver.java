/*
 * Carries out a saved plug-in command when the host fires the setting. onReceive checks the bundle
 * and, if the remote service is connected, runs it at once. Otherwise the receiver registers
 * itself as a ConnectionListener, stores the bundle and context, and asks the service to refresh
 * its state. onDeviceConnected then runs the stored command once, while onConnectionAborted drops
 * it and cancels the service's retry. The pending fields are the only state shared between
 * onReceive and these callbacks, and both callbacks clear them and remove the listener.
 */
package com.draviria.remote.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.device.Device;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.service.CursorDirection;
import com.draviria.remote.service.HdmiPort;
import com.draviria.remote.service.InputSource;
import com.draviria.remote.service.RemoteController;

import java.util.List;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public final class TaskerCommandReceiver extends BroadcastReceiver implements ConnectionListener {

    /**
     * The command waiting for a connection; it is non-null only between a deferred onReceive and
     * the next connect or abort callback.
     */
    private Bundle pendingBundle;
    /**
     * The context from that onReceive; a non-null value is what marks a command as pending.
     */
    private Context pendingContext;

    /**
     * Maps the stored ordinal to a RemoteController call. Commands with their own method call it
     * and return at once. Sources, HDMI ports, cursor directions and digits only set one local in
     * the switch, and the chain after it sends whichever was set: NUM_7 sets number to 7 and ends
     * in sendDigitKey(7).
     */
    private void executeCommand(Context context, Bundle bundle) {
        if (bundle != null) {
            // The service is looked up from the application on each call rather than kept in the
            // receiver.
            RemoteController service = ((BaseApplication) context.getApplicationContext()).getService();
            final int commandId = bundle.getInt("com.draviria.remote.extra.COMMAND_ID");
            // The channel command carries its number as text data, so it is handled separately in
            // the else branch.
            if (TaskerCommand.TV_COMMAND_CHANNEL.ordinal() != commandId) {
                HdmiPort hdmiPort = null;
                CursorDirection direction = null;
                InputSource inputSource = null;
                // -1 marks that no digit was chosen, since 0 is a valid digit; the check below is
                // number >= 0.
                int number = -1;
                // Every bundle reaching here has passed TaskerBundles.hasCommand, which keeps the
                // id inside the enum's range.
                switch (TaskerCommand.values()[commandId]) {
                    case TV_COMMAND_SOURCE_HDMI1:
                        hdmiPort = HdmiPort.HDMI1;
                        break;
                    case TV_COMMAND_SOURCE_HDMI2:
                        hdmiPort = HdmiPort.HDMI2;
                        break;
                    case TV_COMMAND_SOURCE_HDMI3:
                        hdmiPort = HdmiPort.HDMI3;
                        break;
                    case TV_COMMAND_SOURCE_HDMI4:
                        hdmiPort = HdmiPort.HDMI4;
                        break;
                    case TV_COMMAND_SOURCE_COMP:
                        inputSource = InputSource.COMPONENT;
                        break;
                    case TV_COMMAND_SOURCE_PC:
                        inputSource = InputSource.PC;
                        break;
                    case TV_COMMAND_SOURCE_TV:
                        inputSource = InputSource.TV;
                        break;
                    case TV_COMMAND_SOURCE_EXT1:
                        inputSource = InputSource.EXT1;
                        break;
                    case TV_COMMAND_MUTE:
                        // Commands with their own service method run here and return, skipping the
                        // send chain below.
                        service.mute();
                        return;
                    case TV_COMMAND_VOLUME_UP:
                        service.volumeUp();
                        return;
                    case TV_COMMAND_VOLUME_DOWN:
                        service.volumeDown();
                        return;
                    case TV_COMMAND_CHANNEL_UP:
                        // Channel up and channel down are the only calls in this switch that also
                        // pass the context.
                        service.channelUp(context);
                        return;
                    case TV_COMMAND_CHANNEL_DOWN:
                        service.channelDown(context);
                        return;
                    case TV_COMMAND_TURN_OFF_TV:
                        service.powerOff();
                        return;
                    case CURSOR_UP:
                        direction = CursorDirection.UP;
                        break;
                    case CURSOR_RIGHT:
                        direction = CursorDirection.RIGHT;
                        break;
                    case CURSOR_DOWN:
                        direction = CursorDirection.DOWN;
                        break;
                    case CURSOR_LEFT:
                        direction = CursorDirection.LEFT;
                        break;
                    case NUM_0:
                        number = 0;
                        break;
                    case NUM_1:
                        number = 1;
                        break;
                    case NUM_2:
                        number = 2;
                        break;
                    case NUM_3:
                        number = 3;
                        break;
                    case NUM_4:
                        number = 4;
                        break;
                    case NUM_5:
                        number = 5;
                        break;
                    case NUM_6:
                        number = 6;
                        break;
                    case NUM_7:
                        number = 7;
                        break;
                    case NUM_8:
                        number = 8;
                        break;
                    case NUM_9:
                        number = 9;
                        break;
                    case EXIT:
                        service.exit();
                        return;
                    case ENTER:
                        service.enter();
                        return;
                    case TOOLS:
                        service.tools();
                        return;
                    case SOURCE_LIST:
                        service.source();
                        return;
                    case RETURN:
                        service.back();
                        return;
                    // SMART is sent as the service's rss call.
                    case SMART:
                        service.rss();
                        return;
                    default:
                        // ignore.
                }
                // At most one of these was set by a case that did not return.
                if (number >= 0) {
                    service.sendDigitKey(number);
                } else if (direction != null) {
                    service.sendDirection(direction);
                } else if (inputSource != null) {
                    service.selectSource(inputSource);
                } else if (hdmiPort != null) {
                    service.selectHdmiInput(hdmiPort);
                }
            } else {
                // The channel number is switched to; missing or empty data sends nothing.
                String value = bundle.getString("com.draviria.remote.extra.COMMAND_DATA");
                if (!TextUtils.isEmpty(value)) {
                    service.switchChannel(context, value);
                }
            }
        }
    }

    @Override
    public void onDeviceConnected(Device device) {
        // Runs the waiting command once, then clears it so a later connection does not repeat it.
        // The receiver stops listening, so the service does not keep it.
        if (pendingContext != null) {
            ((BaseApplication) pendingContext.getApplicationContext()).getService().removeListener(this);
            executeCommand(pendingContext, pendingBundle);
            pendingContext = null;
            pendingBundle = null;
        }
    }

    @Override
    public void onDevicesFound(List<Device> devices) {
        // ignore.
    }

    @Override
    public void onDisconnected() {
        // ignore. this is tasker plugin.
    }

    @Override
    public void onConnectionAborted() {
        // The waiting command is dropped, the service's retry cancelled and the receiver stops
        // listening.
        if (pendingContext != null) {
            pendingBundle = null;
            RemoteController service = ((BaseApplication) pendingContext.getApplicationContext()).getService();
            service.cancelRetry();
            service.removeListener(this);
            pendingContext = null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only the host's fire-setting action is handled; any other intent is ignored.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        // A bundle without a valid id, or a channel bundle without data, is dropped before the
        // service is touched.
        if (!TaskerBundles.hasCommand(bundle)) {
            return;
        }

        // run the command now, or keep it until the device is connected.
        RemoteController service = ((BaseApplication) context.getApplicationContext()).getService();
        if (service.isConnected()) {
            // The listener is removed even on the direct path, so the receiver is not left
            // registered with the service.
            service.removeListener(this);
            executeCommand(context, bundle);
        } else {
            service.addListener(this);
            // Stored so that onDeviceConnected can run the command once the service reports a
            // connection.
            pendingBundle = bundle;
            pendingContext = context;
            // Asks the service to refresh its connection state; the command runs later only
            // through onDeviceConnected.
            service.refreshState(false);
        }
    }
}
