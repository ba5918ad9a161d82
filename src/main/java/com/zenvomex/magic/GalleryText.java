/*
 * A Gallery whose flings give no momentum, whose horizontal drags scroll 1.5 times as far, and
 * which calls the ExitListener on every move left of the touch-down point. setListener must be
 * called before such a move occurs.
 */
package com.zenvomex.magic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GalleryText extends Gallery{

	private float x1,x2;
	private ExitListener listener;
	public GalleryText(Context context,  AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is scaled and then truncated; for example, 7 px becomes 10.
		return super.onScroll(e1, e2, (int)(1.5*distanceX), distanceY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x1=event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			x2=event.getX();
			if(x2<x1){
		    listener.exit();	
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	
	public void setListener(ExitListener listener){
		this.listener=listener;
	}
	interface ExitListener{
		void exit();
	}

}
