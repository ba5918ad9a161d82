/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is served nowhere:
 * moves and zooms the MapView it belongs to.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point at once (no animation). */
	public void animateTo(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	/** Sets the zoom level, kept within 1..21, and returns the new level. */
	public int setZoom(int zoomLevel) {
		int zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.moveTo(mapView.getMapCenter(), zoom);
		return zoom;
	}
}
