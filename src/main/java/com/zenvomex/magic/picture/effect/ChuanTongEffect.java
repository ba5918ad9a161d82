/*
 * Shifts a bitmap's colour balance with an RGBAdjustFilter that uses fixed red, green and blue
 * factors, and returns a new bitmap built from the filtered pixels.
 */
package com.zenvomex.magic.picture.effect;

import android.content.Context;
import android.graphics.Bitmap;

import com.jabistudio.androidjhlabs.filter.RGBAdjustFilter;

public class ChuanTongEffect extends BaseEffect {
	RGBAdjustFilter filter;

	public ChuanTongEffect(int nameResId) {
		setNameResId(nameResId);
	}

	@Override
	public Bitmap process(Context context, Bitmap imageIn) {
		// A null or recycled input is handed back unchanged.
		if (imageIn == null || imageIn.isRecycled()) {
			return imageIn;
		}
		int[] argb = null;
		int w = imageIn.getWidth();
		int h = imageIn.getHeight();
		argb = new int[w * h];
		imageIn.getPixels(argb, 0, w, 0, 0, w, h);

		argb = getFilter().filter(argb, w, h);
		return Bitmap.createBitmap(argb, w, h, imageIn.getConfig());
	}

	/**
	 * The filter is created on first use and reused afterwards, so its three factors are set only
	 * once.
	 */
	private RGBAdjustFilter getFilter() {
		if (filter == null) {
			filter = new RGBAdjustFilter();
			filter.setRFactor(1f / 100f);
			filter.setGFactor(16f / 100f);
			filter.setBFactor(-36f / 100f);
		}
		return filter;
	}

}
