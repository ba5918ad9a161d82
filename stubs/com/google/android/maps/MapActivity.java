/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is served nowhere:
 * the activity that hosts a MapView, here a plain Activity needing no API key or network.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
