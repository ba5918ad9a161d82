package com.zenvomex.magic.picture.effect.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenvomex.magic.R;
import com.zenvomex.magic.picture.effect.BaseEffect;

import java.util.Random;

public class OilFilter extends BaseEffect{

	public OilFilter() {
		setNameResId(R.string.filter_you_hua) ;
	}

	/**
	 * Each output pixel copies a source pixel shifted diagonally by a random 0..3. i stops at
	 * width-4, so i+3 stays inside. Indexes below 2 and the last three rows and columns are never
	 * written.
	 */
	public Bitmap changeToOil(Bitmap bitmap) {
		int iWidth = bitmap.getWidth();
		int iHeight = bitmap.getHeight(); 
		Bitmap returnBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565); 
		Random random = new Random(); 
		int iModel= 4;
		for (int i = iWidth - iModel; i>1; i--)
		{
			for (int j = iHeight - iModel; j > 1; j--)
			{
				// Any int modulo 4 here gives an offset of 0..3.
				int iPos = random.nextInt(100000000) % iModel; 
				int color = bitmap.getPixel(i + iPos, j + iPos);
				returnBitmap.setPixel(i, j, color); 
			}
		}
		return returnBitmap; 
	}
	
	@Override
	public Bitmap process(Context context, Bitmap image) {
		return changeToOil(image);
	}


}
