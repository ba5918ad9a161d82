/*
 * Reports map pan and zoom changes to one listener once the map has stopped changing for
 * events_timeout ms. Each computeScroll that sees a changed zoom or center, or runs while no touch
 * is in progress, starts a timer thread. Only the newest thread posts to mHandler, which calls the
 * listener on the thread that built the view. The handler then saves the current zoom and center
 * as the old values for the next report.
 */
package com.zenvomex.magic.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class MagicMapView extends MapView {

	private OnChangeListener listener;
	private int msg_what;
	/**
	 * Start time of the most recently started timer thread; each thread overwrites it, so an older
	 * thread finds a newer value after its sleep and posts nothing.
	 */
	private long last_time;
	private long events_timeout=1000;
	/**
	 * Center and zoom as of the last report or construction, passed to the listener as the old
	 * values.
	 */
	private GeoPoint last_center_pos;
	private int last_zoom;
	/**
	 * True from any touch event until ACTION_UP arrives.
	 */
	private boolean is_touch=false;
	public interface OnChangeListener {
		/**
		 * map的缩放会引起四个状态的变化
		 * @param mapView  原生的地图
		 * @param newZoom  缩放后的地图缩放级别  
		 * @param oldZoom  缩放前的地图缩放级别
		 * @param newPos   缩放后的地图中心点  
		 * @param oldPos   缩放前的地图中心点
		 */
		void onChange(MapView mapView,int newZoom,int oldZoom,GeoPoint newPos,GeoPoint oldPos);
	}
	/**
	 * Created along with the view, so handleMessage runs on that thread's looper, where the map
	 * getters and the listener are called.
	 */
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==msg_what){
				listener.onChange(MagicMapView.this, getZoomLevel(), last_zoom, getMapCenter(), last_center_pos);
				last_center_pos=getMapCenter();
				last_zoom=getZoomLevel();
			}
		}
		
	};
	public MagicMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		last_center_pos=getMapCenter();
		last_zoom=getZoomLevel();
	}

	public MagicMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	public void setOnChangeListener(OnChangeListener listener){
		this.listener=listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(ev.getAction()==MotionEvent.ACTION_UP){
			is_touch=false;
		}else{
			is_touch=true;	
		}
		
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if(getZoomLevel()!=last_zoom||!last_center_pos.equals(getMapCenter())||!is_touch){
			//限制 如果zoomlevel 小于9 那么 让其变大 如果大于20 则让其缩小
			if(getZoomLevel()<9){
				getController().setZoom(9);
			}else if(getZoomLevel()>20){
				getController().setZoom(20);
			}
			// 停止变化 events_timeout 毫秒后才通知监听者
			Thread thread=new Thread(){
				@Override
				public void run() {
					super.run();
					long time = System.currentTimeMillis();
					last_time = time;
					try {
						sleep(events_timeout);
						// Example: threads start at 0 ms and 300 ms; the first wakes at 1000 ms,
						// sees last_time 300 and stops, and the second posts at 1300 ms, so one
						// burst of movement gives one report.
						if (last_time == time) {
							Message message = new Message();
							message.what = msg_what;
							mHandler.sendMessage(message);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	}
	
	
}
