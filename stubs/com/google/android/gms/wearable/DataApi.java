// Stand-in for Google Play services' DataApi (com.google.android.gms.wearable.DataApi), which cannot be had here.
// putDataItem hands the item at once, on the caller's thread, as a changed item to every live
// WearableListenerService; getFdForAsset reads an asset's bytes back.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;

public class DataApi {

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        // The host is always local here, not the id of the writing node as in a real item's uri.
        DataItem item = new DataItem(Uri.parse("wear://local" + request.path), request.dataMap);
        // Fires even when the data did not change, unlike the real data layer.
        for (WearableListenerService service : WearableListenerService.LIVE) {
            service.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        }
        return new PendingResult<DataItemResult>(new DataItemResult());
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult(new ByteArrayInputStream(asset.data)));
    }

    public static class DataItemResult implements Result {
    }

    public static class GetFdForAssetResult implements Result {

        private final InputStream inputStream;

        GetFdForAssetResult(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
