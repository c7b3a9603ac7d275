/*
 * Receives Wearable messages from a paired watch and turns them into remote-control actions on the
 * phone. onMessageReceived hands each message's path and payload to dispatchMessage, which routes
 * them by path. Command strings go to dispatchCommand, a channel-sync request starts
 * WearSyncManager, and a channel number goes to handleChannelList. Both command paths fetch the
 * RemoteController from the application and act only while it reports a connection, so messages
 * that arrive while disconnected are dropped.
 */
package com.draviria.remote.ui.wear;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.util.AppUtils;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class SmartWearListenerService extends WearableListenerService {

    /**
     * Maps a command string to one controller call, and unknown strings do nothing. Media next and
     * prev map to fastForward and rewind, and only the channel calls get the application context.
     */
    private void dispatchCommand(final String command) {
        final BaseApplication app = (BaseApplication) getApplication();
        final RemoteController controller = app.getService();

        if (controller.isConnected()) {
            if ("command_channel_up".equals(command)) {
                controller.channelUp(app);
            } else if ("command_channel_down".equals(command)) {
                controller.channelDown(app);
            } else if ("command_volume_up".equals(command)) {
                controller.volumeUp();
            } else if ("command_volume_down".equals(command)) {
                controller.volumeDown();
            } else if ("command_volume_mute".equals(command)) {
                controller.mute();
            } else if ("command_media_next".equals(command)) {
                controller.fastForward();
            } else if ("command_media_stop".equals(command)) {
                controller.stop();
            } else if ("command_media_prev".equals(command)) {
                controller.rewind();
            } else if ("command_media_pause".equals(command)) {
            	controller.pause();
            } else if ("command_media_play".equals(command)) {
            	controller.play();
            }
        }
    }

    private void dispatchMessage(final String msgPath, byte[] msgData) {
    	// Decodes the payload with the platform default charset, and every path below treats it as
    	// plain text.
    	final String data = new String(msgData);

        if ("/tv_command".equals(msgPath)) {
            AnalyticsTracker.logWearableButtonClicked();
            dispatchCommand(data);

        } else if ("/remote_control".equals(msgPath)) {
            if ("control_sync_channels".equals(data)) {

                // mark the first use of the smart tv wearable feature
                if (!AppUtils.isWearableSetupDone(this)) {
                    AppUtils.setWearableSetupDone(this);
                    AnalyticsTracker.logWearableSetup();
                }
                // Every sync request pushes the channel list, not just the first one.
                WearSyncManager.getInstance(this).syncChannels(this);
                AnalyticsTracker.logWearableStarted();
            }

        } else if ("/tv_channels".equals(msgPath)) {
            AnalyticsTracker.logWearableChannelClicked();
            // For this path the payload is the channel number itself.
            handleChannelList(data);
        }
    }

    private void handleChannelList(final String channelNumber) {
        final BaseApplication app = (BaseApplication) getApplication();
        final RemoteController controller = app.getService();

        if (controller.isConnected()) {
            controller.switchChannel(app, channelNumber);
        }
    }

    @Override
    public void onMessageReceived(final MessageEvent msg) {
        dispatchMessage(msg.getPath(), msg.getData());
    }
}
