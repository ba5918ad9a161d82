/*
 * Blurs a bitmap with PictureUtils.fastblur at a settable radius; the default radius of 0 turns
 * the effect off.
 */
package com.zenvomex.magic.picture.effect;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenvomex.magic.picture.core.PictureUtils;

public class BlurEffect extends BaseEffect {
	private int blurRadius = 0;
	
	public BlurEffect() {
	}
	
	public BlurEffect(int blurRadius) {
		this.blurRadius = blurRadius;
	}
	
	@Override
	public Bitmap process(Context context, Bitmap imageIn) {
		// A radius of 0 or less returns the same bitmap object that was passed in, not a copy, so
		// callers must not free it as a separate result.
		return blurRadius > 0 ? PictureUtils.fastblur(imageIn, blurRadius) : imageIn;
	}
	
	public void setBlurRadius(int radius) {
		blurRadius = radius;
	}

}
