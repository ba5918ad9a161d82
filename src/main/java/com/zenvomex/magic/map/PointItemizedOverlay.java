/*
 * Draws a list of map markers and forwards taps and focus loss to a ShowDetail listener.
 * addOverlay appends to the list and calls populate, after which the base class reads items
 * through size and createItem. A tap on an item calls jumpToDetailView with its list index, and
 * focus moving to no item calls unshow.
 */
package com.zenvomex.magic.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Marker overlay backed by a list. Taps go to a ShowDetail listener together with the overlayKind
 * value passed to the constructor.
 */
public class PointItemizedOverlay extends ItemizedOverlay<OverlayItem> implements ItemizedOverlay.OnFocusChangeListener {

	private List<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private ShowDetail detailListener;
	private int overlayKind;
	
	public void setOnShowDetailListener(ShowDetail show){
		this.detailListener=show;
	}
	public interface ShowDetail{
		void jumpToDetailView(int index,OverlayItem item,int overlayKind);
		void unshow();
	}

	public PointItemizedOverlay(Drawable defaultMarker,Context context,ShowDetail detailListener,int overlayKind) {
		super(boundCenter(defaultMarker));
		this.overlayKind=overlayKind;
		
		// Populated with the still-empty list so the overlay starts at size zero.
		populate();
		setOnShowDetailListener(detailListener);
		// Registers itself, so onFocusChanged below receives the focus changes.
		setOnFocusChangeListener(this);
	}

	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return super.onTap(p, mapView);
	}

	@Override
	protected boolean onTap(int index) {
		// The index is the one createItem was asked for, so it is the item's position in overlays.
		detailListener.jumpToDetailView(index, overlays.get(index),overlayKind);
		return true;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);	
	}

	@Override
	public int size() {
		return overlays.size();
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		populate();
	}

	@Override
	public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
		if(newFocus==null){
			detailListener.unshow();
		}
	}
	
}
