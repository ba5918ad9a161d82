package com.zenvomex.magic.picture.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * One picture layer of a LayerView. It is not a View: it draws its bitmap in view coordinates
 * through mMatrix (bitmap pixels to view), fitted and centred by default. The bitmap belongs to the
 * caller and is never recycled here.
 */
public abstract class Layer {

	protected Bitmap mBitmap;
	protected LayerParent mParent;
	/** bitmap pixels -> view coordinates */
	protected Matrix mMatrix = new Matrix();
	protected int mWidth;
	protected int mHeight;
	protected Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public void setLayerResource(Bitmap b) {
		mBitmap = b;
		onLayout();
		invalidate();
	}

	public Bitmap getLayerBitmap() {
		return mBitmap;
	}

	public void invalidate() {
		if (mParent != null)
			mParent.invalidate();
	}

	public LayerParent getParent() {
		return mParent;
	}

	public void requestFocus() {
		if (mParent != null)
			mParent.requestLayerFocus(this);
	}

	void setParent(LayerParent parent) {
		mParent = parent;
	}

	void setSize(int w, int h) {
		mWidth = w;
		mHeight = h;
		onLayout();
	}

	protected static boolean isValid(Bitmap b) {
		return b != null && !b.isRecycled();
	}

	/**
	 * Recomputes mMatrix after a new bitmap or view size.
	 */
	protected void onLayout() {
		if (isValid(mBitmap))
			fitCenter(mMatrix, new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), viewRect());
	}

	/**
	 * The area layers are fitted into. Before the view has a size the bitmap's own size stands in,
	 * so every layer still maps the same way.
	 */
	protected RectF viewRect() {
		if (mWidth > 0 && mHeight > 0)
			return new RectF(0, 0, mWidth, mHeight);
		return isValid(mBitmap) ? new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()) : new RectF(0, 0, 1, 1);
	}

	/**
	 * Sets m to map src into dst keeping the aspect ratio: whole src inside dst, or dst covered
	 * when crop is true.
	 */
	protected static void fitCenter(Matrix m, RectF src, RectF dst, boolean crop) {
		float sx = dst.width() / src.width();
		float sy = dst.height() / src.height();
		float s = crop ? Math.max(sx, sy) : Math.min(sx, sy);
		m.setTranslate(-src.left, -src.top);
		m.postScale(s, s);
		m.postTranslate(dst.left + (dst.width() - src.width() * s) / 2, dst.top + (dst.height() - src.height() * s) / 2);
	}

	protected static void fitCenter(Matrix m, RectF src, RectF dst) {
		fitCenter(m, src, dst, false);
	}

	/**
	 * The bitmap's rectangle in view coordinates.
	 */
	protected RectF getDrawRect() {
		RectF r = new RectF();
		if (isValid(mBitmap)) {
			r.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(r);
		}
		return r;
	}

	/**
	 * Maps bitmap pixels to the output of mergeAllLayer when this layer is the reference: the
	 * layer's own turns and flips at native size. Identity by default.
	 */
	protected Matrix getOutputMatrix() {
		return new Matrix();
	}

	/**
	 * Draws in view coordinates. merging is true while mergeAllLayer renders the result, when
	 * frames, handles and hints are left out. Null and recycled bitmaps are skipped.
	 */
	protected void draw(Canvas canvas, boolean merging) {
		if (isValid(mBitmap))
			canvas.drawBitmap(mBitmap, mMatrix, mPaint);
	}

	/**
	 * Returns true to take the touch; the rest of the gesture then comes here.
	 */
	protected boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Distance between the first two pointers.
	 */
	protected static float spacing(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	/**
	 * Index of a pointer that stays down after this event.
	 */
	protected static int keptPointer(MotionEvent e) {
		return e.getActionMasked() == MotionEvent.ACTION_POINTER_UP && e.getActionIndex() == 0 ? 1 : 0;
	}
}
