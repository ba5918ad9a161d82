/*
 * Draws two circular bitmaps anchored to the bottom-right corner of the view and turns a finger
 * lift into one of three area codes for a listener. Positions and hit circles are computed lazily
 * on the first draw that sees a positive size, and are kept after that; until then every touch
 * test compares against zeroed centres and radii. Each raw offset and radius is a pixel value at a
 * fixed reference density, scaled by the camera bitmap's density before use. A touch inside the
 * big circle is reported as the camera area before the smaller circles are checked.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvomex.magic.R;

public class ApertureView extends View{
	
	/**
	 * Receives the area code, one of the AREA_ constants, for a lift inside a hit circle.
	 */
	public static interface AreaOnClickListener{
		public void onClick(View v, int areaType);
	}

	
	public static final int AREA_PRODUCTS=1;
	public static final int AREA_MAP=2;
	public static final int AREA_CAMERA=3;
	

	/**
	 * Reference density for the raw values below; getAbsolutePx divides the bitmap density by it.
	 */
	private final int Raw_Resource_DPI=240;
	private float btmDensity;
	private Paint paint;
	private Bitmap btmSmallCircle,btmBigCircle;
	private int smallCircleWidth,smallCircleHeight,bigCircleWidth,bigCircleHeight;
	private int smallCircleTop,smallCircleLeft,bigCircleTop,bigCircleLeft;
	private float smallCircleCenterX,smallCircleCenterY,bigCircleCenterX,bigCircleCenterY;
	private int rawSmallCircleRelativeTop=118;
	private int rawSmallCircleRelativeLeft=66;
	private int rawBigCircleBadEdgeWidth=70;
	
	//区域点击事件
	private float c_centerX,c_centerY,c_radius;//照片区域
	private float p_centerX,p_centerY,p_radius;//产品区域
	private float m_centerX,m_centerY,m_radius;//地图区域
	private int rawBigCircleR=142;
	private int rawSmallCircleR=76;
	private int rawMapCircleR=83;
	private int rawMapTop=91;
	private int rawMapLeft=118;
	
	private AreaOnClickListener mListener;//区域点击监听器
	
	/**
	 * Set once initSizeParams succeeds, so layout is computed only once and a later size change
	 * does not recompute it.
	 */
	private boolean initialization = false;
	
	
	public ApertureView(Context context) {
		super(context);
		init(context);
	}
	
	public ApertureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		setClickable(true);
		paint = new Paint();
		paint.setAntiAlias(true);
		btmSmallCircle = BitmapFactory.decodeResource(getResources(),
				R.drawable.home_products_and_map);
		btmBigCircle = BitmapFactory.decodeResource(getResources(),
				R.drawable.home_camera);
		// The big bitmap's density scales every raw value, including those used for the small
		// bitmap.
		btmDensity=btmBigCircle.getDensity();
		
	}
	private void checkParamsOnDraw(){
		if(!initialization){
			initialization=initSizeParams(getWidth(), getHeight());
		}
	}
	private boolean initSizeParams(int w,int h){
		if(w>0&&h>0){
			//bigCircle params
			this.bigCircleWidth=btmBigCircle.getWidth();
			this.bigCircleHeight=btmBigCircle.getHeight();
			// Big bitmap sits flush with the bottom and right edges.
			bigCircleTop=h-bigCircleHeight;
			bigCircleLeft=w-bigCircleWidth;
			bigCircleCenterY=bigCircleTop+bigCircleHeight/2;
			// Centre is shifted right by half the scaled edge width: a 300 px bitmap with a 70 px
			// edge at factor 1 gives left + 185.
			bigCircleCenterX=bigCircleLeft+(bigCircleWidth+getAbsolutePx(rawBigCircleBadEdgeWidth))/2;
			
			//smallCircle params
			smallCircleWidth=btmSmallCircle.getWidth();
			smallCircleHeight=btmSmallCircle.getHeight();
			// Small bitmap is placed above and to the left of the big one by scaled offsets.
			smallCircleTop=bigCircleTop-getAbsolutePx(rawSmallCircleRelativeTop);
			smallCircleLeft=bigCircleLeft-getAbsolutePx(rawSmallCircleRelativeLeft);
			smallCircleCenterX=smallCircleLeft+smallCircleWidth/2;
			smallCircleCenterY=smallCircleTop+smallCircleHeight/2;
			
			//区域参数
			p_centerX=smallCircleCenterX;
			p_centerY=smallCircleCenterY;
			p_radius=getAbsolutePx(rawSmallCircleR);
			m_radius=getAbsolutePx(rawMapCircleR);
			// The map circle's top-left corner is offset inside the small bitmap, so its centre is
			// that corner plus one radius on each axis.
			m_centerX=smallCircleLeft+getAbsolutePx(rawMapLeft)+m_radius;
			m_centerY=smallCircleTop+getAbsolutePx(rawMapTop)+m_radius;
			c_centerX=bigCircleCenterX;
			c_centerY=bigCircleCenterY;
			c_radius=getAbsolutePx(rawBigCircleR);
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		checkParamsOnDraw();
		
		canvas.drawBitmap(btmSmallCircle,
				smallCircleLeft,
				smallCircleTop, paint);

		canvas.drawBitmap(btmBigCircle,
				bigCircleLeft,
				bigCircleTop, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is a fixed scaled raw value; MeasureSpec.getSize leaves an ordinary pixel count
		// unchanged, so heightMeasureSpec is ignored while width follows the parent.
		int absheight=getAbsolutePx(565);
		int measuredWidth=getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int measuredHeight=MeasureSpec.getSize(absheight);
		setMeasuredDimension(measuredWidth,
				measuredHeight);	
	}
	private int getAbsolutePx(int rawPx){
		// Float division comes before the multiply, then the result is truncated: density 480
		// gives factor 2, so raw 118 becomes 236; density 160 gives about 0.667, so raw 70 becomes
		// 46.
		return (int)(btmDensity/Raw_Resource_DPI*rawPx);
	}
	private void checkTouch(float tX,float tY){
		// -1 marks no area; the listener is called only for positive codes.
		int clickArea=-1;
		if(isInCircle(tX, tY, this.c_radius, this.c_centerX, this.c_centerY)){
			clickArea=AREA_CAMERA;
		}else if(isInCircle(tX, tY, this.p_radius, this.p_centerX, this.p_centerY)){
			// The map circle is tested only inside the products circle, so any part of it outside
			// that circle reports nothing.
			if(isInCircle(tX, tY, this.m_radius, this.m_centerX, this.m_centerY)){
				clickArea=AREA_MAP;
			}else{
				clickArea=AREA_PRODUCTS;
			}
		}
		if(mListener!=null&&clickArea>0){
			mListener.onClick(this,clickArea);
		}
	}
	public void setAreaClickListener(AreaOnClickListener mListener){
		this.mListener=mListener;
	}
	private boolean isInCircle(float tX,float tY,float cR,float ccX,float ccY){
		float xDis=Math.abs(tX-ccX);
		float yDis=Math.abs(tY-ccY);
		// Points on the boundary count as inside.
		return (float)Math.sqrt(xDis*xDis+yDis*yDis)<=cR;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift is hit-tested; the call to super keeps the normal press and click handling
		// of a clickable view.
		if(event.getAction()==MotionEvent.ACTION_UP){
			checkTouch(event.getX(),event.getY());
		}
	    return super.onTouchEvent(event);
	}
}
