/*
 * Draws its bitmap through the layer matrix with a hole cut for the focus area, so the layer
 * beneath shows there. The area's centre and size are kept in bitmap pixels and are first set in
 * onLayout once a bitmap is present. Touch events move or resize the area, and the touch handling
 * and showPreviewOnce share the outline timing through a main-thread handler.
 */
package com.zenvomex.magic.picture.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

/**
 * Blurred copy of the picture drawn everywhere but a focus area, where the sharp picture below
 * shows through. The area is a circle or a horizontal band; one finger moves it, two fingers
 * resize it. Its outline shows while touched and once after new blur data.
 */
public class BlurLayer extends Layer {

	private boolean mRound = true;
	/** the focus area's centre and size in bitmap pixels; NaN until the bitmap is known */
	private float mCenterX = Float.NaN;
	private float mCenterY;
	private float mRadius;
	/**
	 * Half the band's height in bitmap pixels, used when the area is rectangular; the band always
	 * spans the full bitmap width.
	 */
	private float mHalfBand;
	private boolean mShowOutline;
	private float mLastX;
	private float mLastY;
	private float mLastSpacing;
	private Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Bound to the main looper, so the outline is always hidden on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mHideOutline = new Runnable() {
		@Override
		public void run() {
			mShowOutline = false;
			invalidate();
		}
	};

	public BlurLayer() {
		mOutlinePaint.setColor(Color.WHITE);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(3);
	}

	public void useRectArea() {
		mRound = false;
		invalidate();
	}

	public void useRoundArea() {
		mRound = true;
		invalidate();
	}

	/**
	 * Outlines the focus area for a moment.
	 */
	public void showPreviewOnce() {
		mShowOutline = true;
		invalidate();
		// Removing the pending hide first restarts the 1.5 s timer, so an earlier post cannot hide
		// the outline early.
		mHandler.removeCallbacks(mHideOutline);
		mHandler.postDelayed(mHideOutline, 1500);
	}

	@Override
	protected void onLayout() {
		super.onLayout();
		// Only the first layout with a bitmap sets the defaults, so later layouts keep a moved or
		// resized area. For example, 800x600 gives a centre of 400,300, a radius of 150 and a half
		// band of 100.
		if (isValid(mBitmap) && Float.isNaN(mCenterX)) {
			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			mCenterX = w / 2f;
			mCenterY = h / 2f;
			mRadius = Math.min(w, h) / 4f;
			mHalfBand = h / 6f;
		}
	}

	private Path areaPath() {
		Path p = new Path();
		if (mRound)
			p.addCircle(mCenterX, mCenterY, mRadius, Path.Direction.CW);
		else
			p.addRect(new RectF(0, mCenterY - mHalfBand, mBitmap.getWidth(), mCenterY + mHalfBand), Path.Direction.CW);
		return p;
	}

	@Override
	protected void draw(Canvas canvas, boolean merging) {
		if (!isValid(mBitmap))
			return;
		Path area = areaPath();
		canvas.save();
		canvas.concat(mMatrix);
		canvas.save();
		// DIFFERENCE draws the bitmap everywhere except inside the area.
		canvas.clipPath(area, Region.Op.DIFFERENCE);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
		// The outline is left out while merging.
		if (mShowOutline && !merging)
			canvas.drawPath(area, mOutlinePaint);
		canvas.restore();
	}

	@Override
	protected boolean onTouchEvent(MotionEvent e) {
		if (!isValid(mBitmap))
			return false;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that starts outside the drawn picture is refused, so other layers can take
			// it.
			if (!getDrawRect().contains(e.getX(), e.getY()))
				return false;
			mHandler.removeCallbacks(mHideOutline);
			mShowOutline = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastSpacing = spacing(e);
			break;
		case MotionEvent.ACTION_MOVE:
			// Screen pixels per bitmap pixel, used to turn finger movement into bitmap pixels: at
			// scale 2, a 40 px drag moves the centre by 20.
			float scale = mMatrix.mapRadius(1);
			if (e.getPointerCount() > 1) {
				float d = spacing(e);
				if (mLastSpacing > 0 && d > 0) {
					int max = Math.max(mBitmap.getWidth(), mBitmap.getHeight());
					// The size scales with the finger spacing and is clamped to 10 up to the
					// bitmap's larger side; a radius of 100 with spacing going from 200 to 250
					// becomes 125.
					mRadius = Math.max(10, Math.min(max, mRadius * d / mLastSpacing));
					mHalfBand = Math.max(10, Math.min(max, mHalfBand * d / mLastSpacing));
				}
				// Each move scales from the previous spacing, not from the spacing at the start of
				// the pinch.
				mLastSpacing = d;
			} else {
				// The centre stays inside the bitmap, its edges included.
				mCenterX = Math.max(0, Math.min(mBitmap.getWidth(), mCenterX + (e.getX() - mLastX) / scale));
				mCenterY = Math.max(0, Math.min(mBitmap.getHeight(), mCenterY + (e.getY() - mLastY) / scale));
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mLastSpacing = 0;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The outline hides at once on release, with no delay.
			mShowOutline = false;
			break;
		}
		// The last position is stored on every event, so the next single-finger move measures from
		// here instead of jumping.
		int i = keptPointer(e);
		mLastX = e.getX(i);
		mLastY = e.getY(i);
		invalidate();
		return true;
	}
}
