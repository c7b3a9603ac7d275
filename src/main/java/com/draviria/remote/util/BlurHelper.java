/*
 * blur shrinks the source by scale and then runs boxBlur twice, first along every row and then
 * along every column. The two one-dimensional passes together average a square window of (2 *
 * radius + 1) pixels on a side. blurScreenshot hands a non-null cached bitmap to blur.
 */
package com.draviria.remote.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Blurs bitmaps and screenshots for the dimmed backgrounds: a box blur of {@code radius} pixels in
 * plain Java on a copy scaled down by {@code scale}, so it works on every API level and off the UI
 * thread.
 */
public class BlurHelper {

	private final int radius;
	private final float scale;

	public BlurHelper(Context context, float radius, float scale) {
		// Rounded to whole pixels: 2.5 becomes 3, and a radius of 0 leaves every pixel unchanged,
		// because each window holds only the pixel itself.
		this.radius = Math.round(radius);
		this.scale = scale;
	}

	public boolean isSupported() {
		return true;
	}

	public boolean isBlurEnabled() {
		return isSupported();
	}

	/**
	 * Returns a blurred, scaled-down copy of the bitmap; the caller stretches it back.
	 */
	public Bitmap blur(Bitmap source) {
		// With scale 4, a 1080x1920 source becomes 270x480; Math.max keeps at least one pixel on
		// each side.
		int w = Math.max(1, Math.round(source.getWidth() / scale));
		int h = Math.max(1, Math.round(source.getHeight() / scale));
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// Row pass: each line is a row w pixels long with a step of 1, and rows start w apart; the
		// result goes into tmp.
		boxBlur(pixels, tmp, w, h, 1, w);
		// Column pass: the roles swap, so each line is h pixels with a step of w, lines start 1
		// apart, and tmp is read back into pixels.
		boxBlur(tmp, pixels, h, w, w, 1);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Blurs the drawing cache of the view (taken on the UI thread); null when there is none.
	 */
	public Bitmap blurScreenshot(Activity activity, Bitmap cache, View view) {
		if (cache == null) {
			return null;
		}
		return blur(cache);
	}

	/**
	 * One pass of a box blur along lines of {@code length} pixels ({@code step} apart), one line
	 * every {@code lineStep}; writes into out.
	 */
	private void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the line ends, so n is smaller there and only real
				// pixels are averaged: with radius 2, pixel 0 averages pixels 0 to 2.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int p = in[base + k * step];
					// The unsigned shift keeps alpha in 0 to 255; a signed shift would make the
					// sum negative for opaque pixels.
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
