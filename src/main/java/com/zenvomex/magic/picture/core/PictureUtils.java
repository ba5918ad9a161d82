package com.zenvomex.magic.picture.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Bitmap helpers. Both return new bitmaps and leave the source alone; a null or recycled source
 * gives null.
 */
public class PictureUtils {

	/**
	 * A w x h copy of src, scaled to cover it and centred (the overflow is cut).
	 */
	public static Bitmap scaleBitmap(Bitmap src, int w, int h) {
		if (src == null || src.isRecycled() || w <= 0 || h <= 0)
			return null;
		float s = Math.max(w / (float) src.getWidth(), h / (float) src.getHeight());
		Matrix m = new Matrix();
		m.setScale(s, s);
		m.postTranslate((w - src.getWidth() * s) / 2, (h - src.getHeight() * s) / 2);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * An ARGB_8888 copy of src blurred with radius pixels: two box blurs each way, close to a
	 * gaussian.
	 */
	public static Bitmap fastblur(Bitmap src, int radius) {
		if (src == null || src.isRecycled())
			return null;
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		if (radius > 0) {
			int[] turned = new int[w * h];
			for (int i = 0; i < 2; i++) {
				blurRows(pixels, turned, w, h, radius);
				blurRows(turned, pixels, h, w, radius);
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Box-blurs each row of src (w x h) and writes it as a column of dst (h x w).
	 */
	private static void blurRows(int[] src, int[] dst, int w, int h, int r) {
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, red = 0, g = 0, b = 0;
			for (int i = -r; i <= r; i++) {
				int c = src[row + Math.max(0, Math.min(w - 1, i))];
				a += c >>> 24;
				red += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			for (int x = 0; x < w; x++) {
				dst[x * h + y] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | b / div;
				int out = src[row + Math.max(0, x - r)];
				int in = src[row + Math.min(w - 1, x + r + 1)];
				a += (in >>> 24) - (out >>> 24);
				red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				b += (in & 0xff) - (out & 0xff);
			}
		}
	}
}
