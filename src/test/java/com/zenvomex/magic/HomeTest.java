/*
 * Robolectric tests for the home screen, the first-run guide, application start-up, the shared
 * header view and the two horizontal list views. Each test drives views with clicks, single
 * MotionEvents or direct calls. It then reads the next started intent, the finishing state,
 * preferences or logs. setUp clears the camera list, so any CameraActivity here starts with no
 * camera, and it points ConnectionUtils.prefix at the shared ApiServer.
 */
package com.zenvomex.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.CrashHandler;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.common.HorizontalListView;
import com.zenvomex.magic.common.HorizontalListViewStandard;
import com.zenvomex.magic.picture.core.PictureConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import server.ApiServer;

/** Home hub, first-run guide, app start, header bar and the horizontal item rows. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		ShadowCamera.clearCameraInfo();
		ConnectionUtils.prefix = ApiServer.shared().url();
	}

	private static void idle() {
		// Runs the main-looper work that falls due within the next 50 ms of fake clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Sends one event at (x, y) with its down time and event time both set to now. A down followed
	 * by a move makes a drag with no release.
	 */
	private static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Reads a private field of any numeric type as a float.
	 */
	private static float field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return ((Number) f.get(o)).floatValue();
	}

	@Test
	public void firstRunShowsTheGuideUntilALeftDragOnTheLastPage() {
		Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// Each test gets a fresh application in which the guide preference is unset, so the camera
		// screen starts the guide.
		Intent guideIntent = shadowOf(camera).getNextStartedActivity();
		assertEquals(NewPlayGuideActivity.class.getName(), guideIntent.getComponent().getClassName());

		NewPlayGuideActivity guide = Robolectric.buildActivity(NewPlayGuideActivity.class, guideIntent).setup().get();
		GalleryText gallery = (GalleryText) guide.findViewById(R.id.gallery_help);
		// There are ten help pages, with one indicator per page.
		assertEquals(10, gallery.getCount());
		assertEquals(10, ((LinearLayout) guide.findViewById(R.id.layout_radios)).getChildCount());
		// First run: back, taps and a left drag before the last page leave the guide open. (No
		// ACTION_UP: the Gallery would then animate its snap back on a clock that does not move.)
		guide.onBackPressed();
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		touch(gallery, MotionEvent.ACTION_DOWN, 200, 100);
		touch(gallery, MotionEvent.ACTION_MOVE, 100, 100);
		assertFalse(guide.isFinishing());

		// Selects the last page (index 9), and idling lets the selection settle before the drag.
		gallery.setSelection(9);
		idle();
		touch(gallery, MotionEvent.ACTION_DOWN, 200, 100);
		// A 100-pixel drag to the left on the last page closes the guide and stores new_guide as
		// false.
		touch(gallery, MotionEvent.ACTION_MOVE, 100, 100);
		assertTrue(guide.isFinishing());
		assertFalse(guide.getSharedPreferences("magic_new_guide", Context.MODE_PRIVATE).getBoolean("new_guide", true));

		// Later launches skip the guide; opened again, back and taps close it.
		Activity again = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// With new_guide false, the camera screen starts nothing.
		assertNull(shadowOf(again).getNextStartedActivity());
		NewPlayGuideActivity seen = Robolectric.buildActivity(NewPlayGuideActivity.class).setup().get();
		seen.onBackPressed();
		assertTrue(seen.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // ApertureView sizes itself from its bitmaps' density
	public void homeCirclesAndInternetIconOpenTheirScreens() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View area = home.findViewById(R.id.home_area_click_view);
		assertTrue(area.getWidth() > 0 && area.getHeight() > 0);
		// One draw onto a throwaway bitmap runs the view's drawing code before its position fields
		// are read.
		area.draw(new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888)));

		// Each area's word, where the art draws it: in the 240-dpi pixels of home_products_and_map
		// from its top-left corner (home_camera starts 66 px right of and 118 px below it).
		float k = field(area, "btmDensity") / 240f;
		// k scales 240-dpi art pixels to the density the bitmaps were loaded at. With btmDensity
		// 480, k is 2 and the camera word sits at (left + 368, top + 520).
		float left = field(area, "smallCircleLeft"), top = field(area, "smallCircleTop");
		float[][] points = { { left + 184 * k, top + 260 * k }, { left + 118 * k, top + 84 * k },
				{ left + 172 * k, top + 112 * k } };
		// Taps at the three points must start the camera, products and map screens, in that order.
		Class<?>[] expected = { CameraActivity.class, ProductsActivity.class, MagicMapActivity.class };
		for (int i = 0; i < 3; i++) {
			tap(area, points[i][0], points[i][1]);
			assertEquals(expected[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// A tap near the corner hits no area: nothing is started and home stays open.
		tap(area, 2, 2);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());

		home.findViewById(R.id.magic_internet).performClick();
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The internet icon opens ConnectionUtils.wap_url with ACTION_VIEW.
		assertEquals(Uri.parse(ConnectionUtils.wap_url), web.getData());
	}

	@Test
	public void appStartInstallsTheCrashHandlerWhichLogsAndChains() {
		// Getting the application runs its start-up. That start-up has already installed
		// CrashHandler as the default handler and set a positive default corner radius.
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertTrue(PictureConfig.getDefaultCornerRadius() > 0);

		final List<Throwable> chained = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				chained.add(e);
			}
		};
		// A recording handler becomes the default before init, and the crash below must reach it.
		Thread.setDefaultUncaughtExceptionHandler(previous);
		CrashHandler.getInstance().init(app);
		// A second init must not add another link: the crash reaches the recorder exactly once,
		// and it is logged under the CrashHandler tag.
		CrashHandler.getInstance().init(app);
		RuntimeException crash = new RuntimeException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(1, chained.size());
		assertSame(crash, chained.get(0));
		assertTrue(ShadowLog.getLogsForTag("CrashHandler").get(0).msg.contains("boom"));
	}

	@Test
	public void headerPlacesShowAndReportTheirActions() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CommonHeaderView header = new CommonHeaderView(activity, null);
		final List<Integer> clicked = new ArrayList<Integer>();
		HeaderConfig config = new HeaderConfig();
		config.setHeaderStatus(true);
		config.setSearchBoxStatus(true);
		// Places 1 to 7 get these actions, and the 0 at place 6 hides that place.
		int[] actions = { CommonHeaderView.BACKWARD, CommonHeaderView.CATEGORY, CommonHeaderView.SORT_TIME,
				CommonHeaderView.SORT_LOVE, CommonHeaderView.CATEGORY_REFRESH, 0, CommonHeaderView.DONE };
		for (int i = 0; i < actions.length; i++) {
			config.addConfig(i + 1, actions[i]);
		}
		config.setHeaderListener(new CommonHeaderView.CommonHeaderListener() {
			@Override
			public void onHeaderItemClick(View v, int tag, CommonHeaderView commonHeader) {
				clicked.add(tag);
			}
		});
		header.setupHeader(config);

		for (int i = 0; i < actions.length; i++) {
			View place = header.getItemByIndex(i + 1);
			assertEquals(actions[i] == 0 ? View.GONE : View.VISIBLE, place.getVisibility());
			// Clicking every place reports each visible place's tag once, in order, and nothing
			// for the hidden place.
			place.performClick();
		}
		assertEquals(Arrays.asList(actions[0], actions[1], actions[2], actions[3], actions[4], actions[6]), clicked);
		assertEquals(View.VISIBLE, header.findViewById(R.id.common_header_search_box).getVisibility());
		((EditText) header.findViewById(R.id.common_header_search_edit_text)).setText("shop");
		// getSearchContent returns what was typed into the search field.
		assertEquals("shop", header.getSearchContent());

		// A config that hides the header, set up before the header is on screen.
		config.setHeaderStatus(false);
		// When set up again with the header turned off, the whole header is hidden.
		header.setupHeader(config);
		assertEquals(View.GONE, header.getVisibility());
	}

	@Test
	public void horizontalRowsReportTapsAndKeepTheirItemViews() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> items = new ArrayList<String>(Arrays.asList("a", "b", "c"));
		android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, items);
		final List<Integer> taps = new ArrayList<Integer>();

		HorizontalListView row = (HorizontalListView) activity.getLayoutInflater().inflate(R.layout.templet_horizontal_lv, null);
		row.setOnItemClickListener((view, a, position) -> taps.add(position));
		row.setAdapter(adapter);
		// HorizontalListView keeps its item views in a LinearLayout that is its first child.
		// Clicking the second item reports position 1.
		LinearLayout box = (LinearLayout) row.getChildAt(0);
		View second = box.getChildAt(1);
		second.performClick();
		items.add("d");
		adapter.notifyDataSetChanged();
		assertEquals(4, box.getChildCount());
		// Adding an item adds one view and keeps the existing views instead of rebuilding them.
		assertSame(second, box.getChildAt(1));

		HorizontalListViewStandard standard = new HorizontalListViewStandard(activity);
		// Positions from this view are offset by 10, so its taps can be told apart from the first
		// row's.
		standard.setOnItemClickListener((parent, view, position, id) -> taps.add(10 + position));
		standard.setAdapter(adapter);
		activity.setContentView(standard);
		idle();
		View third = standard.getChildAt(2);
		// A tap just inside the third child's corner reports position 2, which is recorded as 12.
		tap(standard, third.getLeft() + 2, third.getTop() + 2);
		items.remove(3);
		adapter.notifyDataSetChanged();
		assertEquals(3, standard.getChildCount());
		// Removing the last item drops one child and keeps the other children's views.
		assertSame(third, standard.getChildAt(2));
		assertSame(adapter, standard.getAdapter());
		// There is exactly one tap from each row: position 1 from the first row and position 2
		// from the second.
		assertEquals(Arrays.asList(1, 12), taps);
	}
}
