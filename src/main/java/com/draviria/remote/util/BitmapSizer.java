package com.draviria.remote.util;

import android.graphics.Bitmap;

public class BitmapSizer extends SizeLimitedCache {

	public BitmapSizer(int maxSize) {
		super(maxSize);
	}

	/**
	 * getByteCount exists only from API 12, so older releases compute row bytes times height.
	 */
	protected int getBitmapSize(Long key, Bitmap value) {
		int bitmapSize;
		if (AppUtils.getSdkVersion() >= 12) {
			bitmapSize = value.getByteCount();
		}
		else {
			bitmapSize = value.getRowBytes() * value.getHeight();
		}
		return bitmapSize;
	}

	@Override
	protected int sizeOf(Object key, Object value) {
		return getBitmapSize((Long) key, (Bitmap) value);
	}

}
