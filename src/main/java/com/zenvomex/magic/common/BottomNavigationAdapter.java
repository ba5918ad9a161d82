/*
 * Binds a list of NavigationBarItem entries to inflated item views and reports taps on each item's
 * image. Each bound image carries its position as its tag and uses this adapter as its click
 * listener, so onClick can pass the position on. With auto selection on, makeSelection keeps at
 * most one image selected. A default position is applied the first time that position is bound
 * while nothing is selected. Data comes only from setData; getItem and getItemId carry no item
 * data.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvomex.magic.R;

import java.util.ArrayList;

public class BottomNavigationAdapter extends BaseAdapter implements View.OnClickListener{

	
	public static interface OnItemClickListener{
		
		public void onItemClick(View v,int position);
	}
	
	private Context mContext;
	/**
	 * Layout inflated for each new item view; it must contain the image and title ids looked up in
	 * getView.
	 */
	private int templetId = R.layout.templet_bottom_navigation_item;
	private OnItemClickListener itemClickListener;
	private ArrayList<NavigationBarItem> mData;
	private boolean supportSelectionAuto=false;
	/**
	 * The image view currently marked selected; null until the first selection.
	 */
	private View currentSellectedView;
	/**
	 * Image width passed to Utils.loadImage: 50 dp, turned into pixels in the constructor.
	 */
	private int target_width=50;
	/**
	 * -1 means no default selection.
	 */
	private int defItemSelection=-1;
	
	public BottomNavigationAdapter(Context context) {
		this(context, R.layout.templet_bottom_navigation_item);
	}
	public BottomNavigationAdapter(Context context, int templetId) {
		mContext = context;
		this.templetId = templetId;
		final float scale = context.getResources().getDisplayMetrics().density;
		 // Rounds dp to pixels: density 2.0 gives 50*2+0.5 = 100.5, truncated to 100.
		 target_width = (int) (target_width * scale + 0.5f);
	}
	
	public void setData(ArrayList<NavigationBarItem> data, boolean notifyDataSetChanged) {
		this.mData = data;
		if (notifyDataSetChanged) {
			notifyDataSetChanged();
		}
	}

	public ArrayList<NavigationBarItem> getData() {
		return mData;
	}

	@Override
	public int  getCount() {
		return mData==null?0:mData.size();
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			try {
				// Inflated without a parent; if inflation throws AssertionError, the still-null
				// view is returned.
				convertView = LayoutInflater.from(mContext).inflate(
						templetId, null);
			} catch (AssertionError A) {
				return convertView;
			}
			holder.img = (ImageView) convertView
					.findViewById(R.id.templet_bottom_nav_img);
			holder.title = (TextView) convertView
					.findViewById(R.id.templet_bottom_nav_tv);
			// The listener is attached only when a view is first created, so
			// setOnItemClickListener must be called before views are built for taps to be
			// reported.
			if(itemClickListener!=null)
				holder.img.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The tag is refreshed on every bind, so a recycled view reports its new position.
		holder.img.setTag(position);
		NavigationBarItem item = mData.get(position);
		if(item!=null){
		
		// A zero background id leaves the previous background, which a recycled view may still
		// show.
		if(item.getBgResId()!=0){
			holder.img.setBackgroundResource(item.getBgResId());
		}
		
		// Image source order: resource id, then URL, then local default; otherwise the image is
		// cleared.
		if(item.getImgResId()!=0){
			holder.img.setImageResource(item.getImgResId());
		}else if(item.getImgUrl()!=null){
			Utils.loadImage(holder.img, item.getImgUrl(), target_width);
		}else if (item.getLocalDefResId() != 0) {
			holder.img.setImageResource(item.getLocalDefResId());
		}else{
			holder.img.setImageBitmap(null);
		}
		// A null title hides the text view, and a later non-null title shows it again on the
		// recycled view.
		if (item.getTitle() != null) {
			holder.title.setText(item.getTitle());
			if (holder.title.getVisibility() != View.VISIBLE) {
				holder.title.setVisibility(View.VISIBLE);
			}
		} else {
			if (holder.title.getVisibility() != View.GONE) {
				holder.title.setVisibility(View.GONE);
			}
		}
		
		// The default selection applies only while no view is selected, so it cannot override a
		// tap.
		if(defItemSelection==position&&currentSellectedView==null){
			makeSelection(holder.img);
		}
		}
		return convertView;
	}


	public void setOnItemClickListener(OnItemClickListener l) {
		this.itemClickListener=l;
	}
	
	public void setAutoSelectionSupport(boolean supportSelectionAuto){
		this.supportSelectionAuto=supportSelectionAuto;
	}
	
	public void setDefaultItemSelection(int position){
		defItemSelection=position;
	}

	class ViewHolder {
		ImageView img;
		TextView title;
	}
	
	@Override
	public void onClick(View v) {
		// Selection changes before the listener runs, so the listener already sees the new
		// selected state.
		makeSelection(v);
		if(itemClickListener!=null&&v!=null&&v.getTag() instanceof Integer){
			itemClickListener.onItemClick(v, (Integer)v.getTag());
		}
	}
	private void makeSelection(View v) {
		if(supportSelectionAuto==false){
			return ;
		}else{
		// Re-tapping the selected view does nothing; otherwise the old view is deselected first.
		if(v!=null&&v!=currentSellectedView){
			if(currentSellectedView!=null){
				currentSellectedView.setSelected(false);
			}
			currentSellectedView=v;
			currentSellectedView.setSelected(true);
		}
		}
	}
}
