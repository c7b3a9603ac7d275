/*
 * Sends the phone's channel list to a connected wearable through the Wearable Data API. A lazily
 * created singleton owns one static GoogleApiClient. syncChannels starts a SendChannelsTask on a
 * background thread. That task connects the client if needed, reads the channel provider in
 * channel_order, serializes the rows and publishes them as a data item under /channels.
 */
package com.draviria.remote.ui.wear;

import android.content.Context;
import android.database.Cursor;

import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.util.BackgroundTask;
import com.draviria.remote.util.ChannelFileUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;

public class WearSyncManager {

	private static GoogleApiClient apiClient;
	private static WearSyncManager instance;

	private WearSyncManager(Context context) {
		apiClient = new GoogleApiClient.Builder(context).
				addApi(Wearable.API).
				build();
	}

	/**
	 * The first caller's context builds the client, and contexts passed by later callers are not
	 * used.
	 */
	public static WearSyncManager getInstance(final Context context) {
		if (instance == null) {
			instance = new WearSyncManager(context);
		}
		return instance;
	}

	private void connectIfNeeded() {
		if (!apiClient.isConnected()) {
			apiClient.connect();
		}
	}

	public final void disconnect() {
		apiClient.disconnect();
	}

	public void syncChannels(final Context context) {
		if (apiClient != null) {
			// Runs the task from the singleton so the inner class shares its client.
			instance.new SendChannelsTask(context).execute(new Void[0]);
		}
	}

	private class SendChannelsTask extends BackgroundTask<Void, Void, Void> {

		private Context context;

		private SendChannelsTask(final Context context) {
			this.context = context;
		}

		private void pushChannels() {

			// pull phone channel list from provider
			final Cursor cursor = context.getContentResolver()
					.query(ChannelProvider.CONTENT_URI, null, null, null,
							"channel_order");

			if (cursor != null) {

				// get channel list file as byte array
				byte[] data = null;
				try {
					// The current time is passed as the file's label. On IOException data stays
					// null and the item is sent without an asset.
					data = ChannelFileUtils.toChannelFileBytes(cursor, "" + System.currentTimeMillis());
				} catch (IOException e) {}

				// send channel list as bytes to wearable
				final PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/channels");
				final DataMap map = dataMapRequest.getDataMap();

				if (data != null) {
					map.putAsset("channel_file", Asset.createFromBytes(data));
				}
				// A fresh timestamp makes every put differ from the last one, so the Data API
				// reports a change on the wearable even when the channel list is unchanged.
				map.putLong("timestamp", System.currentTimeMillis());

				final PutDataRequest request = dataMapRequest.asPutDataRequest();
				Wearable.DataApi.putDataItem(apiClient, request);

				// close the cursor to avoid leaking
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... v) {
			connectIfNeeded();
			pushChannels();
			return null;
		}
	}
}
