package com.draviria.remote.ui.wear;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.util.AppUtils;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class SmartWearListenerService extends WearableListenerService {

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
                controller.mediaNext();
            } else if ("command_media_stop".equals(command)) {
                controller.mediaStop();
            } else if ("command_media_prev".equals(command)) {
                controller.mediaPrevious();
            } else if ("command_media_pause".equals(command)) {
            	controller.mediaPause();
            } else if ("command_media_play".equals(command)) {
            	controller.mediaPlay();
            }
        }
    }

    private void dispatchMessage(final String msgPath, byte[] msgData) {
    	final String data = new String(msgData);

        if ("/tv_command".equals(msgPath)) {
            AnalyticsTracker.trackWearCommand();
            dispatchCommand(data);

        } else if ("/remote_control".equals(msgPath)) {
            if ("control_sync_channels".equals(data)) {

                // mark the first use of the smart tv wearable feature
                if (!AppUtils.isWearableUsed(this)) {
                    AppUtils.setWearableUsed(this);
                    AnalyticsTracker.trackWearFirstUse();
                }
                WearSyncManager.getInstance(this).syncChannels(this);
                AnalyticsTracker.trackWearChannelSync();
            }

        } else if ("/tv_channels".equals(msgPath)) {
            AnalyticsTracker.trackWearChannels();
            handleChannelList(data);
        }
    }

    private void handleChannelList(final String smartTVResponse) {
        final BaseApplication app = (BaseApplication) getApplication();
        final RemoteController controller = app.getService();

        if (controller.isConnected()) {
            controller.changeChannel(app, smartTVResponse);
        }
    }

    @Override
    public void onMessageReceived(final MessageEvent msg) {
        dispatchMessage(msg.getPath(), msg.getData());
    }
}
