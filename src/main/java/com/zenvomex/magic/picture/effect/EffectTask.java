/*
 * Holds one queued effect request for EffectPump: the input bitmap, the effect, where to deliver
 * the result (an ImageView, a callback, or both) and whether to round the corners. The worker
 * stores the result in resultBitmap, and the Handler reads it from there.
 */
package com.zenvomex.magic.picture.effect;

import android.graphics.Bitmap;
import android.widget.ImageView;

class EffectTask{
	private ImageView imageView;
	private IEffect effect;
	private Bitmap resource;
	private Bitmap resultBitmap;
	private EffectPump.EffectCallback effectCallback;
	private boolean needRoundedCorner = false;//是否支持圆角
	
	public ImageView getImageView() {
		return imageView;
	}
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
	public IEffect getEffect() {
		return effect;
	}
	public void setEffect(IEffect effect) {
		this.effect = effect;
	}
	public Bitmap getResource() {
		return resource;
	}
	public void setResource(Bitmap resource) {
		this.resource = resource;
	}
	public EffectPump.EffectCallback getEffectCallback() {
		return effectCallback;
	}
	public void setEffectCallback(EffectPump.EffectCallback effectCallback) {
		this.effectCallback = effectCallback;
	}
	public Bitmap getResultBitmap() {
		return resultBitmap;
	}
	public void setResultBitmap(Bitmap resultBitmap) {
		this.resultBitmap = resultBitmap;
	}
	public boolean isNeedRoundedCorner() {
		return needRoundedCorner;
	}
	public void setRoundedCornerSupport(boolean state) {
		needRoundedCorner = state;
	}
	/**
	 * The rounded-corner flag is not reset here. loadEffect sets it again each time it reuses a
	 * task from the pool.
	 */
	public void recycle() {
		imageView = null;
		effect = null;
		resource = null;
		effectCallback = null;
		resultBitmap = null;
	}
}
