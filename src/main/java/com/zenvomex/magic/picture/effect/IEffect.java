/*
 * Contract for every picture effect: a name resource, a preview resource and bitmap processing.
 */
package com.zenvomex.magic.picture.effect;

import android.content.Context;
import android.graphics.Bitmap;

public interface IEffect {
	public int getEffectNameResId() ;
	public int getDelegateFaceResId() ;
	public Bitmap process(Context context, Bitmap imageIn) ;
}
