/*
 * Horizontal AdapterView that measures each adapter item at its natural width, lays the items edge
 * to edge from x=0 and scrolls the row by dragging. A data change rebuilds the children and offers
 * the former child at each index as convertView. Touches go to the items first and then to a
 * gesture detector, which scrolls on a drag and turns a single tap into performItemClick for the
 * tapped position. Selection is not supported.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * 横向的AdapterView：拖动左右滚动，单击条目通过OnItemClickListener通知。每个位置的条目view在数据
 * 变化后继续复用。
 */
public class HorizontalListViewStandard extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private GestureDetector mGesture;
	private Rect hitRect = new Rect();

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

	public HorizontalListViewStandard(Context context) {
		super(context);
		mGesture = new GestureDetector(context, gestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(dataObserver);
		}
		// Old children are dropped so the new adapter never receives another adapter's view as
		// convertView.
		removeAllViewsInLayout();
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(dataObserver);
		}
		fillItems();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void fillItems() {
		// Children are collected before removal so that position i can reuse the former child i.
		ArrayList<View> olds = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			olds.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View item = mAdapter.getView(i, i < olds.size() ? olds.get(i) : null, this);
			LayoutParams lp = item.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			// Index -1 appends the view. The true argument suppresses a layout request for each
			// child; a single requestLayout follows the loop instead.
			addViewInLayout(item, -1, lp, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children may be as tall as the given height but no taller; an unspecified height leaves
		// them free.
		int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Width is unspecified, so each child takes its natural width however wide the row
			// becomes.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// An exact height is used as given; otherwise the row is as tall as its tallest child.
		// Width follows the parent's spec.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : maxHeight;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children sit in content coordinates, and the view's scroll offset moves them on
			// screen.
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// Re-applies the clamp, because the content width may have changed.
		scrollTo(getScrollX(), 0);
	}

	/**
	 * Keeps the row between its first and its last item.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// Content ends at the last child's right edge. For example, with 900 px of content and a
		// 400 px view, x is limited to 0..500; when the content is narrower than the view, the
		// upper bound goes negative and max with 0 pins the row at 0.
		int contentWidth = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight();
		super.scrollTo(Math.max(0, Math.min(x, contentWidth - getWidth())), 0);
	}

	/**
	 * Items see the touch first; the row then drags on a move and reports a single tap on an item.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector always sees the event, even when a child has handled it.
		return mGesture.onTouchEvent(ev) || handled;
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true makes the down count as handled, so the rest of the gesture is
			// delivered to this view.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is the previous x minus the current x, so dragging left scrolls toward
			// later items; scrollBy goes through the clamping scrollTo.
			scrollBy((int) distanceX, 0);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Converts the tap into content coordinates, which are the coordinates the child hit
			// rects use.
			int x = (int) e.getX() + getScrollX();
			int y = (int) e.getY();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(hitRect);
				if (hitRect.contains(x, y)) {
					// Reports the child index as the position, together with the adapter's id for
					// it, to the OnItemClickListener.
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
