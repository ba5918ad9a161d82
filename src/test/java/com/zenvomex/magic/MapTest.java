package com.zenvomex.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.zenvomex.magic.common.ApertureView;
import com.zenvomex.magic.common.ConnectionHelper;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.map.MagicMapView;
import com.zenvomex.magic.map.ShopDetail;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	// The stand-in server's shops: 1..4 in Dongcheng (1 at its centre), 5..8 in Xicheng (5 at its
	// centre, 6 150 m east of it), 9..12 in Chaoyang (9 at its centre, about 2.4 km from shop 1).
	private static final GeoPoint SHOP1 = point(39.9288, 116.4160);
	private static final GeoPoint SHOP9 = point(39.9215, 116.4431);

	private LocationManager locationManager;

	@Before
	public void setUp() throws Exception {
		ConnectionUtils.prefix = ApiServer.shared().url();
		locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void mapLocatesMarksShopsShowsPopupsAndRefetches() throws Exception {
		MagicMapActivity map = openMapFromHome();
		MagicMapView mapView = (MagicMapView) map.findViewById(R.id.map_view);
		// 100 m north of shop 1; the fix comes after the screen has asked for one.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9297);
		fix.setLongitude(116.4160);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		waitFor(() -> mapView.getOverlays().size() == 2);
		GeoPoint me = point(39.9297, 116.4160);
		assertEquals(me, mapView.getMapCenter());
		assertEquals(16, mapView.getZoomLevel());
		assertEquals(me, item(mapView, 0, 0));
		assertTrue(contains(overlay(mapView, 1), SHOP1));
		assertFalse(contains(overlay(mapView, 1), SHOP9));
		// The map settles at the new zoom level and fetches again for it.
		Overlay first = overlay(mapView, 1);
		settle(map);
		waitFor(() -> mapView.getOverlays().size() == 2 && overlay(mapView, 1) != first);

		View pop = (View) map.findViewById(R.id.map_pop_title).getParent().getParent();
		tap(mapView, me);
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertEquals(map.getString(R.string.app_name), text(map, R.id.map_pop_title));
		assertEquals(map.getString(R.string.my_location), text(map, R.id.map_pop_distance));
		assertEquals(View.GONE, map.findViewById(R.id.map_pop_showdetail).getVisibility());
		// The popup stands above the marker, not over it.
		assertTrue(pop.getBottom() <= mapView.getProjection().toPixels(me, null).y - 16);

		tapAt(mapView, 10, 10);
		assertFalse(pop.getVisibility() == View.VISIBLE);

		tap(mapView, SHOP1);
		assertEquals("Magic 1 Do...", text(map, R.id.map_pop_title));
		assertEquals(map.getString(R.string.distance) + 0 + map.getString(R.string.kilometer),
				text(map, R.id.map_pop_distance));
		map.findViewById(R.id.map_pop_showdetail).performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(MapSearchResultActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, ((ShopDetail) detail.getSerializableExtra("shopdetail")).getId());
		assertEquals(100, detail.getIntExtra("mydis", -1), 1);
		// The device's own position goes along, for the sign-in.
		assertEquals(39.9297, detail.getDoubleExtra("mylatitude", 0), 1e-6);
		assertEquals(116.4160, detail.getDoubleExtra("mylongitude", 0), 1e-6);
		assertFalse(pop.getVisibility() == View.VISIBLE);

		// Centring on shop 1 moved the map 100 m, less than the radius: no new fetch.
		Overlay shops = overlay(mapView, 1);
		settle(map);
		assertSame(shops, overlay(mapView, 1));

		// Dragging the map 300 px (550 m) west fetches around the new centre.
		drag(mapView, 300, 0);
		settle(map);
		waitFor(() -> mapView.getOverlays().size() == 2 && overlay(mapView, 1) != shops);
		assertFalse(contains(overlay(mapView, 1), SHOP1));

		// Zooming out fetches for the wider view: shop 9 then shows, 2 km away.
		mapView.getController().setZoom(11);
		settle(map);
		waitFor(() -> mapView.getOverlays().size() == 2 && contains(overlay(mapView, 1), SHOP9));
		tap(mapView, SHOP9);
		assertEquals(map.getString(R.string.distance) + 2 + map.getString(R.string.kilometer),
				text(map, R.id.map_pop_distance));
	}

	@Test
	public void eachShopReplyTakesThePreviousMarkersOff() throws Exception {
		MagicMapActivity map = openMapFromHome();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9297);
		fix.setLongitude(116.4160);
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// A shop is picked from the search before the fix's shops have come: both replies arrive.
		map.findViewById(R.id.common_header_7).performClick();
		Intent open = shadowOf(map).getNextStartedActivity();
		ShopDetail shop5 = new ShopDetail();
		shop5.setLatitude(39.9123);
		shop5.setLongitude(116.3659);
		shadowOf(map).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("shop", shop5));
		for (Thread request : Thread.getAllStackTraces().keySet()) {
			if (request instanceof ConnectionHelper.GetThread) {
				request.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Me, the searched shop and one set of shops around.
		assertEquals(3, ((MapView) map.findViewById(R.id.map_view)).getOverlays().size());
	}

	@Test
	public void noLocationShowsErrorImageAndDialog() throws Exception {
		shadowOf(locationManager).setLocationEnabled(false);
		MagicMapActivity map = openMapFromHome();
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_view_error).getVisibility());
		assertEquals(View.INVISIBLE, map.findViewById(R.id.map_view).getVisibility());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.map_error_dialog_btn).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void searchPicksShopThatTheMapMarks() throws Exception {
		// A fix that never comes: the screen gives up after its wait and shows the error.
		MagicMapActivity map = openMapFromHome();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_view_error).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		map.findViewById(R.id.common_header_7).performClick();
		Intent open = shadowOf(map).getNextStartedActivity();
		assertEquals(MapSearchActivity.class.getName(), open.getComponent().getClassName());
		MapSearchActivity search = Robolectric.buildActivity(MapSearchActivity.class, open).setup().get();
		ListView list = (ListView) search.findViewById(R.id.map_search_result_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Beijing", row(list, 0));
		click(list, 0);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Xicheng", row(list, 1));
		search.onBackPressed();
		assertEquals("Shanghai", row(list, 1));
		click(list, 0);
		waitFor(() -> list.getAdapter().getCount() == 3);
		click(list, 1);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("Magic 6 Xicheng Studio", row(list, 1));
		search.onBackPressed();
		assertEquals("Xicheng", row(list, 1));
		click(list, 1);
		waitFor(() -> list.getAdapter().getCount() == 4);
		click(list, 0);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

		shadowOf(map).receiveResult(open, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		MagicMapView mapView = (MagicMapView) map.findViewById(R.id.map_view);
		GeoPoint shop5 = point(39.9123, 116.3659);
		assertEquals(View.VISIBLE, mapView.getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.map_view_error).getVisibility());
		assertEquals(shop5, item(mapView, 0, 0));
		assertEquals(shop5, mapView.getMapCenter());
		assertEquals(16, mapView.getZoomLevel());
		// The neighbours are marked without the searched shop itself, and each marker opens its own shop.
		waitFor(() -> mapView.getOverlays().size() == 2);
		ItemizedOverlay<?> around = overlay(mapView, 1);
		assertFalse(contains(around, shop5));
		tap(mapView, around.getItem(0).getPoint());
		assertEquals(map.getString(R.string.addr_error), text(map, R.id.map_pop_distance));
		map.findViewById(R.id.map_pop_showdetail).performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(6, ((ShopDetail) detail.getSerializableExtra("shopdetail")).getId());
		assertEquals(10000, detail.getIntExtra("mydis", -1));
	}

	@Test
	public void searchRadiusIsTheVisibleMapOnADenseScreen() throws Exception {
		RuntimeEnvironment.setQualifiers("xhdpi");
		MagicMapActivity map = openMapFromHome();
		MagicMapView mapView = (MagicMapView) map.findViewById(R.id.map_view);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9297);
		fix.setLongitude(116.4160);
		shadowOf(locationManager).simulateLocation(fix);
		waitFor(() -> mapView.getOverlays().size() == 2);
		// At zoom 15 the screen's corner is about 1.9 km away: shop 9, 2.5 km off, is not asked for.
		Overlay first = overlay(mapView, 1);
		mapView.getController().setZoom(15);
		settle(map);
		waitFor(() -> mapView.getOverlays().size() == 2 && overlay(mapView, 1) != first);
		assertTrue(contains(overlay(mapView, 1), SHOP1));
		assertFalse(contains(overlay(mapView, 1), SHOP9));
	}

	@Test
	public void shopDetailShowsFieldsAndSignsInNearby() throws Exception {
		// A device whose locale writes decimals with a comma still sends plain numbers.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			signsInNearby();
		} finally {
			Locale.setDefault(locale);
		}
	}

	private void signsInNearby() throws Exception {
		MapSearchResultActivity detail = openDetail(9, 39.9215, 116.4431, 120);
		assertEquals("Magic 9 Chaoyang Studio", text(detail, R.id.map_search_result_name));
		assertEquals(detail.getString(R.string.map_detail_tel) + "010-61009999",
				text(detail, R.id.map_search_result_tel));
		assertTrue(text(detail, R.id.map_search_result_address).startsWith(detail.getString(R.string.map_detail_addr)));
		assertTrue(text(detail, R.id.map_search_result_carline).startsWith(detail.getString(R.string.map_detail_car)));
		assertTrue(text(detail, R.id.map_search_result_des).contains("Chaoyang"));

		View sign = detail.findViewById(R.id.map_search_result_sign);
		sign.performClick();
		waitFor(() -> toast() != null);
		assertEquals(detail.getString(R.string.sign_success), toast());
		// After a success the screen answers itself, without asking the server.
		sign.performClick();
		assertEquals(detail.getString(R.string.hassign), toast());

		// A new screen asks again, and the server knows this device has signed in there.
		openDetail(9, 39.9215, 116.4431, 120).findViewById(R.id.map_search_result_sign).performClick();
		waitFor(() -> toast() != null);
		assertEquals(detail.getString(R.string.hassign), toast());

		// The server judges the device's own position: 1.1 km from the shop, it refuses.
		openDetail(10, 39.9315, 116.4431, 120).findViewById(R.id.map_search_result_sign).performClick();
		waitFor(() -> toast() != null);
		assertEquals(detail.getString(R.string.cannotsign), toast());

		// 500 m or more away: refused at once, with no request.
		openDetail(11, 39.9215, 116.4431, 500).findViewById(R.id.map_search_result_sign).performClick();
		assertEquals(detail.getString(R.string.cannotsign), toast());

		detail.findViewById(R.id.common_header_7).performClick();
		Intent home = shadowOf(detail).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		detail.findViewById(R.id.common_header_1).performClick();
		assertTrue(detail.isFinishing());
	}

	/**
	 * Home's map circle: its listener gets AREA_MAP as ApertureView hands it a tap there. (Tapping the
	 * circle itself needs the bitmaps' densities, which only native graphics give.)
	 */
	private MagicMapActivity openMapFromHome() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ApertureView area = (ApertureView) home.findViewById(R.id.home_area_click_view);
		Field listener = ApertureView.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((ApertureView.AreaOnClickListener) listener.get(area)).onClick(area, ApertureView.AREA_MAP);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(MagicMapActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MagicMapActivity.class, intent).setup().get();
	}

	/** The detail of shop id (given the Chaoyang shops' centre) for a device at lat, lng. */
	private MapSearchResultActivity openDetail(int id, double lat, double lng, int mydis) {
		ShopDetail shop = new ShopDetail();
		shop.setId(id);
		shop.setName("Magic " + id + " Chaoyang Studio");
		shop.setDesc("Portraits and prints in Chaoyang, Beijing");
		shop.setTel("010-6" + (1000000 + id * 1111));
		shop.setAddress("12 Chaoyang Road, Beijing");
		shop.setCarline("Bus 42 to Chaoyang stop");
		shop.setLatitude(39.9215);
		shop.setLongitude(116.4431);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapSearchResultActivity.class);
		intent.putExtra("shopdetail", shop);
		intent.putExtra("mydis", mydis);
		intent.putExtra("mylatitude", lat);
		intent.putExtra("mylongitude", lng);
		ShadowToast.reset();
		return Robolectric.buildActivity(MapSearchResultActivity.class, intent).setup().get();
	}

	/** The map's point for degrees, converted as the app does. */
	private static GeoPoint point(double lat, double lng) {
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/** Draws a frame, as the screen would after a change, and waits for the map to report it settled. */
	private static void settle(Activity activity) throws InterruptedException {
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.map_sign_result_text)).getText().toString();
	}

	private static ItemizedOverlay<?> overlay(MapView mapView, int i) {
		return (ItemizedOverlay<?>) mapView.getOverlays().get(i);
	}

	private static GeoPoint item(MapView mapView, int overlay, int i) {
		return overlay(mapView, overlay).getItem(i).getPoint();
	}

	private static boolean contains(ItemizedOverlay<?> overlay, GeoPoint p) {
		for (int i = 0; i < overlay.size(); i++) {
			if (overlay.getItem(i).getPoint().equals(p)) {
				return true;
			}
		}
		return false;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.map_search_result_item_text)).getText().toString();
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	private static void tap(MapView mapView, GeoPoint p) {
		Point at = mapView.getProjection().toPixels(p, null);
		tapAt(mapView, at.x, at.y);
	}

	private static void tapAt(View view, int x, int y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(View view, int dx, int dy) {
		int x = (view.getWidth() - dx) / 2, y = (view.getHeight() - dy) / 2;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
		}
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Lets worker threads (requests, the map's 1 s settle delay) finish and their results run. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
