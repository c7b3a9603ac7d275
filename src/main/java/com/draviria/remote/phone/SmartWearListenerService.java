/*
 * Receives Wearable Data Layer changes and, for each changed item at path "/channels", reads its
 * "channel_file" asset as XML, turns it into a list of TVChannel objects and hands that list to
 * the TVChannelManager singleton. The GoogleApiClient is built and its connection started in
 * onCreate, and it is disconnected in onDestroy. loadChannelsFromAsset waits on that client for up
 * to TIMEOUT_MS and then waits again for the asset's stream. Each <channel> element gives one
 * channel: its name and number come from attributes, and an optional Base64 icon comes from its
 * text.
 */
package com.draviria.remote.phone;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.draviria.remote.phone.data.TVChannel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SmartWearListenerService extends WearableListenerService
{
	/**
	 * Attribute whose value becomes TVChannel.channelName, even though its key reads "channel_id".
	 */
	public static final String CHANNEL_NAME = "channel_id";
	
	public static final String CHANNEL_TV_LIST_NUMBER = "channel_list_number";
	
	private static final String CHANNEL_ELEMENT = "channel";
	
	private GoogleApiClient googleAppClient;
	
	/**
	 * Upper bound for blockingConnect in loadChannelsFromAsset: 10000 ms is 10 seconds.
	 */
	private long TIMEOUT_MS = 10000;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.googleAppClient = new GoogleApiClient.Builder(this).addApi(
				Wearable.API).build();
		// The connection starts asynchronously here; loadChannelsFromAsset blocks until it
		// completes or the timeout passes.
		this.googleAppClient.connect();
	}

	@Override
	public void onDestroy()
	{
		this.googleAppClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents)
	{
		super.onDataChanged(dataEvents);

		// Only TYPE_CHANGED events at path "/channels" are handled; deletions and other paths are
		// skipped.
		for (DataEvent event : dataEvents)
		{
			if (event.getType() == DataEvent.TYPE_CHANGED
					&& event.getDataItem().getUri().getPath()
							.equals("/channels"))
			{
				DataMapItem dataMapItem = DataMapItem
						.fromDataItem(event.getDataItem());
				Asset channelFile = dataMapItem.getDataMap().getAsset(
						"channel_file");
				ArrayList<TVChannel> channels = loadChannelsFromAsset(channelFile);

				// Replaces the manager's whole list and notifies its listeners, even when the list
				// is empty.
				TVChannelManager.getInstance().setTVChannels(channels);
			}
		}
	}

	/**
	 * Returns an empty list for a null asset, null when the client cannot connect within
	 * TIMEOUT_MS, and otherwise the parsed list; the await call blocks until the descriptor result
	 * arrives.
	 */
	public ArrayList<TVChannel> loadChannelsFromAsset(Asset asset)
	{
		if(asset == null)
		{
			return new ArrayList<TVChannel>();
		}
		
		ConnectionResult result = googleAppClient.blockingConnect(
				TIMEOUT_MS, TimeUnit.MILLISECONDS);
		
		if (!result.isSuccess())
		{
			return null;
		}
		
		DataApi.GetFdForAssetResult res = Wearable.DataApi.getFdForAsset(
				 googleAppClient, asset).await();

		// The stream may be null; importChannelList then returns an empty list, and the close
		// below is skipped.
		InputStream assetInputStream = res.getInputStream();

		ArrayList<TVChannel> channels = importChannelList(assetInputStream);

		if (assetInputStream != null)
		{
			try
			{
				// A failed close is ignored, because the channels have already been parsed.
				assetInputStream.close();
			}
			catch (IOException e)
			{
			}
		}

		return channels;
	}

	/**
	 * Walks the pull parser event by event until END_DOCUMENT and turns every start tag named
	 * "channel" (case ignored) into a channel. Any exception, such as malformed XML or bad Base64,
	 * discards the partial list and returns an empty one. For example, <channels><channel
	 * channel_id="News" channel_list_number="5"/></channels> yields one channel named "News" with
	 * number "5".
	 */
	public static ArrayList<TVChannel> importChannelList(
			InputStream inputStream)
	{
		if (inputStream == null)
		{
			return new ArrayList<TVChannel>();
		}
		
		ArrayList<TVChannel> channels = new ArrayList<TVChannel>();
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(inputStream));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String name = xpp.getName();
					if (CHANNEL_ELEMENT.equalsIgnoreCase(name))
					{
						TVChannel channel = loadChannel(xpp);
						if(channel != null)
						{
							channels.add(channel);
						}
					}
				}
				// loadChannel has already consumed the event after the start tag, so this advances
				// past that event.
				eventType = xpp.next();
			}
			return channels;

		}
		catch (Exception e)
		{
			return new ArrayList<TVChannel>();
		}
	}

	private static TVChannel loadChannel(XmlPullParser xpp)
		throws XmlPullParserException, IOException
	{
		// The namespace is null; a missing attribute gives null, which is stored on the channel
		// unchanged.
		String channelName = xpp.getAttributeValue(null, CHANNEL_NAME);
		String channelTVListNumber = xpp.getAttributeValue(null, CHANNEL_TV_LIST_NUMBER);

		byte[] channelIconBytes = null;

		// The element's text content holds the Base64-encoded channel icon
		int eventType = xpp.next();
		// An empty element, or one whose first event is not text, yields no TEXT event, so the
		// channel gets no icon.
		if (eventType == XmlPullParser.TEXT)
		{
			String iconValue = xpp.getText();

			if (!TextUtils.isEmpty(iconValue))
			{
				channelIconBytes = Base64.decode(iconValue, Base64.DEFAULT);
			}
		}

		final TVChannel newChannel = new TVChannel();
		if (channelIconBytes != null)
		{
			// decodeByteArray returns null for bytes it cannot decode as an image, which leaves
			// the icon unset.
			newChannel.channelIcon = BitmapFactory
					.decodeByteArray(channelIconBytes, 0, channelIconBytes.length);
		}
		
		newChannel.channelName = channelName;
		newChannel.channelNumber = channelTVListNumber;
			
		return newChannel;
	}
}
