/*
 * A SizeLimitedCache of bitmaps keyed by Long, with each entry measured in bytes, so maxSize is a
 * byte budget.
 */
package com.draviria.remote.util;

import android.graphics.Bitmap;
import android.os.Build;

public class BitmapCache extends SizeLimitedCache {

	public BitmapCache(int maxSize) {
		super(maxSize);
	}

	/**
	 * getByteCount exists only from API 12, so older releases compute row bytes times height.
	 */
	protected int getBitmapSize(Long key, Bitmap value) {
		int bitmapSize;
		if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			bitmapSize = value.getByteCount();
		}
		else {
			bitmapSize = value.getRowBytes() * value.getHeight();
		}
		return bitmapSize;
	}

	@Override
	protected int sizeOf(Object key, Object value) {
		// Both casts run whenever the cache measures an entry, so a non-Long key or a non-Bitmap
		// value throws ClassCastException there.
		return getBitmapSize((Long) key, (Bitmap) value);
	}

}
