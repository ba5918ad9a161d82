/*
 * Draws a background picture that is either fitted inside the view or, when bundled with a
 * FrameLayer whose bitmap is valid, centre-cropped into the frame's draw rectangle and clipped to
 * it. onLayout rebuilds mMatrix from that fit and then appends mUserMatrix, so the user's moves
 * survive any relayout. bundleFrameLayer links the two layers both ways, and each relayout of the
 * frame calls onFrameChanged, which clears the user's moves. One finger translates mUserMatrix and
 * two fingers scale it by the change in finger spacing.
 */
package com.zenvomex.magic.picture.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Background picture that the user can move (one finger) and pinch to scale. Bundled with a
 * FrameLayer it fills the frame's rectangle (centre crop) and is cut to it.
 */
public class FrameBackgroundLayer extends BackgroundLayer {

	private boolean mTranslateEnabled;
	private boolean mScaleEnabled;
	private boolean mMinScaleCheck;
	private FrameLayer mFrameLayer;
	/** what the user moved and scaled, in view coordinates */
	private Matrix mUserMatrix = new Matrix();
	/**
	 * Set at the end of every handled event from keptPointer, so lifting the first finger does not
	 * make the next one-finger move jump.
	 */
	private float mLastX;
	private float mLastY;
	/**
	 * Zero after a pointer goes up, and the mLastSpacing > 0 test then skips scaling until a new
	 * spacing is recorded.
	 */
	private float mLastSpacing;

	public FrameBackgroundLayer() {
		this(true, true);
	}

	public FrameBackgroundLayer(boolean translateEnabled, boolean scaleEnabled) {
		mTranslateEnabled = translateEnabled;
		mScaleEnabled = scaleEnabled;
	}

	/**
	 * Scaling stops at the size that fits the view.
	 */
	public void setMinScaleCheck() {
		mMinScaleCheck = true;
	}

	public void bundleFrameLayer(FrameLayer frameLayer) {
		mFrameLayer = frameLayer;
		// The back link lets FrameLayer.onLayout call onFrameChanged whenever the frame is laid
		// out again.
		frameLayer.mBackground = this;
		onFrameChanged();
	}

	void onFrameChanged() {
		// Cleared before onLayout, so the picture starts from the plain fit for the new frame.
		mUserMatrix.reset();
		onLayout();
	}

	@Override
	public void setLayerResource(Bitmap b) {
		mUserMatrix.reset();
		super.setLayerResource(b);
	}

	private boolean isFramed() {
		return mFrameLayer != null && isValid(mFrameLayer.getLayerBitmap());
	}

	@Override
	protected void onLayout() {
		if (isValid(mBitmap)) {
			RectF target = isFramed() ? mFrameLayer.getDrawRect() : viewRect();
			// With crop, a 1000x500 bitmap in a 300x300 frame gets sx 0.3 and sy 0.6, takes 0.6
			// and becomes 600x300 with its left edge 150 left of the rect; the clip in draw hides
			// the overflow.
			fitCenter(mMatrix, new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), target, isFramed());
			// postConcat applies the user's moves after the fit, in view coordinates.
			mMatrix.postConcat(mUserMatrix);
		}
	}

	@Override
	protected void draw(Canvas canvas, boolean merging) {
		if (isValid(mBitmap) && isFramed()) {
			canvas.save();
			canvas.clipRect(mFrameLayer.getDrawRect());
			super.draw(canvas, merging);
			canvas.restore();
		} else
			super.draw(canvas, merging);
	}

	@Override
	protected boolean onTouchEvent(MotionEvent e) {
		// && binds tighter than ||, so the layer declines if both gestures are off or there is no
		// valid bitmap.
		if (!mTranslateEnabled && !mScaleEnabled || !isValid(mBitmap))
			return false;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!getDrawRect().contains(e.getX(), e.getY()))
				return false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastSpacing = spacing(e);
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1) {
				float d = spacing(e);
				if (mScaleEnabled && mLastSpacing > 0 && d > 0) {
					float s = d / mLastSpacing;
					float[] v = new float[9];
					mUserMatrix.getValues(v);
					// mUserMatrix only gets translations and uniform scales, so MSCALE_X is its
					// scale: at 1.25 with s 0.5 the product 0.625 is below 1, so s becomes 0.8 and
					// the scale lands on 1.
					if (mMinScaleCheck && v[Matrix.MSCALE_X] * s < 1)
						s = 1 / v[Matrix.MSCALE_X];
					RectF r = isFramed() ? mFrameLayer.getDrawRect() : viewRect();
					// Without translation the pivot is the target's centre, so scaling cannot
					// shift the picture.
					float px = mTranslateEnabled ? (e.getX(0) + e.getX(1)) / 2 : r.centerX();
					float py = mTranslateEnabled ? (e.getY(0) + e.getY(1)) / 2 : r.centerY();
					mUserMatrix.postScale(s, s, px, py);
				}
				mLastSpacing = d;
			} else if (mTranslateEnabled)
				mUserMatrix.postTranslate(e.getX() - mLastX, e.getY() - mLastY);
			onLayout();
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mLastSpacing = 0;
			break;
		}
		int i = keptPointer(e);
		mLastX = e.getX(i);
		mLastY = e.getY(i);
		return true;
	}
}
