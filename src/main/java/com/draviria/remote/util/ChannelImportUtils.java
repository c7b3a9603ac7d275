/*
 * readChannels parses a whole channel file from the channels folder into one ContentValues per
 * channel element. countChannels counts those entries. importChannels inserts them through
 * ChannelProvider, after first emptying the list when overwrite is set. Parser errors and bad
 * base64 both surface as ChannelFileException.
 */
package com.draviria.remote.util;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.draviria.remote.provider.ChannelProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads channel files written by {@link ChannelFileUtils} into the channel list.
 */
public class ChannelImportUtils {

	public static String getDefaultImportFileName(Context context) {
		return ChannelFileUtils.getDefaultExportFileName(context);
	}

	/**
	 * The names of the files in the channels folder (none if it does not exist).
	 */
	public static String[] getChannelFileNames() {
		// list() gives null when the folder is missing or cannot be read, so that case turns into
		// an empty array.
		String[] names = new File(StoragePaths.channelsDirectory).list();
		return names == null ? new String[0] : names;
	}

	public static int countChannels(String fileName) throws IOException {
		return readChannels(fileName).size();
	}

	/**
	 * Adds the channels of the file to the channel list, ordered from startOrder on. With
	 * overwrite, the list is emptied first. The whole file is read before the list is touched, so
	 * a broken file changes nothing.
	 */
	public static void importChannels(Context context, String fileName, int startOrder,
			ProgressListener listener, boolean overwrite) throws IOException {
		List<ContentValues> channels = readChannels(fileName);
		if (overwrite) {
			// A null selection deletes every channel row.
			context.getContentResolver().delete(ChannelProvider.CONTENT_URI, null, null);
		}
		for (int i = 0; i < channels.size(); i++) {
			ContentValues values = channels.get(i);
			// Orders continue from startOrder: with startOrder 5 and three channels, the channels
			// get 5, 6 and 7.
			values.put("channel_order", startOrder + i);
			context.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
			// listener is called without a null check here, unlike in
			// ChannelFileUtils.writeChannels, so callers must pass one.
			listener.onImportProgress(i + 1, values.getAsString("channel_id"));
		}
	}

	private static List<ContentValues> readChannels(String fileName) throws IOException {
		List<ContentValues> channels = new ArrayList<ContentValues>();
		InputStream in = new FileInputStream(ChannelFileUtils.getChannelFile(fileName));
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take the encoding from the XML declaration.
			parser.setInput(in, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Matching ignores case and depth, so channel elements count wherever they sit,
				// and all other tags are skipped.
				if (event == XmlPullParser.START_TAG && "channel".equalsIgnoreCase(parser.getName())) {
					ContentValues values = new ContentValues();
					// A missing attribute gives null, which is stored as a null column value.
					values.put("channel_id", parser.getAttributeValue(null, "channel_id"));
					values.put("channel_list_number", parser.getAttributeValue(null, "channel_list_number"));
					// nextText returns the element's text and leaves the parser on the end tag; it
					// throws if a channel element has child elements.
					String logo = parser.nextText();
					if (!TextUtils.isEmpty(logo)) {
						// DEFAULT decoding also reads the single-line NO_WRAP output of the
						// exporter; invalid base64 throws IllegalArgumentException, which is
						// caught below.
						values.put("channel_logo", Base64.decode(logo, Base64.DEFAULT));
					}
					channels.add(values);
				}
			}
		} catch (XmlPullParserException | IllegalArgumentException e) {
			// The parser's message and position are dropped; callers see only
			// ChannelFileException.
			throw new ChannelFileException();
		} finally {
			in.close();
		}
		return channels;
	}
}
