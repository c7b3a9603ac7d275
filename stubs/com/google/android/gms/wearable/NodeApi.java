// Stand-in for Google Play services' NodeApi (com.google.android.gms.wearable.NodeApi), which cannot be had here.
// The in-process data layer always has one connected peer: the other app in this process.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.Collections;
import java.util.List;

public class NodeApi {

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult());
    }

    public static class GetConnectedNodesResult implements Result {

        public List<Node> getNodes() {
            // The id is fixed here; a real node's id is assigned by the data layer.
            return Collections.singletonList(new Node() {
                @Override
                public String getId() {
                    return "peer";
                }
            });
        }
    }
}
