/*
 * Turns Firebase messages of type assistant into TV actions through the application's
 * RemoteController. If the controller is connected, onMessageReceived dispatches at once.
 * Otherwise it keeps the message in pendingData, registers as a connection listener and asks for a
 * refresh, and onDeviceConnected dispatches later and unregisters. Dispatch goes by type, then
 * subtype, to the channel or key handler, each of which reads its arguments from a JSON string in
 * the payload field. All parsing and dispatch failures are swallowed, so a bad message simply does
 * nothing.
 */
package com.draviria.remote.fcm;

import android.text.TextUtils;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.device.Device;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.service.ConnectionListener;
import com.draviria.remote.tv.RemoteKey;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FCMMessagingService extends FirebaseMessagingService implements ConnectionListener {

    /**
     * Holds one message waiting for a connection. A second message arriving first replaces it, and
     * it is dropped if the connection is aborted.
     */
    private Map<String, String> pendingData;
    /**
     * Assigned in onMessageReceived before any listener registration, so the connection callbacks
     * find it set.
     */
    private RemoteController remoteController;

    /**
     * Returns the given default when json is null or the property is missing or unreadable.
     */
    private String getStringOrDefault(JSONObject json, String property, String stringOrDefault) {
        if (json != null) {
            try {
                stringOrDefault = json.getString(property);
            } catch (Exception e) {
                // NOP
            }
        }
        return stringOrDefault;
    }

    private void dispatchByType(String type, Map<String, String> data) {
        if (type != null) {
            switch (type) {
                case "assistant":
                    String subType = data.get("subtype");
                    // Usage is logged before the subtype is checked, so an unknown subtype is
                    // still counted.
                    AnalyticsTracker.logVoiceAssistantUsed();
                    dispatchByKind(subType, data);
                    break;
            }
        }
    }

    private boolean isAssistantType(Map<String, String> data) {
        String type = data.get("type");
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "assistant":
                    return true;
            }
        }
        return false;
    }

    private void dispatchByKind(String subType, Map<String, String> data) {
        if (subType != null) {
            switch (subType) {
                case "channel":
                    handleChannelMessage(data);
                    break;
                case "key":
                    handleKeyMessage(data);
                    break;
            }
        }
    }

    private void handleChannelMessage(Map<String, String> data) {
        JSONObject json = parsePayload(data);
        try {
            String name = getStringOrDefault(json, "channelName", null);
            String number = getStringOrDefault(json, "channelNumber", null);
            // A channel number takes priority: payload {"channelNumber":"7","channelName":"x"}
            // switches to number 7 and ignores the name.
            if (!TextUtils.isEmpty(number)) {
                remoteController.switchChannelWithConfirm(this, number, true);
            } else if (!TextUtils.isEmpty(name)) {
                remoteController.switchChannelByName(this, name, true);
            }
        } catch (Exception e) {
            // NOP
        }
    }

    private void handleKeyMessage(Map<String, String> data) {
        JSONObject json = parsePayload(data);
        try {
            // A missing keys array throws, and nothing is sent.
            JSONArray array = json.getJSONArray("keys");
            if (array != null) {
                List<RemoteKey> keys = new ArrayList<>();
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    String key = array.get(i).toString();
                    // Each element must match a RemoteKey constant name exactly. One unknown name
                    // aborts the whole message, so none of the keys are sent, not even the valid
                    // ones.
                    keys.add(RemoteKey.valueOf(key));
                }
                remoteController.sendKeys(true, keys.toArray(new RemoteKey[length]));
            }
        } catch (Exception e) {
            // NOP
        }
    }

    /**
     * A missing, null or malformed payload yields an empty object, so the handlers find no fields
     * and do nothing.
     */
    private JSONObject parsePayload(Map<String, String> data) {
        JSONObject json = new JSONObject();
        if (data != null) {
            try {
                String jsonStr = data.get("payload");
                json = new JSONObject(jsonStr);
            } catch (Exception e) {
                // NOP
            }
        }
        return json;
    }

    @Override
    public void onDevicesFound(List<Device> devices) {
        // nop
    }

    @Override
    public void onDeviceConnected(Device device) {
        if (pendingData != null) {
            remoteController.removeListener(this);
            dispatchByType(pendingData.get("type"), pendingData);
            pendingData = null;
        }
    }

    @Override
    public void onDisconnected() {
        // nop
    }

    @Override
    public void onConnectionAborted() {
        // Cancels the controller's retry, unregisters and forgets the waiting message, so it is
        // never dispatched.
        remoteController.cancelRetry();
        remoteController.removeListener(this);
        pendingData = null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (((BaseApplication)getApplication()).getAssistantRegistry().isAssistantEnabled()) {
            try {
                Map<String, String> data = remoteMessage.getData();
                if (data.size() > 0 && isAssistantType(data)) {
                    remoteController = ((BaseApplication)getApplication()).getService();
                    if (remoteController.isConnected()) {
                        remoteController.removeListener(this);
                        dispatchByType(data.get("type"), data);
                    } else {
                        pendingData = data;
                        remoteController.addListener(this);
                        // The listener is added before refreshState, so a connection reported
                        // during the refresh still reaches onDeviceConnected.
                        remoteController.refreshState(false);
                    }
                }
            } catch (Exception e) {
                // NOP
            }
        }
    }

}
