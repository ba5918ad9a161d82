/*
 * Horizontal pager: each child is measured to the layout's full size and placed one width to the
 * right of the previous one, and the scroll x decides which screen shows. A horizontal drag beyond
 * the touch slop is intercepted and follows the finger. On release a fling or a snap to the
 * nearest screen runs through a Scroller that computeScroll steps. mCurScreen changes when a snap
 * starts, not when it ends.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each child one full-size screen. A horizontal drag or fling snaps to the
 * next or previous screen and tells the Callback which screen is now current.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling speed in pixels per second, compared with the tracker's velocity computed over 1000
	 * ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private float mLastMotionX;
	private Callback callback;

	public interface Callback {
		/** Moved to a higher screen; whichPage is the new current screen. */
		void rightMove(int whichPage);

		/** Moved to a lower screen; whichPage is the new current screen. */
		void leftMove(int whichPage);

		/** Jumped from curScreen to destScreen. */
		void toDestPage(int curScreen, int destScreen);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
		// Re-aligns to the current screen after a size change, unless an animation is running
		// toward its own target.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * getMeasuredWidth(), 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i covers x from i*width to (i+1)*width, so screen n shows at scroll x n*width.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	/** Shows the screen at once, without a callback; the screen need not exist yet. */
	public void setToScreen(int whichScreen) {
		mScroller.forceFinished(true);
		mCurScreen = whichScreen;
		// Before the first layout getWidth is 0, so the scroll becomes 0; onMeasure later moves it
		// to mCurScreen*width.
		scrollTo(whichScreen * getWidth(), 0);
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	/** Scrolls to destScreen and reports the jump through Callback.toDestPage. */
	public void snapToDestScreen(int curScreen, int destScreen) {
		scrollToScreen(destScreen);
		if (callback != null) {
			callback.toDestPage(curScreen, destScreen);
		}
	}

	private void scrollToScreen(int whichScreen) {
		// The duration is twice the distance in ms, so 480 px takes 960 ms; a zero delta finishes
		// at once.
		int delta = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		mCurScreen = whichScreen;
		invalidate();
	}

	private void snapToScreen(int whichScreen) {
		// Clamps to the existing screens; with no children the upper bound is -1, and max makes it
		// 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int oldScreen = mCurScreen;
		scrollToScreen(whichScreen);
		if (callback != null) {
			// No callback fires when the screen is unchanged, for example after a short drag that
			// snaps back.
			if (whichScreen > oldScreen) {
				callback.rightMove(whichScreen);
			} else if (whichScreen < oldScreen) {
				callback.leftMove(whichScreen);
			}
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		// Rounds to the nearest screen: with width 480, scroll x 700 gives (700+240)/480 = 1, and
		// scroll x 730 gives 2.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps requesting frames until the Scroller reports that it has finished.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A down during a running snap is intercepted at once so the finger can catch the
			// page.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		if (mTouchState == TOUCH_STATE_SCROLLING) {
			// The intercepted gesture is tracked from here on.
			obtainTracker(ev);
		}
		// Returning true takes the rest of the gesture away from the children and into
		// onTouchEvent.
		return mTouchState != TOUCH_STATE_REST;
	}

	private void obtainTracker(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		obtainTracker(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta and scrolls toward higher screens. The
			// scroll is not clamped here; the snap on release brings it back.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in px per second; a positive value means the finger moved right, toward
			// the lower screen.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// The tracker is recycled after each gesture, and the next touch obtains a new one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}
}
