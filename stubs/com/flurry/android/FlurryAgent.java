/*
 * Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent (served by no repository): the
 * analytics session calls CameraActivity makes. It sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setReportLocation(boolean report) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
