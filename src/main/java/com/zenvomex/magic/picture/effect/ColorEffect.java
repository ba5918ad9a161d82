/*
 * Applies its colour matrices in the order they were added, each through
 * EffectFactory.addColorFilter, and feeds every output into the next step.
 */
package com.zenvomex.magic.picture.effect;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class ColorEffect extends BaseEffect {
	private ArrayList<float[]> colorsFilter;

	public ColorEffect(int effectNameResId, float[] colorMatrixValue) {
		setNameResId(effectNameResId);
		addColorMatrix(colorMatrixValue);
	}

	public ColorEffect(int effectNameResId) {
		setNameResId(effectNameResId);
	}

	public void addColorMatrix(float[] matrix) {
		if (colorsFilter == null) {
			colorsFilter = new ArrayList<float[]>();
		}
		colorsFilter.add(matrix);
	}

	@Override
	public Bitmap process(Context context, Bitmap imageIn) {
		EffectFactory factory = EffectFactory.getInstance();
		Bitmap tempB;
		Bitmap resultB = imageIn;
		// When no matrix has been added, the input bitmap itself is returned.
		if (colorsFilter != null) {
			final int size = colorsFilter.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					tempB = factory.addColorFilter(resultB, colorsFilter.get(i));
					// Each intermediate bitmap is freed once the next one exists, but the caller's
					// input never is; with two matrices, the first output is recycled after the
					// second is drawn.
					if ((resultB != imageIn && resultB != null) && (!resultB.isRecycled())) {
						resultB.recycle();
					}
					resultB = tempB;
				}
			}
		}
		return resultB;
	}
}
