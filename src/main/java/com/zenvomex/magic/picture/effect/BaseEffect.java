/*
 * Stores two int resource ids, an effect name and a representative face image, that the IEffect
 * getters return; both stay 0 until their setter runs.
 */
package com.zenvomex.magic.picture.effect;

public abstract class BaseEffect implements IEffect {
	//效果名字
	private int mNameResId;
	//代表图片叠加美颜效果
	private int mDelegateFaceResId;
	
	@Override
	public int getEffectNameResId() {
		return mNameResId;
	}

	@Override
	public int getDelegateFaceResId() {
		return mDelegateFaceResId;
	}
	
	public void setNameResId(int resId) {
		this.mNameResId = resId;
	}
	
	public void setDelegateFaceResId(int resId) {
		this.mDelegateFaceResId = resId;
	}
}
