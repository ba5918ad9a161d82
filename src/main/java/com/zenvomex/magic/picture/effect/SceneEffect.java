/*
 * Describes an effect by a scene id and a PorterDuff blend mode, optionally preceded by colour
 * matrices. process first runs each queued matrix through EffectFactory in order. It then hands
 * the result, together with this effect, to the factory's scene filter.
 */
package com.zenvomex.magic.picture.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;

import java.util.ArrayList;

public class SceneEffect extends BaseEffect {
	
	private int effectId ;
	
	private PorterDuff.Mode mode ;
	
	private ArrayList<float[]> colorsFilter ;


	public SceneEffect(int effectId,int effectNameResId, Mode mode) {
		this(effectId,0,effectNameResId,mode) ;
	}
	
	/**
	 * Matrices are applied in the order added. The list is created on first use, so an effect with
	 * no matrices keeps it null.
	 */
	public void addColorMatrix(float[] f){
		if(colorsFilter == null) {
			colorsFilter = new ArrayList<float[]>();
		}
		colorsFilter.add(f) ;
	}

	public SceneEffect(int effectId,int delegateImgResId,int effectNameResId,Mode mode) {
		setDelegateFaceResId(delegateImgResId);
		setNameResId(effectNameResId) ;
		this.effectId = effectId ;
		this.mode = mode ;
	}

	@Override
	public Bitmap process(Context context, Bitmap image) {
		
		EffectFactory factory = EffectFactory.getInstance() ;
		
		Bitmap resultB = image ;

		if(colorsFilter != null) {
			int size = colorsFilter.size() ;
			if(size > 0) {
				for(int i = 0 ; i < size ; i ++) {
					Bitmap tempB = factory.addColorFilter(resultB, colorsFilter.get(i)) ;
					// Only intermediates are recycled, never the caller's image. For example, with
					// two matrices the chain is image→A→B: A is recycled once B exists, and B goes
					// on to the scene filter.
					if(resultB != image && resultB != null && !resultB.isRecycled()) {
						resultB.recycle() ;
					}
					resultB = tempB ;
				}
			}
		}

		// With no matrices queued, the caller's image goes straight to the scene filter.
		return factory.createSceneFilter(context, resultB, this) ;
	}
	
	

	public void setMode(final Mode mode) {
		this.mode = mode ;
	}


	public void setEffectId(int effectId) {
		this.effectId = effectId ;
	}

	public int getEffectId() {
		return effectId ;
	}

	public Mode getEffectMode() {
		return mode ; 
	}
 
	
}
