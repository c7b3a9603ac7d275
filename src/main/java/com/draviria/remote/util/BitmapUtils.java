/*
 * loadImage first fills the view from the shared memory cache. On a miss it downloads on
 * BackgroundTask.EXECUTOR, then caches the result on the main thread and shows it if the view's
 * tag still names the same URL. scaleBitmap shrinks logos to LOGO_SIZE, compressToBytes turns a
 * bitmap into PNG bytes, and renderToBitmap takes a snapshot of a view.
 */
package com.draviria.remote.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap helpers: web images loaded into views (with a small memory cache), logo scaling and PNG bytes.
 */
public class BitmapUtils {
	/** The longest side of a logo picked from the gallery. */
	private static final int LOGO_SIZE = 256;

	/**
	 * Holds at most 4 * 1024 * 1024 bytes of decoded pixels and drops the least recently used
	 * image first; every loadImage call shares it, and clearCache empties it.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static byte[] compressToBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality value 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static void clearCache() {
		cache.evictAll();
	}

	/**
	 * Keeps the aspect ratio: a 1024x512 bitmap has longest 1024 and becomes 256x128, and integer
	 * division rounds each side down; a bitmap whose longest side is already at most 256 is
	 * returned as is, not copied.
	 */
	public static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest <= LOGO_SIZE) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * LOGO_SIZE / longest,
				bitmap.getHeight() * LOGO_SIZE / longest, true);
	}

	/** Loads the image at url in the background and shows it in view; a view reused for another url meanwhile is left alone. */
	public static void loadImage(final String url, Context context, final ImageView view) {
		// The tag is set before the cache check, so an older download still running for this view
		// finds a different URL and leaves the view alone.
		view.setTag(com.draviria.remote.phone.R.id.image_url_tag, url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		new BackgroundTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					InputStream in = connection.getInputStream();
					try {
						// decodeStream gives null for data it cannot decode; onPostExecute then
						// neither caches nor shows anything.
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// Any failure, including connecting or reading for more than 10 seconds, ends
					// the same way as undecodable data.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					cache.put(url, bitmap);
					// A view recycled meanwhile carries a newer URL; the bitmap is still cached
					// under its own URL for later requests.
					if (url.equals(view.getTag(com.draviria.remote.phone.R.id.image_url_tag))) {
						view.setImageBitmap(bitmap);
					}
				}
			}
		}.executeOnExecutor(BackgroundTask.EXECUTOR);
	}

	/** Draws the view as it is laid out now into a new bitmap; null while it has no size. */
	public static Bitmap renderToBitmap(android.view.View view) {
		// Before layout the size is 0, and Bitmap.createBitmap throws for a zero width or height.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		return bitmap;
	}
}
