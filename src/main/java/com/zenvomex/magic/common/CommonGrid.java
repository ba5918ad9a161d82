/*
 * Three-column grid that sends every touch to a GestureDetector instead of GridView's own touch
 * handling. Horizontal flings longer than 200 pixels are reported to a FlipListener as next or
 * previous.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;

public class CommonGrid extends GridView implements GestureDetector.OnGestureListener{
	
	private GestureDetector mGesture=new GestureDetector(this);
	private FlipListener listener;
	public CommonGrid(Context context) {
		super(context);
		setNumColumns(3);
		setHorizontalSpacing(20);
		setVerticalSpacing(20);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector's result replaces the grid's own handling; super.onTouchEvent is never
		// called.
		return mGesture.onTouchEvent(ev);
	}
	@Override
	public boolean onDown(MotionEvent e) {
		// Claiming the down event keeps the following move and up events coming to this view.
		return true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean flag=false;
		// a large vertical movement is not a horizontal flip
		if(e2.getY()-e1.getY()<-200)
			return false;
		if(e2.getY()-e1.getY()>200)
			return false;
		// Finger moved left: a drag from x 500 to 250 gives -250, which means next.
		if(e2.getX()-e1.getX()<-200){
			if(listener!=null)
				listener.flingtoNext();
			flag=true;
		}
		if(e2.getX()-e1.getX()>200){
			if(listener!=null)
				listener.flingtoPre();
			flag=true;
		}
		// True for a qualifying fling even when no listener is set.
		return flag;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	public static interface FlipListener{
		
		public void flingtoNext();
		
		public void flingtoPre();
		
	}
	
	public void setOnFlipListener(FlipListener listener){
		this.listener=listener;
	}

}
