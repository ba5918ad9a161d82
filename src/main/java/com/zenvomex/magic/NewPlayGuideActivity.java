/*
 * Shows a swipeable guide of ten images with a row of page dots, and records in shared preferences
 * when the guide has been seen. On a first start ("new_guide" still true), Back and item taps are
 * ignored. The screen closes only through the GalleryText exit callback on the last page, which
 * writes the flag false. Once the flag is false, Back or a tap on any image also closes it.
 */
package com.zenvomex.magic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 新手导图
 */
public class NewPlayGuideActivity extends Activity {
	private GalleryText gallery;
	/**
	 * The array order is the page order, and both the dot count and the last-page check follow its
	 * length.
	 */
	private int[] mImages = { R.drawable.help_image_1, R.drawable.help_image_2,
			R.drawable.help_image_3, R.drawable.help_image_4,
			R.drawable.help_image_5, R.drawable.help_image_6,
			R.drawable.help_image_7, R.drawable.help_image_8,
			R.drawable.help_image_9, R.drawable.help_image_10 };

	private ImageView mPageIndicator;

	private LinearLayout mLayoutRadios;

	/**
	 * Starts at 0, changes on every selection, and is read by isLast.
	 */
	private int selectedPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.new_play_guide);

		mLayoutRadios = (LinearLayout) findViewById(R.id.layout_radios);
		gallery = (GalleryText) findViewById(R.id.gallery_help);
		gallery.setAdapter(new GalleryTextAdapter(this, mImages));
		// Draws the dots before any selection event, so the first page is marked.
		drawPageIndicator(0);
		gallery.setListener(listener);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				drawPageIndicator(position);
				selectedPosition = position;

			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> gallery, View view,
					int position, long arg3) {
				if (!isFirstStart()) {
					finish();
				}
			}
		});

	}

	private GalleryText.ExitListener listener = new GalleryText.ExitListener() {
		public void exit() {
			// On the last page (index 9 of the 10 images), exit() marks the guide as seen and
			// closes it. On any other page it does nothing.
			if (isLast()) {
				if (isFirstStart()) {
					writePref();
				}
				finish();
			}
		}
	};

	/**
	 * Rebuilds every dot on each call. Each dot gets the "on" drawable, except the one whose id
	 * equals position, which gets the white drawable. Example: position 2 of 10 gives ten dots
	 * with the third one white.
	 */
	private void drawPageIndicator(int position) {
		mLayoutRadios.removeAllViews();
		for (int i = 0; i < gallery.getCount(); i++) {
			mPageIndicator = new ImageView(this);
			mPageIndicator.setBackgroundResource(R.drawable.ic_indicator_on);
			mPageIndicator.setId(i);
			if (mPageIndicator.getId() == position) {
				mPageIndicator.setBackgroundResource(R.drawable.ic_indicator_white);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			mPageIndicator.setLayoutParams(layoutParams);
			mLayoutRadios.addView(mPageIndicator);
		}
	}

	class GalleryTextAdapter extends BaseAdapter {
		private Context mContext;
		private int[] images;

		public GalleryTextAdapter(Context context, int[] pimages) {
			mContext = context;
			images = pimages;
		}

		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new ImageView on every call, stretched with FIT_XY to fill the gallery.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ImageView image = new ImageView(mContext);
			image.setImageResource(images[position]);
			image.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			image.setScaleType(ImageView.ScaleType.FIT_XY);

			return image;
		}

	}

	private boolean isFirstStart() {
		SharedPreferences preferences = getSharedPreferences("magic_new_guide",
				Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install counts as a first start until writePref runs.
		return preferences.getBoolean("new_guide", true);
	}

	private void writePref() {
		SharedPreferences preferences = getSharedPreferences("magic_new_guide",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("new_guide", false);
		// commit writes synchronously, so the flag is stored before exit() calls finish.
		editor.commit();
	}

	private boolean isLast() {
		return selectedPosition == mImages.length - 1;
	}

	@Override
	public void onBackPressed() {
		// On a first start Back does nothing.
		if (!isFirstStart()) {
			super.onBackPressed();
		}
	}

}
