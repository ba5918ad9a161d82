package com.zenvomex.magic.picture.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * Surface that draws a background layer and then its layers in the order they were added. Every
 * change repaints the surface at once, on the UI thread, so a bitmap recycled by a page is never
 * drawn after the layer has been given its replacement. Touches go to the layers from the top
 * down; one no layer takes reaches the view's own listeners.
 */
public class LayerView extends SurfaceView implements LayerParent, SurfaceHolder.Callback {

	private BackgroundLayer mBackground;
	private ArrayList<Layer> mLayers = new ArrayList<Layer>();
	private Layer mFocusLayer;
	private Layer mTouchLayer;
	private boolean mSurfaceReady;

	private Runnable mRepaint = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	public LayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void addLayer(Layer layer) {
		if (layer == null || mLayers.contains(layer))
			return;
		attach(layer);
		mLayers.add(layer);
		invalidate();
	}

	public void removeLayer(Layer layer) {
		if (layer != null && mLayers.remove(layer)) {
			detach(layer);
			invalidate();
		}
	}

	public boolean isContainLayer(Layer layer) {
		return mLayers.contains(layer);
	}

	/**
	 * The bottom layer, under all others; null removes it.
	 */
	public void setBackgroundLayer(BackgroundLayer layer) {
		if (mBackground != null && mBackground != layer)
			detach(mBackground);
		mBackground = layer;
		if (layer != null)
			attach(layer);
		invalidate();
	}

	/**
	 * Renders the background and all layers into a new bitmap. The reference layer sets its size
	 * and mapping: its bitmap at native size, turned as it is shown. Null if the reference has no
	 * bitmap.
	 */
	public Bitmap mergeAllLayer(Layer reference) {
		if (reference == null || !Layer.isValid(reference.getLayerBitmap()))
			return null;
		Bitmap src = reference.getLayerBitmap();
		Matrix output = reference.getOutputMatrix();
		RectF bounds = new RectF(0, 0, src.getWidth(), src.getHeight());
		output.mapRect(bounds);
		output.postTranslate(-bounds.left, -bounds.top);
		Matrix viewToOutput = new Matrix();
		if (!reference.mMatrix.invert(viewToOutput))
			return null;
		viewToOutput.postConcat(output);

		Bitmap result = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.concat(viewToOutput);
		drawLayers(canvas, true);
		return result;
	}

	/**
	 * Detaches the background and every layer and lets the cleaner free their bitmaps.
	 */
	public void safeDestroyAllLayer(LayerParent.LayerSafeCleaner cleaner) {
		ArrayList<Layer> all = new ArrayList<Layer>(mLayers);
		if (mBackground != null)
			all.add(0, mBackground);
		mLayers.clear();
		mBackground = null;
		for (Layer l : all) {
			detach(l);
			if (cleaner != null)
				cleaner.destroyLayer(l);
		}
		invalidate();
	}

	@Override
	public void requestLayerFocus(Layer layer) {
		mFocusLayer = layer;
		invalidate();
	}

	Layer getFocusLayer() {
		return mFocusLayer;
	}

	private void attach(Layer layer) {
		layer.setParent(this);
		layer.setSize(getWidth(), getHeight());
	}

	private void detach(Layer layer) {
		layer.setParent(null);
		if (mFocusLayer == layer)
			mFocusLayer = null;
		if (mTouchLayer == layer)
			mTouchLayer = null;
	}

	private void drawLayers(Canvas canvas, boolean merging) {
		if (mBackground != null)
			mBackground.draw(canvas, merging);
		for (Layer l : mLayers)
			l.draw(canvas, merging);
	}

	/**
	 * View.invalidate does not redraw a surface, so this repaints it too.
	 */
	@Override
	public void invalidate() {
		// Called from the SurfaceView constructor before the fields are set.
		if (mLayers == null)
			return;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(mRepaint);
			return;
		}
		super.invalidate();
		if (!mSurfaceReady)
			return;
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null)
			return;
		try {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			drawLayers(canvas, false);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mBackground != null)
			mBackground.setSize(w, h);
		for (Layer l : mLayers)
			l.setSize(w, h);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouchLayer = null;
			if (mFocusLayer != null && mFocusLayer.onTouchEvent(event))
				mTouchLayer = mFocusLayer;
			for (int i = mLayers.size() - 1; mTouchLayer == null && i >= 0; i--) {
				Layer l = mLayers.get(i);
				if (l != mFocusLayer && l.onTouchEvent(event))
					mTouchLayer = l;
			}
			if (mTouchLayer == null && mBackground != null && mBackground.onTouchEvent(event))
				mTouchLayer = mBackground;
			if (mTouchLayer != null)
				return true;
		} else if (mTouchLayer != null) {
			mTouchLayer.onTouchEvent(event);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				mTouchLayer = null;
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		invalidate();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}
}
