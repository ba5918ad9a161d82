package com.zenvomex.magic.picture.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * The picture under all other layers, fitted and centred in the view.
 */
public class BackgroundLayer extends Layer {

	/**
	 * Cuts r (bitmap pixels, clamped to the bitmap) into a new bitmap, even when r is the whole
	 * picture, since the caller recycles the result it replaces. Null if there is nothing to cut.
	 */
	public Bitmap clipBackgroundBitmap(Rect r) {
		if (r == null || !isValid(mBitmap))
			return null;
		Rect clip = new Rect(r);
		if (!clip.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()))
			return null;
		Bitmap result = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(mBitmap, -clip.left, -clip.top, null);
		return result;
	}
}
