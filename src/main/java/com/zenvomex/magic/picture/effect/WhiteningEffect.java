/*
 * Brightens a bitmap by passing its pixels through a jhlabs tone curve with one added knot. The
 * filtered pixels are then built into a new bitmap with the same size and config.
 */
package com.zenvomex.magic.picture.effect;

import android.content.Context;
import android.graphics.Bitmap;

import com.jabistudio.androidjhlabs.filter.Curve;
import com.jabistudio.androidjhlabs.filter.CurvesFilter;

public class WhiteningEffect extends BaseEffect{

	private int mKYValue ;
	private int mKXValue ;
	private int scope = 30 ;
	
	/**
	 * Maps hardness onto the knot. x is fixed at 50 and y = 50 + hardness% of 30, so hardness 50
	 * gives (50, 65) and hardness 100 gives (50, 80).
	 */
	public void setHardness(int hardness){
		mKXValue = 50 ;
		mKYValue = 50 + (int)(((hardness/100f) * scope)) ;
	}

	public void setValue(int KX, int KY) {

		if(KX < 0) {
			KX = 0 ;
		} else if(KX > 100) {
			KX = 100 ;
		}
		if(KY < 0) {
			KY = 0 ;
		} else if(KY > 100) {
			KY = 100 ;
		}
		mKXValue = KX ;
		mKYValue = KY ;

	}

	@Override
	public Bitmap process(Context context, Bitmap image) {
		
		Bitmap result = image ;
		
		// A null or recycled image is returned as is. Otherwise the input bitmap is left untouched
		// and a new one is returned.
		if(image != null && !image.isRecycled()) {
			int width = image.getWidth() ;
			int height = image.getHeight() ;

			int[] pixels = new int[width * height];
			image.getPixels(pixels, 0, width, 0, 0, width, height);
			CurvesFilter curvesFilter = new CurvesFilter();
			Curve curve = new Curve();
			curve.addKnot(getValue(mKXValue), getValue(mKYValue));
			curvesFilter.setCurve(curve);
			pixels = curvesFilter.filter(pixels, width, height);
			result = Bitmap.createBitmap(pixels,width,height,image.getConfig()) ;
		}
		
		return result ;
	}
	
	private float getValue(final int value) {
		return value / 100f ;
	}
	

}
