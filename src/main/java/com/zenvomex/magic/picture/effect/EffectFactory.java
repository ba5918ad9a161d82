/*
 * Does canvas-based bitmap work for the effects: it lays a scene texture from assets over an
 * image, clips an image to rounded corners, and applies a colour matrix. getInstance lazily
 * creates one shared instance. Every drawing method reuses one Canvas and cached Paint, Rect and
 * ColorMatrix objects obtained through getCanvas, so all methods share that drawing state. When a
 * method draws, it returns a newly allocated bitmap.
 */
package com.zenvomex.magic.picture.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvomex.magic.picture.core.PictureConfig;

import java.io.IOException;
import java.io.InputStream;

public class EffectFactory {
	private static EffectFactory instance;
	private Paint effectPaint;
	private Paint paint;
	private Canvas tempCanvas;
	private boolean drawIsReady;

	private ColorMatrix colorMatrix;
	private Paint colorPaint;

	private Rect cornerRect;// 圆角图片绘制区域
	private RectF cornerRectF;// 圆角区域
	private PorterDuffXfermode cornerPaintMode;//圆角时使用的混合模式
	private Paint cornerPaint;

	public static EffectFactory getInstance() {
		if (instance == null) {
			instance = new EffectFactory();
		}
		return instance;
	}

	public EffectFactory() {
		effectPaint = new Paint();
		drawIsReady = false;
	}

	/**
	 * Draws the source first, then stretches the asset texture over it using the effect's
	 * Porter-Duff mode. A null or recycled source yields null. If the texture cannot be loaded,
	 * the source is returned and the allocated result goes unused.
	 */
	public Bitmap createSceneFilter(Context context, Bitmap resBitmap, SceneEffect effect) {
		if (resBitmap == null || resBitmap.isRecycled()) {
			resBitmap = null;
		} else if (effect != null) {
			Bitmap resultBitmap = createEmptyBitmap(resBitmap);
			Bitmap topBitmap = loadSceneBitmap(context, effect);
			if (topBitmap != null) {
				int dw = resBitmap.getWidth();
				int dh = resBitmap.getHeight();
				int topW = topBitmap.getWidth();
				int topH = topBitmap.getHeight();
				// The scale stretches the texture to the source's size: a 1000x500 source with a
				// 250x250 texture gives scaleX 4 and scaleY 2.
				float scaleX = (float) dw / topW;
				float scaleY = (float) dh / topH;

				// A null mode clears any mode left on the reused paint by an earlier call, so the
				// texture is then drawn with plain source-over blending.
				if (effect.getEffectMode() != null) {
					effectPaint.setXfermode(new PorterDuffXfermode(effect.getEffectMode()));
				} else {
					effectPaint.setXfermode(null);
				}
				// getCanvas must run before the next draw, because it is what creates the paint
				// field used there.
				Canvas canvas = getCanvas();
				canvas.setBitmap(resultBitmap);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				canvas.drawBitmap(resBitmap, 0, 0, paint);

				// The saved state is restored after the texture is drawn, so the shared canvas
				// keeps no scale for later calls.
				int saveCount = canvas.save();
				canvas.scale(scaleX, scaleY);

				canvas.drawBitmap(topBitmap, 0, 0, effectPaint);
				canvas.restoreToCount(saveCount);
				resBitmap = resultBitmap;
			}
		}
		return resBitmap;
	}

	private Bitmap createEmptyBitmap(Bitmap refer) {
		Bitmap empty = null;
		if (refer != null) {
			empty = Bitmap.createBitmap(refer.getWidth(), refer.getHeight(), refer.getConfig());
		}
		return empty;
	}

	/**
	 * Creates the shared anti-aliased paint and canvas on first use. Callers must call setBitmap
	 * on the returned canvas before drawing.
	 */
	private Canvas getCanvas() {
		if (!drawIsReady) {
			paint = new Paint();
			paint.setAntiAlias(true);
			tempCanvas = new Canvas();
			drawIsReady = true;
		}
		return tempCanvas;
	}

	private Bitmap loadSceneBitmap(Context context, SceneEffect effect) {
		if (effect == null) {
			return null;
		}
		InputStream in = null;
		Bitmap bitmap = null;
		// Reads assets/filters/filter_<effectId>.jpg. An IOException is printed and leaves the
		// result null, and the stream is closed in every case.
		try {
			in = context.getResources().getAssets().open("filters/filter_" + effect.getEffectId() + ".jpg");
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * 制作圆角图片,使用默认圆角大小
	 * 
	 * @param bitmap
	 *            原始的bitmap
	 * @return 处理过的圆角bitmap
	 */
	public Bitmap makeRoundedCorner(Bitmap bitmap) {
		// The radius comes from PictureConfig.getDefaultCornerRadius.
		return makeRoundedCorner(bitmap, PictureConfig.getDefaultCornerRadius());
	}

	/**
	 * 制作圆角图片
	 * 
	 * @param bitmap
	 *            原始的bitmap
	 * @param cornerRadius
	 *            圆角大小
	 * @return 处理过的圆角bitmap
	 */
	public Bitmap makeRoundedCorner(Bitmap bitmap, int cornerRadius) {
		Bitmap output = bitmap;
		// A null or recycled bitmap, or a radius of 0 or less, is returned as is.
		if (bitmap != null && !bitmap.isRecycled() && cornerRadius > 0) {
			// The output is always ARGB_8888, whatever the input's config, so it has an alpha
			// channel for the clipped corners.
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = getCanvas();
			canvas.setBitmap(output);
			if (cornerPaint == null) {
				cornerPaint = new Paint();
				cornerPaint.setColor(0xff424242);
				cornerPaintMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
				cornerRect = new Rect();
				cornerRectF = new RectF();
			}

			cornerRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			cornerRectF.set(cornerRect);

			// Clears the canvas to transparent and draws an opaque rounded rectangle. The bitmap
			// is then drawn with SRC_IN, so only pixels inside that shape keep the image. The mode
			// is cleared first because the paint keeps SRC_IN from the previous call.
			canvas.drawARGB(0, 0, 0, 0);
			cornerPaint.setXfermode(null);
			canvas.drawRoundRect(cornerRectF, cornerRadius, cornerRadius, cornerPaint);

			cornerPaint.setXfermode(cornerPaintMode);
			canvas.drawBitmap(bitmap, cornerRect, cornerRect, cornerPaint);
		}
		return output;
	}

	/**
	 * Returns the input itself when it is null or recycled, or when the matrix is null. Otherwise
	 * it returns a new bitmap of the same size and config, drawn through the matrix.
	 */
	public Bitmap addColorFilter(Bitmap b, float[] matrixValue) {
		Bitmap resultBitmap = b;
		if (b != null && !b.isRecycled() && matrixValue != null) {
			resultBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
			Canvas canvas = getCanvas();
			canvas.setBitmap(resultBitmap);

			if (colorMatrix == null) {
				colorMatrix = new ColorMatrix();
				colorPaint = new Paint();
				colorPaint.setAntiAlias(true);
			}

			colorMatrix.reset();
			// ColorMatrix.set takes 20 values: a 4x5 row-major matrix acting on RGBA.
			colorMatrix.set(matrixValue);
			colorPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			canvas.drawBitmap(b, 0, 0, colorPaint);
		}
		return resultBitmap;
	}
}
