// Stand-in for Google Play services' MessageApi (com.google.android.gms.wearable.MessageApi), which cannot be had here.
// Delivers a message at once, on the caller's thread, to every live WearableListenerService.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public class MessageApi {

    /**
     * nodeId is ignored; the real API sends only to the named node.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        for (WearableListenerService service : WearableListenerService.LIVE) {
            service.onMessageReceived(new MessageEvent(path, data));
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult());
    }

    public static class SendMessageResult implements Result {
    }
}
