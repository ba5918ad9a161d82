/*
 * Adapts an array of drawable ids to a grid, with one cell per id in array order.
 */
package com.zenvomex.magic.share;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One face image per grid cell.
 */
public class EmotionsAdapter extends BaseAdapter {
	private Context mContext;
	private int[] images;

	public EmotionsAdapter(Context context, int[] images) {
		this.mContext = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the resource id itself, boxed as an Integer, not a drawable.
		return images[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; anything else gets a new one.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		imageView.setImageResource(images[position]);
		return imageView;
	}
}
