/*
 * Extends ListView to page in more rows. When scrolling stops with the last visible position just
 * past the adapter's items, it sets isLoading and calls DynamicLoadListener.onLoadMoreData. A
 * FooterDataStatus footer shows a spinner while more data may exist. The footer is removed once
 * the loaded count reaches the known total, which also sets isDataSourceEnd and stops further
 * loads. After each load the owner must call completeDataLoad or onLoadError, because until then
 * isLoading blocks new triggers.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvomex.magic.R;

public class DynamicListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * MAX_SIZE_UNKNOWN as a total keeps the loading footer with no end; MAX_SIZE_USE_CURRENT makes
	 * updateLoadViewState reuse the stored mLoadableMaxSize.
	 */
	public static final int MAX_SIZE_UNKNOWN = -5;
	public static final int MAX_SIZE_USE_CURRENT = -6;

	private int maxVisibleItemCount;
	private int mLastItemPosition;

	private boolean isLoading = false;
	private boolean mNeedRefresh = false;
	private boolean isDataSourceEnd = false;

	private boolean supportLoadMore = true;

	private int mLoadableMaxSize = MAX_SIZE_UNKNOWN;

	private Context mContext;
	private BaseAdapter originalAdapter;
	private DynamicLoadListener mLoadListener;
	private int mRefreshState;
	public static final int TAP_TO_REFRESH = 1;
	private static final int REFRESHING = 4;
	public GestureDetector mGestureDetector;

	public DynamicListView(Context context, boolean supportLoadMore,
			boolean supportRefresh) {
		super(context);
		this.supportLoadMore = supportLoadMore;
		init(context);
	}

	/**
	 * Does not call init, so there is no footer or scroll listener until init is called; init must
	 * run before setAdapter while supportLoadMore is true.
	 */
	public DynamicListView(Context context) {
		super(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		mContext = context;

		setOnScrollListener(this);

		if (supportLoadMore) {
			mFooter = new FooterDataStatus();
			addFooterView(mFooter.getStatusView(), null, false);
		}
		
		super.setOnScrollListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setSelection(1);
	}

	/**
	 * Stores the adapter and total, sets the footer state from the current count, and resets
	 * mLastItemPosition to 1 until the next onScroll.
	 */
	public void setAdapter(BaseAdapter adapter, int loadableMaxSize) {
		originalAdapter = adapter;
		mLoadableMaxSize = loadableMaxSize;
		super.setAdapter(adapter);
		if (supportLoadMore)
			updateLoadViewState(originalAdapter.getCount(), loadableMaxSize);
		if (originalAdapter.getCount() > 0)
			setSelection(1);
		mLastItemPosition = 1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean b = super.dispatchTouchEvent(ev);
		if (mRefreshState == TAP_TO_REFRESH) {
			mGestureDetector.onTouchEvent(ev);
		}
		return b;
	}

	/**
	 * The stored total only grows when the new value exceeds the current count, but the raw value
	 * decides the footer. With 20 items, a total of 100 keeps the spinner, while 20 removes the
	 * footer and marks the source ended.
	 */
	public void updateLoadableMaxSize(int loadableMaxSize) {

		if (supportLoadMore && originalAdapter != null) {
			if (loadableMaxSize > originalAdapter.getCount())
				this.mLoadableMaxSize = loadableMaxSize;
			originalAdapter.notifyDataSetChanged();
			updateLoadViewState(originalAdapter.getCount(), loadableMaxSize);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 20 items the condition holds when the last visible position is 21.
		if (originalAdapter.getCount() == mLastItemPosition - 1 && !isLoading
				&& mLoadListener != null && !isDataSourceEnd) {
			// While REFRESHING no load starts. Instead the list is repositioned: with last
			// position 21 and at most 8 visible rows, position 14 becomes the first one shown.
			if (mRefreshState == REFRESHING) {
				setSelection(mLastItemPosition - maxVisibleItemCount + 1);
			} else {
				this.isLoading = true;
				mLoadListener.onLoadMoreData();
			}
		}
	}

	// 滚动的时候
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// maxVisibleItemCount keeps the largest visible item count seen so far.
		if(visibleItemCount > maxVisibleItemCount)
			maxVisibleItemCount = visibleItemCount;

		// During a load the last position is frozen, so the check in onScrollStateChanged keeps
		// the value that started the load.
		if (!isLoading) {
			mLastItemPosition = firstVisibleItem + visibleItemCount - 1;
		}
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		mNeedRefresh = true;
		super.dispatchSaveInstanceState(container);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mNeedRefresh && originalAdapter != null) {
			originalAdapter.notifyDataSetChanged();
			mNeedRefresh = false;
		}
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Clears isLoading first so the next scroll stop can trigger again, then refreshes the rows
	 * and the footer with the new total.
	 */
	public void completeDataLoad(int newTotalCount) {
		isLoading = false;
		originalAdapter.notifyDataSetChanged();
		updateLoadableMaxSize(newTotalCount);
	}

	public FooterDataStatus mFooter;

	/**
	 * A currentLoad of zero or less removes the footer and ends loading whatever the total; any
	 * negative total keeps the spinner.
	 */
	private void updateLoadViewState(int currentLoad, int totalCount) {
		if (totalCount == this.MAX_SIZE_USE_CURRENT) {
			totalCount = mLoadableMaxSize;
		}
		if (currentLoad <= 0) {
			mFooter.dataIsEmpty();
		} else {
			if (totalCount == MAX_SIZE_UNKNOWN || totalCount < 0) { // totalCount <
																	// 0
																	// etc.
																	// -1
				mFooter.dataIsFully();
			} else {
				if (currentLoad < totalCount) {
					mFooter.dataIsFully();
				} else {
					mFooter.dataIsEmpty();
				}
			}
		}
	}

	class FooterDataStatus {
		LinearLayout mLoadView;
		ProgressBar mProgressBar;
		TextView mTipContent;

		public View getStatusView() {
			if (this.mLoadView != null)
				return mLoadView;
			this.mLoadView = (LinearLayout) View.inflate(mContext,
					R.layout.load_view, null);
			mProgressBar = (ProgressBar) mLoadView
					.findViewById(R.id.load_progress);
			mTipContent = (TextView) mLoadView.findViewById(R.id.load_text);
			return this.mLoadView;
		}

		/**
		 * Does nothing until getStatusView has inflated the view. It re-adds the footer only when
		 * the list has no footer at all, then shows the spinner and clears the end flag.
		 */
		public void dataIsFully() {
			if (mProgressBar != null && mTipContent != null) {
				insureVisible();
				mProgressBar.setVisibility(View.VISIBLE);
				mTipContent.setText(mContext.getResources().getString(
						R.string.loading));
				isDataSourceEnd = false;
			}
		}

		/**
		 * Setting isDataSourceEnd stops onScrollStateChanged from calling the listener again until
		 * dataIsFully runs.
		 */
		public void dataIsEmpty() {
			isDataSourceEnd = true;
			removeFooterView(mLoadView);
		}

		public void insureVisible() {
			if (getFooterViewsCount() == 0) {
				addFooterView(mLoadView);
			}
		}
	}

	public void setDynamicLoadListener(DynamicLoadListener loadListener) {
		if (loadListener != null) {
			mLoadListener = loadListener;
		}
	}

	/**
	 * Repositions by the same arithmetic as the REFRESHING case and clears isLoading, so a later
	 * scroll stop can retry the load.
	 */
	public void onLoadError() {
		setSelection(mLastItemPosition - maxVisibleItemCount + 1);
		this.isLoading = false;
		invalidate();
	}

	public interface DynamicLoadListener {
		void onLoadMoreData();
	}

	public interface ReuseHandler {
		boolean clearAdapterAllData(ListAdapter adapter);
	}
	
	ReuseHandler mReuseHandler;
	public void setReuseHandler(ReuseHandler handler){
		mReuseHandler = handler;
	}
	
	/**
	 * Returns true only when the handler reports it cleared the data. The total then becomes 0, so
	 * with an empty adapter the footer is removed and the source is marked ended.
	 */
	public boolean clearAdapterDataForReuse(){
		if(mReuseHandler != null && mReuseHandler.clearAdapterAllData(originalAdapter)){
			mLoadableMaxSize = 0;
			updateLoadableMaxSize(mLoadableMaxSize);
			return true;
		}
		return false;
	}

}
