package com.zenvomex.magic.picture.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A sticker over the picture. It is placed in the middle; one finger drags it, two fingers scale
 * and turn it. While it has the focus it shows a border, a delete handle (top left) and a handle
 * that turns and scales it (bottom right). Deleting frees its bitmap through the cleaner.
 */
public class PictureLayer extends Layer {

	private static final int MODE_DRAG = 1;
	private static final int MODE_TURN = 2;
	private static final int MODE_DELETE = 3;

	protected Context mContext;
	private LayerParent.LayerSafeCleaner mCleaner;
	protected boolean mRotatable = true;
	private boolean mPlaced;
	private float mHandle;
	private float mTouchSlop;
	private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mMode;
	private boolean mMoved;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;
	private float mLastSpacing;
	private float mLastAngle;

	public PictureLayer(Context context, LayerParent.LayerSafeCleaner cleaner) {
		mContext = context;
		mCleaner = cleaner;
		float density = context.getResources().getDisplayMetrics().density;
		mHandle = 12 * density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStrokeWidth(2 * density);
	}

	@Override
	public void setLayerResource(Bitmap b) {
		mPlaced = false;
		super.setLayerResource(b);
	}

	/**
	 * Places the sticker once, in the middle, its longer side half the view's shorter side.
	 */
	@Override
	protected void onLayout() {
		if (!mPlaced && isValid(mBitmap) && mWidth > 0 && mHeight > 0) {
			float s = Math.min(mWidth, mHeight) / 2f / Math.max(mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.setScale(s, s);
			mMatrix.postTranslate((mWidth - mBitmap.getWidth() * s) / 2, (mHeight - mBitmap.getHeight() * s) / 2);
			mPlaced = true;
		}
	}

	private boolean isFocused() {
		return mParent instanceof LayerView && ((LayerView) mParent).getFocusLayer() == this;
	}

	/**
	 * The corners in view coordinates: top left, top right, bottom right, bottom left.
	 */
	private float[] corners() {
		float w = mBitmap.getWidth();
		float h = mBitmap.getHeight();
		float[] p = { 0, 0, w, 0, w, h, 0, h };
		mMatrix.mapPoints(p);
		return p;
	}

	@Override
	protected void draw(Canvas canvas, boolean merging) {
		if (!isValid(mBitmap))
			return;
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
		canvas.save();
		canvas.concat(mMatrix);
		drawContent(canvas);
		canvas.restore();
		if (merging || !isFocused())
			return;
		float[] p = corners();
		Path border = new Path();
		border.moveTo(p[0], p[1]);
		for (int i = 2; i < 8; i += 2)
			border.lineTo(p[i], p[i + 1]);
		border.close();
		mFramePaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(border, mFramePaint);
		mFramePaint.setStyle(Paint.Style.FILL);
		mFramePaint.setColor(0xffe04040);
		canvas.drawCircle(p[0], p[1], mHandle, mFramePaint);
		mFramePaint.setColor(0xff4080e0);
		canvas.drawCircle(p[4], p[5], mHandle, mFramePaint);
		mFramePaint.setColor(Color.WHITE);
	}

	/**
	 * Draws over the bitmap, in bitmap coordinates.
	 */
	protected void drawContent(Canvas canvas) {
	}

	/**
	 * A touch that went down and up on the sticker without moving it.
	 */
	protected void onTap() {
	}

	@Override
	protected boolean onTouchEvent(MotionEvent e) {
		if (!isValid(mBitmap))
			return false;
		float x = e.getX();
		float y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			float[] p = corners();
			if (isFocused() && Math.hypot(x - p[0], y - p[1]) < mHandle * 1.5)
				mMode = MODE_DELETE;
			else if (isFocused() && Math.hypot(x - p[4], y - p[5]) < mHandle * 1.5)
				mMode = MODE_TURN;
			else {
				Matrix inverse = new Matrix();
				mMatrix.invert(inverse);
				float[] b = { x, y };
				inverse.mapPoints(b);
				if (b[0] < 0 || b[1] < 0 || b[0] > mBitmap.getWidth() || b[1] > mBitmap.getHeight())
					return false;
				mMode = MODE_DRAG;
				requestFocus();
			}
			mMoved = false;
			mDownX = x;
			mDownY = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastSpacing = spacing(e);
			mLastAngle = angle(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(x - mDownX, y - mDownY) > mTouchSlop)
				mMoved = true;
			if (mMode == MODE_TURN) {
				float[] c = { mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f };
				mMatrix.mapPoints(c);
				float last = (float) Math.hypot(mLastX - c[0], mLastY - c[1]);
				float now = (float) Math.hypot(x - c[0], y - c[1]);
				if (last > 0)
					transform(now / last, angle(c[0], c[1], x, y) - angle(c[0], c[1], mLastX, mLastY), c[0], c[1]);
			} else if (mMode == MODE_DRAG && e.getPointerCount() > 1) {
				float d = spacing(e);
				float a = angle(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
				if (mLastSpacing > 0)
					transform(d / mLastSpacing, a - mLastAngle, (e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
				mLastSpacing = d;
				mLastAngle = a;
			} else if (mMode == MODE_DRAG)
				mMatrix.postTranslate(x - mLastX, y - mLastY);
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mLastSpacing = 0;
			break;
		case MotionEvent.ACTION_UP:
			if (mMode == MODE_DELETE && !mMoved) {
				LayerParent parent = mParent;
				if (parent != null)
					parent.removeLayer(this);
				if (mCleaner != null)
					mCleaner.destroyLayer(this);
			} else if (mMode == MODE_DRAG && !mMoved)
				onTap();
			break;
		}
		int i = keptPointer(e);
		mLastX = e.getX(i);
		mLastY = e.getY(i);
		return true;
	}

	private static float angle(float x0, float y0, float x1, float y1) {
		return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
	}

	/**
	 * Scales and turns about (px, py); the sticker keeps a longer side of at least four handles.
	 */
	private void transform(float scale, float degrees, float px, float py) {
		if (scale < 1 && mMatrix.mapRadius(Math.max(mBitmap.getWidth(), mBitmap.getHeight())) * scale < 4 * mHandle)
			scale = 1;
		mMatrix.postScale(scale, scale, px, py);
		if (mRotatable)
			mMatrix.postRotate(degrees, px, py);
	}
}
