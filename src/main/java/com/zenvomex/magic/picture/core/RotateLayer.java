package com.zenvomex.magic.picture.core;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Shows its bitmap turned by quarter turns and mirrored; as the merge reference it gives the
 * turned picture at full resolution.
 */
public class RotateLayer extends Layer {

	/** turns and flips, in bitmap pixels */
	private Matrix mTransform = new Matrix();

	public void clockwiseRotate() {
		change(90, 1, 1);
	}

	public void anticlockwiseRotate() {
		change(-90, 1, 1);
	}

	/**
	 * Mirrors top to bottom, as the picture is shown.
	 */
	public void flipVertical() {
		change(0, 1, -1);
	}

	/**
	 * Mirrors left to right, as the picture is shown.
	 */
	public void flipHorizontal() {
		change(0, -1, 1);
	}

	private void change(float degrees, float sx, float sy) {
		mTransform.postRotate(degrees);
		mTransform.postScale(sx, sy);
		onLayout();
		invalidate();
	}

	@Override
	protected void onLayout() {
		if (isValid(mBitmap)) {
			RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mTransform.mapRect(r);
			fitCenter(mMatrix, r, viewRect());
			mMatrix.preConcat(mTransform);
		}
	}

	@Override
	protected Matrix getOutputMatrix() {
		return new Matrix(mTransform);
	}
}
