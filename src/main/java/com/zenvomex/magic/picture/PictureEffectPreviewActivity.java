/*
 * Shows the shared preview bitmap on a transparent LayerView and closes on any tap of it. If the
 * bitmap is missing or recycled, the activity finishes at once. Every finish first calls
 * tryRecyclePreviewBitmap on the edit data.
 */
package com.zenvomex.magic.picture;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;

import com.zenvomex.magic.R;
import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.base.PictureEditData;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.core.PreviewLayer;

/**
 * 详情预览Activity
 */
public class PictureEffectPreviewActivity  extends BaseActivity implements View.OnClickListener{
	
	private LayerView layerView;
	private PreviewLayer previewLayer;
	private PictureEditData data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_effect_preview);
		
		layerView = (LayerView)findViewById(R.id.picture_effect_preview);
		layerView.setZOrderOnTop(true);
		layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		layerView.setFocusableInTouchMode(true);
		// Focused from the start, so the first tap is a click rather than taking focus.
		layerView.requestFocus();
		layerView.setClickable(true);
		layerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		previewLayer = new PreviewLayer();
		layerView.addLayer(previewLayer);
		
		data = ((MagicApplication) getApplication()).getPictureEditData();
		Bitmap b = data.getPreviewBitmap();
		// A null or recycled bitmap leaves nothing to show, so finish runs straight from onCreate
		// and still goes through the override below.
		if(b != null && !b.isRecycled()) {
			previewLayer.setLayerResource(b);
		} else {
			finish();
		}
		
		
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void finish() {
		// Runs before super.finish; data is already assigned by the time any path here can call
		// finish.
		data.tryRecyclePreviewBitmap();
		super.finish();
	}
	
	
	
	

}
