/*
 * Smooths a bitmap by running a despeckle filter over its ARGB pixel array several times, then
 * builds a new bitmap from the filtered pixels.
 */
package com.zenvomex.magic.picture.effect;

import android.content.Context;
import android.graphics.Bitmap;

import com.jabistudio.androidjhlabs.filter.DespeckleFilter;

public class BuffingEffect extends BaseEffect {
	private DespeckleFilter filter = new DespeckleFilter();
	private int mRepeatCount;
	@Override
	public Bitmap process(Context context, Bitmap imageIn) {
		return despeckle(imageIn);
	}

	public void setHardness(int hardness) {
		// Hardness is scaled so that 100 gives 5 passes, and the cast truncates: 50 gives
		// (int)(0.5*5)=2 passes, and anything under 20 gives 0 passes.
		mRepeatCount = (int) ((hardness / 100f) * 5f);
	}

	public void setRepeatCount(int repeatCount) {
		mRepeatCount = repeatCount;
	}

	private Bitmap despeckle(Bitmap imageIn) {
		if (imageIn == null || imageIn.isRecycled()) {
			return imageIn;
		}
		int[] argb = null;
		int w = imageIn.getWidth();
		int h = imageIn.getHeight();
		argb = new int[w * h];
		imageIn.getPixels(argb, 0, w, 0, 0, w, h);
		filter = new DespeckleFilter();
		for (int i = 0; i < mRepeatCount; ++i) {
			argb = filter.filter(argb, w, h);
		}
		// Even with zero passes this returns a new bitmap copied from the pixels, never the input
		// object.
		return Bitmap.createBitmap(argb, w, h, imageIn.getConfig());
	}
}
