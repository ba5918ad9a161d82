/*
 * Shows a picture passed either as encoded bytes ("data") or as a Uri ("uri"). The forward button
 * hands the decoded bitmap to the application's picture edit data and opens
 * PictureProcessingActivity. With neither extra the screen closes at once.
 */
package com.zenvomex.magic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.common.Utils;

public class PicturePreviewActivity extends Activity {

	private MagicApplication application;
	private ImageView preview;
	private Bitmap bitmap;
	private View.OnClickListener btnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_pre_back:
				finish();
				break;
			case R.id.button_pre_down:
				if (null != bitmap && !bitmap.isRecycled()) {
					// setOriginalBitmap may recycle the bitmap, so the preview lets go of it first.
					preview.setImageBitmap(null);
					application.getPictureEditData().setOriginalBitmap(bitmap);
					Intent intent = new Intent(PicturePreviewActivity.this,
							PictureProcessingActivity.class);
					// Clearing the field means a second tap finds null and does nothing, so the
					// same bitmap is never handed over twice.
					bitmap = null;
					startActivity(intent);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_preview);
		findViewById(R.id.button_pre_back).setOnClickListener(btnClick);
		findViewById(R.id.button_pre_down).setOnClickListener(btnClick);
		preview = (ImageView) findViewById(R.id.picture_pre_view);
		application = (MagicApplication) getApplication();

		Intent intent = getIntent();
		// getExtras() must be non-null, so the intent needs at least one extra.
		byte[] data = intent.getExtras().getByteArray("data");
		Uri uri = null;
		Parcelable uriExtra = intent.getExtras().getParcelable("uri");
		if (uriExtra instanceof Uri) {
			uri = (Uri) uriExtra;
		}
		if (data != null) {
			bitmap = createImage(data);
			preview.setImageBitmap(bitmap);
		} else if (uri != null) {
			loadImage(uri);
		} else {
			finish();
		}

	}

	/**
	 * Decodes only when external storage is mounted. Otherwise, or when decoding fails, bitmap
	 * stays null and the forward button does nothing.
	 */
	private void loadImage(String path) {
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			bitmap = BitmapFactory.decodeFile(path);
			preview.setImageBitmap(bitmap);
		}
	}

	private void loadImage(Uri uri) {
		loadImage(Utils.getImagePathFromUri(this, uri));
	}

	private Bitmap createImage(byte[] data) {
		// An empty array gives null without attempting a decode.
		return data.length != 0 ? BitmapFactory.decodeByteArray(data, 0,
				data.length) : null;
	}
}
