package com.zenvomex.magic.picture.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Crop rectangle over a content layer: the outside is dimmed, the border has corner handles.
 * Dragging inside moves it, dragging an edge or corner resizes it. The area is kept in the content
 * bitmap's pixels, so it fits clipBackgroundBitmap.
 */
public class ClipLayer extends Layer {

	private BackgroundLayer mContent;
	/** the crop area in content bitmap pixels, null until reset */
	private RectF mArea;
	private float mTouchSlop;
	private float mHandle;
	private Paint mDimPaint = new Paint();
	private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mMove;
	private boolean mLeft;
	private boolean mTop;
	private boolean mRight;
	private boolean mBottom;
	private float mLastX;
	private float mLastY;

	public ClipLayer(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mTouchSlop = 20 * density;
		mHandle = 6 * density;
		mDimPaint.setColor(0x99000000);
		mLinePaint.setColor(Color.WHITE);
		mLinePaint.setStrokeWidth(2 * density);
		mLinePaint.setStyle(Paint.Style.STROKE);
	}

	public void setClipContentLayer(BackgroundLayer content) {
		mContent = content;
	}

	/**
	 * Sets the area to the middle of the content, a tenth in from each side.
	 */
	public void resetClipAreaAuto() {
		if (mContent != null && isValid(mContent.getLayerBitmap())) {
			int w = mContent.getLayerBitmap().getWidth();
			int h = mContent.getLayerBitmap().getHeight();
			mArea = new RectF(w / 10, h / 10, w - w / 10, h - h / 10);
		}
		invalidate();
	}

	/**
	 * The crop area in content bitmap pixels, or null if there is none.
	 */
	public Rect getClipAreaRect() {
		if (mArea == null)
			return null;
		Rect r = new Rect();
		mArea.round(r);
		return r;
	}

	private RectF viewArea() {
		RectF r = new RectF(mArea);
		mContent.mMatrix.mapRect(r);
		return r;
	}

	private boolean hasArea() {
		return mArea != null && mContent != null && isValid(mContent.getLayerBitmap());
	}

	@Override
	protected void draw(Canvas canvas, boolean merging) {
		if (merging || !hasArea())
			return;
		RectF r = viewArea();
		Path outside = new Path();
		outside.addRect(mContent.getDrawRect(), Path.Direction.CW);
		outside.addRect(r, Path.Direction.CCW);
		canvas.drawPath(outside, mDimPaint);
		canvas.drawRect(r, mLinePaint);
		mLinePaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(r.left, r.top, mHandle, mLinePaint);
		canvas.drawCircle(r.right, r.top, mHandle, mLinePaint);
		canvas.drawCircle(r.left, r.bottom, mHandle, mLinePaint);
		canvas.drawCircle(r.right, r.bottom, mHandle, mLinePaint);
		mLinePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected boolean onTouchEvent(MotionEvent e) {
		if (!hasArea())
			return false;
		float x = e.getX();
		float y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			RectF r = viewArea();
			boolean inY = y > r.top - mTouchSlop && y < r.bottom + mTouchSlop;
			boolean inX = x > r.left - mTouchSlop && x < r.right + mTouchSlop;
			mLeft = inY && Math.abs(x - r.left) < mTouchSlop;
			mRight = inY && !mLeft && Math.abs(x - r.right) < mTouchSlop;
			mTop = inX && Math.abs(y - r.top) < mTouchSlop;
			mBottom = inX && !mTop && Math.abs(y - r.bottom) < mTouchSlop;
			mMove = !(mLeft || mRight || mTop || mBottom) && r.contains(x, y);
			if (!mMove && !(mLeft || mRight || mTop || mBottom))
				return false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The finger's path in content bitmap pixels.
			Matrix inverse = new Matrix();
			mContent.mMatrix.invert(inverse);
			float[] d = { x - mLastX, y - mLastY };
			inverse.mapVectors(d);
			moveArea(d[0], d[1]);
			invalidate();
			break;
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	private void moveArea(float dx, float dy) {
		int w = mContent.getLayerBitmap().getWidth();
		int h = mContent.getLayerBitmap().getHeight();
		if (mMove) {
			dx = Math.max(-mArea.left, Math.min(w - mArea.right, dx));
			dy = Math.max(-mArea.top, Math.min(h - mArea.bottom, dy));
			mArea.offset(dx, dy);
			return;
		}
		// The smallest side is two handles wide on screen.
		float[] min = { 4 * mHandle, 0 };
		Matrix inverse = new Matrix();
		mContent.mMatrix.invert(inverse);
		inverse.mapVectors(min);
		float m = Math.min(Math.abs(min[0]), Math.min(w, h));
		if (mLeft)
			mArea.left = Math.max(0, Math.min(mArea.right - m, mArea.left + dx));
		if (mRight)
			mArea.right = Math.min(w, Math.max(mArea.left + m, mArea.right + dx));
		if (mTop)
			mArea.top = Math.max(0, Math.min(mArea.bottom - m, mArea.top + dy));
		if (mBottom)
			mArea.bottom = Math.min(h, Math.max(mArea.top + m, mArea.bottom + dy));
	}
}
