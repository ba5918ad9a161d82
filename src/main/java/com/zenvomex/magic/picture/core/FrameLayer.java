package com.zenvomex.magic.picture.core;

import android.graphics.Bitmap;

/**
 * A frame (opaque border, clear window) fitted over the picture. As the merge reference the
 * result has the frame bitmap's size. The frame bitmap belongs to this layer.
 */
public class FrameLayer extends Layer {

	FrameBackgroundLayer mBackground;

	/**
	 * Sets the frame; the previous one is recycled when recycleOld is true.
	 */
	public void setLayerResource(Bitmap frame, boolean recycleOld) {
		Bitmap old = mBitmap;
		setLayerResource(frame);
		if (recycleOld && old != frame && isValid(old))
			old.recycle();
	}

	@Override
	protected void onLayout() {
		super.onLayout();
		if (mBackground != null)
			mBackground.onFrameChanged();
	}
}
