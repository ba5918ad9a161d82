package com.zenvomex.magic.map;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;

/**
 * Finds the device's position once for the map screen. init() is called again by every new map
 * screen and replaces the instance. The result always arrives later, as message 100 on the given
 * handler: obj is the GeoPoint, or null when no provider is enabled or no fix came in time.
 */
public class CurrentLocationManager {

	public interface LocationCallBack {
		void onCurrentLocation(GeoPoint location);
	}

	private static final int MSG_LOCATION = 100;
	private static final long FIX_TIMEOUT = 30000;

	private static CurrentLocationManager instance;

	private Handler handler;
	private LocationManager locationManager;
	private String provider;

	private CurrentLocationManager(Context context, Handler handler) {
		this.handler = handler;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static void init(Context context, LocationCallBack callBack, Handler handler) {
		// The result goes through the handler only, so the callback is not kept.
		instance = new CurrentLocationManager(context, handler);
	}

	public static CurrentLocationManager getInstance() {
		return instance;
	}

	/**
	 * The best enabled provider, or null when none is enabled.
	 */
	public String getCurrentBestProvider() {
		provider = locationManager.getBestProvider(new Criteria(), true);
		return provider;
	}

	/**
	 * Starts finding the position; the result is posted to the handler, never delivered inside
	 * this call. The last known fix is used when there is one, otherwise the first new one.
	 */
	public void getMyLocation() {
		if (provider == null) {
			send(null);
			return;
		}
		Location last = locationManager.getLastKnownLocation(provider);
		if (last != null) {
			send(last);
			return;
		}
		locationManager.requestLocationUpdates(provider, 0, 0, listener);
		handler.postDelayed(timeout, FIX_TIMEOUT);
	}

	private void send(Location location) {
		Message msg = handler.obtainMessage(MSG_LOCATION);
		if (location != null) {
			msg.obj = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		}
		handler.sendMessage(msg);
	}

	private LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			handler.removeCallbacks(timeout);
			send(location);
		}
	};

	private Runnable timeout = new Runnable() {

		@Override
		public void run() {
			locationManager.removeUpdates(listener);
			send(null);
		}
	};

	/**
	 * Great-circle distance in metres between two points given in degrees.
	 */
	public double gps2m(double latA, double lngA, double latB, double lngB) {
		double radLatA = Math.toRadians(latA);
		double radLatB = Math.toRadians(latB);
		double a = Math.sin((radLatB - radLatA) / 2);
		double b = Math.sin(Math.toRadians(lngB - lngA) / 2);
		double h = a * a + Math.cos(radLatA) * Math.cos(radLatB) * b * b;
		return 2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
