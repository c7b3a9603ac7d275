/*
 * exportChannels and toChannelFileBytes both call writeChannels, which walks a channel cursor from
 * its first row and writes one channel element per row. exportChannels writes to a file under
 * StoragePaths.channelsDirectory, and toChannelFileBytes writes to memory. getFileNameFromUri
 * copies a file picked elsewhere into that folder under its own name. ChannelImportUtils then
 * finds the file there through getChannelFile.
 */
package com.draviria.remote.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the channel list to channel files: {@code <channel channel_id="name"
 * channel_list_number="number">base64 logo</channel>} elements in a {@code <channels>} root, kept
 * in {@link StoragePaths#channelsDirectory}.
 */
public class ChannelFileUtils {

	private static final String DEFAULT_FILE_NAME = "channels.xml";

	public static String getDefaultExportFileName(Context context) {
		return DEFAULT_FILE_NAME;
	}

	/**
	 * Copies the file the uri points at into the channels folder (unless it is there already) and
	 * returns its name there, or null if it cannot be read.
	 */
	public static String getFileNameFromUri(Context context, Uri uri) {
		if (uri.getLastPathSegment() == null) {
			return null;
		}
		// Only the last name part is kept, so the file always lands directly inside the channels
		// folder.
		String name = new File(uri.getLastPathSegment()).getName();
		File target = getChannelFile(name);
		// A file uri that already points at the target is not copied, since opening the target for
		// writing would truncate the very file being read.
		if ("file".equals(uri.getScheme()) && target.equals(new File(uri.getPath()))) {
			return name;
		}
		try {
			// The content resolver opens content and file uris alike, so picks from a document
			// provider and from a plain path both work.
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			return null;
		}
		return name;
	}

	/**
	 * Writes every row of the cursor to the named file in the channels folder and returns its
	 * path. An existing file is only replaced when overwrite is set.
	 */
	public static String exportChannels(Context context, Cursor cursor, String fileName,
			ProgressListener listener, boolean overwrite) throws IOException {
		File file = getChannelFile(fileName);
		// Thrown before anything is opened, so an existing file stays intact when overwrite is
		// false.
		if (file.exists() && !overwrite) {
			throw new ChannelFileException();
		}
		// Creates the channels folder on the first export; when the folder already exists, mkdirs
		// just returns false.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			// A failure while writing still closes the stream, and the file keeps whatever was
			// written up to that point.
			writeChannels(cursor, fileName, listener, out);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Same format as exportChannels but in memory and with no progress reports; name becomes the
	 * name attribute of the root element.
	 */
	public static byte[] toChannelFileBytes(Cursor cursor, String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeChannels(cursor, name, null, out);
		return out.toByteArray();
	}

	static File getChannelFile(String fileName) {
		return new File(StoragePaths.channelsDirectory, fileName);
	}

	private static void writeChannels(Cursor cursor, String name, ProgressListener listener,
			OutputStream out) throws IOException {
		// getColumnIndex gives -1 for a missing column, so the cursor must carry all three of
		// these columns.
		int nameColumn = cursor.getColumnIndex("channel_id");
		int numberColumn = cursor.getColumnIndex("channel_list_number");
		int logoColumn = cursor.getColumnIndex("channel_logo");

		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "channels");
		serializer.attribute(null, "name", name);
		// Rewinding to -1 makes moveToNext start at row 0, wherever the caller left the cursor.
		cursor.moveToPosition(-1);
		int count = 0;
		while (cursor.moveToNext()) {
			String channelName = cursor.getString(nameColumn);
			serializer.startTag(null, "channel");
			// Null names and numbers are written as empty strings, so every channel element always
			// carries both attributes.
			serializer.attribute(null, "channel_id", channelName == null ? "" : channelName);
			String number = cursor.getString(numberColumn);
			serializer.attribute(null, "channel_list_number", number == null ? "" : number);
			byte[] logo = cursor.getBlob(logoColumn);
			if (logo != null) {
				// NO_WRAP keeps the base64 on one line, so the element text holds no line breaks;
				// a null logo leaves the element empty.
				serializer.text(Base64.encodeToString(logo, Base64.NO_WRAP));
			}
			serializer.endTag(null, "channel");
			count++;
			if (listener != null) {
				listener.onExportProgress(count, channelName);
			}
		}
		serializer.endTag(null, "channels");
		serializer.endDocument();
		// flush pushes buffered output into out; closing out is left to the caller.
		serializer.flush();
	}
}
