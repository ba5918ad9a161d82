/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is served nowhere:
 * a ViewGroup showing no tiles that keeps a centre and zoom level, projects points with Web
 * Mercator from them and its size, draws its overlays, pans on a drag, hands a tap to its
 * overlays (topmost first) and lays its children out at their points.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private GeoPoint center = new GeoPoint(39904200, 116407400);
	private int zoom = 12;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private float downX, downY, lastX, lastY;
	private boolean dragged;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Does nothing in this stub, unlike the Maps add-on's MapView, where true shows the built-in
	 * zoom buttons; here the zoom changes only through MapController.setZoom.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		return projection;
	}

	void moveTo(GeoPoint newCenter, int newZoom) {
		if (!newCenter.equals(center) || newZoom != zoom) {
			center = newCenter;
			zoom = newZoom;
			requestLayout();
			invalidate();
		}
	}

	/** A drag pans the map; a touch that ends where it began is a tap for the overlays. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dragged || Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
				dragged = true;
				moveTo(projection.fromPixels(getWidth() / 2 - (int) (ev.getX() - lastX),
						getHeight() / 2 - (int) (ev.getY() - lastY)), zoom);
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only overlays are drawn here, with no map tiles under them, and each draw gets shadow
		// false only, whereas the add-on calls draw twice per frame, first with shadow true and
		// then false; the copy of the list lets an overlay change getOverlays() while drawing.
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** Each child goes to its point (or to the view's origin without one) plus x/y, anchored by its alignment. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point at = lp.point != null ? projection.toPixels(lp.point, null) : new Point();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = at.x + lp.x;
			int top = at.y + lp.y;
			switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				left -= w / 2;
				break;
			case Gravity.RIGHT:
				left -= w;
				break;
			}
			switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				top -= h / 2;
				break;
			case Gravity.BOTTOM:
				top -= h;
				break;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, Gravity.TOP | Gravity.LEFT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, Gravity.TOP | Gravity.LEFT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			this.alignment = Gravity.TOP | Gravity.LEFT;
		}
	}

	/** Web Mercator (256-pixel tiles) around the map centre, which sits at the middle of the view. */
	private class MercatorProjection implements Projection {

		private double worldSize() {
			return 256.0 * Math.pow(2, zoom);
		}

		private double worldX(int longitudeE6) {
			return (longitudeE6 / 1E6 + 180) / 360 * worldSize();
		}

		private double worldY(int latitudeE6) {
			double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
			return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2;
			double wy = worldY(center.getLatitudeE6()) + y - getHeight() / 2;
			double lng = wx / worldSize() * 360 - 180;
			double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / worldSize()) * 2 * Math.PI)) - Math.PI / 2);
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6())) + getWidth() / 2;
			out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6())) + getHeight() / 2;
			return out;
		}
	}
}
