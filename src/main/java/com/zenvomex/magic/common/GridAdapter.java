package com.zenvomex.magic.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenvomex.magic.R;

import java.util.List;

/**
 * One shelf page: the thumbs of its goods. The item views take no clicks themselves, so a tap
 * reaches the grid's OnItemClickListener.
 */
public class GridAdapter extends BaseAdapter {
	private Context mContext;
	private List<Goods> data;

	public GridAdapter(Context context, List<Goods> list) {
		mContext = context;
		data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.product_grid_item, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.grid_item_img);
		Utils.loadImage(img, data.get(position).getThumb(), Utils.dip2px(mContext, 80), R.drawable.magic_default);
		return convertView;
	}
}
