/*
 * Feeds a list of IEffect items into rows that show each effect's name and a thumbnail, which
 * EffectPump renders from a small shared preview bitmap. setData supplies the list and the
 * preview, and getView binds the rows and tags each image with its position. onClick marks that
 * image selected, then reports the position to the item click listener. When the preview is
 * replaced, the adapter itself may recycle it, depending on the recyclable flag that came with it.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvomex.magic.R;
import com.zenvomex.magic.picture.core.PictureUtils;
import com.zenvomex.magic.picture.effect.EffectPump;
import com.zenvomex.magic.picture.effect.IEffect;

import java.util.ArrayList;

public class EffectAdapter extends BaseAdapter implements View.OnClickListener{
	private Context mContext;
	private ArrayList<? extends IEffect> mData;
	private int templetId;
	private BottomNavigationAdapter.OnItemClickListener itemClickListener;
	private boolean supportSelectionAuto = false;
	private Bitmap littleFace = null;
	private boolean mRecyclable;

	private int target_width;

	private View currentSellectedView;
	private int defItemSelection = -1;

	public interface EffectPreviewData{
		Bitmap getPreviewData(int width,int height);
	}

	public EffectAdapter(Context context) {
		this(context,R.layout.templet_bottom_navigation_item);
	}

	public EffectAdapter(Context context,int templetId) {
		this.mContext = context;
		this.templetId = templetId;

		// The thumbnail side is 50 dp in pixels, rounded: a density of 2.0 gives 100, and 1.5
		// gives 75.
		target_width = (int) (50*context.getResources().getDisplayMetrics().density + .5);
	}

	/**
	 * The preview is requested at target_width square, so it is stored without scaling. With no
	 * pData, a recyclable old preview is released, but a non-recyclable one stays in use.
	 */
	public void setData(ArrayList<IEffect> data,EffectPreviewData pData,
			boolean recyclable) {
		this.mData = data;
		if(pData != null)
			setEffectPreviewData(pData.getPreviewData(target_width,target_width), false,recyclable);
		else
			setEffectPreviewData(null, false,false);
	}

	public void setEffectPreviewData(Bitmap previewData,boolean needScale,boolean recyclable){
		// The old bitmap is recycled only if the previous call marked it recyclable, so this flag
		// must be read before it is overwritten. The same bitmap passed again is kept.
		if(mRecyclable && littleFace != previewData){
			if(littleFace != null && !littleFace.isRecycled()){
				littleFace.recycle();
			}
			littleFace = null;
		}
		mRecyclable = recyclable;
		// A null or recycled preview sets no new littleFace.
		if (previewData != null && !previewData.isRecycled()) {
			if (!needScale || target_width <= 0) {
				littleFace = previewData;
			} else {
				littleFace = PictureUtils.scaleBitmap(previewData, target_width, target_width);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	/**
	 * DataSetObservable throws IllegalArgumentException for a null observer, so null is skipped
	 * here.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if(observer != null)
			super.unregisterDataSetObserver(observer);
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
		// The click listener is attached only when a row view is first inflated, so a listener set
		// after rows exist reaches only rows created later.
		if (convertView == null) {
			holder = new ViewHolder();
			try {
				convertView = LayoutInflater.from(mContext).inflate(templetId, null);
			}catch(AssertionError e) {
				return convertView;
			}
			holder.img = (ImageView) convertView.findViewById(R.id.templet_bottom_nav_img);
			holder.title = (TextView) convertView.findViewById(R.id.templet_bottom_nav_tv);
			if(itemClickListener != null)
				holder.img.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// onClick reports this position tag, so the tag is refreshed each time a recycled view is
		// rebound.
		holder.img.setTag(position);
		IEffect effect = mData.get(position);
		if (effect != null) {
			if (effect.getDelegateFaceResId() != 0){//使用资源图片
				holder.img.setImageResource(effect.getDelegateFaceResId());
			}else{
				holder.img.setImageBitmap(null);
			}
			if(effect.getEffectNameResId() != 0)
				holder.title.setText(effect.getEffectNameResId());
			else
				holder.title.setText("");
			// The default selection applies only while nothing is selected, and makeSelection acts
			// only when auto selection is on.
			if(defItemSelection == position && currentSellectedView == null){
				makeSelection(holder.img);
			}
		}
		// The placeholder is shown first, then EffectPump is given the shared preview and this
		// row's effect.
		holder.img.setImageResource(R.drawable.magic_default);
		EffectPump.getInstance(mContext).loadEffect(holder.img,
				littleFace, mData.get(position),
				true);

		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView title;
	}

	public void setOnItemClickListener(BottomNavigationAdapter.OnItemClickListener l){
		itemClickListener = l;
	}

	public void setAutoSelectionSupport(boolean support){
		supportSelectionAuto = support;
	}

	public void setDefaultItemSelection(int pos){
		defItemSelection = pos;
	}

	public void clearSelection(){
		if(currentSellectedView != null){
			currentSellectedView.setSelected(false);
			currentSellectedView = null;
		}
	}

	@Override
	public void onClick(View v) {
		makeSelection(v);
		if (itemClickListener != null && v != null && v.getTag() instanceof Integer) {
			itemClickListener.onItemClick(v, (Integer)v.getTag());
		}
	}

	/**
	 * Selection follows views, not positions: the previous view is deselected, and selecting the
	 * current view again does nothing.
	 */
	private void makeSelection(View v){
		if (supportSelectionAuto && v != null && v != currentSellectedView) {
			if (currentSellectedView != null) {
				currentSellectedView.setSelected(false);
			}
			currentSellectedView = v;
			currentSellectedView.setSelected(true);
		}
	}
}
