/*
 * Shows adapter items in a horizontal LinearLayout inside a scroll view and rebuilds that row
 * whenever the adapter reports a change. Each child is passed back to the adapter as convertView
 * for the same position and is replaced only when the adapter returns a different view, so
 * listeners and adapter-held references survive refreshes. Clicks on a child map back to its index
 * in the row.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的一行条目，条目由adapter生成。每个位置的条目view在数据变化后继续复用（交给adapter作为
 * convertView），所以adapter持有的选中view保持有效。
 */
public class HorizontalListView extends HorizontalScrollView {

	public interface OnItemClickListener {
		void onItemClick(View view, ListAdapter adapter, int position);
	}

	private LinearLayout itemsBox;
	private ListAdapter mAdapter;
	private OnItemClickListener mOnItemClickListener;

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItems();
		}

		@Override
		public void onInvalidated() {
			fillItems();
		}
	};

	/**
	 * Taps that the item's own views do not take reach the row's listener.
	 */
	private View.OnClickListener itemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The child's index is its adapter position, because fillItems keeps child i for
			// position i; it is -1 if the view is no longer in the row.
			int position = itemsBox.indexOfChild(v);
			if (mOnItemClickListener != null && position >= 0) {
				mOnItemClickListener.onItemClick(v, mAdapter, position);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		itemsBox = new LinearLayout(context);
		itemsBox.setOrientation(LinearLayout.HORIZONTAL);
		addView(itemsBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(dataObserver);
		}
		// Old children are dropped first so that a view built by the previous adapter is never
		// handed to the new one as convertView.
		itemsBox.removeAllViews();
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(dataObserver);
		}
		fillItems();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	private void fillItems() {
		// A null adapter gives a count of 0, so the trailing loop clears every child.
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = itemsBox.getChildAt(i);
			View item = mAdapter.getView(i, old, itemsBox);
			// A new view takes the old one's index. Only new views get the click listener, because
			// reused ones already carry it.
			if (item != old) {
				if (old != null) {
					itemsBox.removeViewAt(i);
				}
				item.setOnClickListener(itemClick);
				itemsBox.addView(item, i);
			}
		}
		// Removes children left over when the data shrank; for example, 5 children with a count of
		// 3 removes the children at indexes 3 and 4.
		while (itemsBox.getChildCount() > count) {
			itemsBox.removeViewAt(count);
		}
	}
}
