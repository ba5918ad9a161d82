/*
 * Robolectric tests for the product shelf, the product detail page and the comment page. The
 * ApiServer answers at ConnectionUtils.prefix, and StandIns.swap changes single endpoints inside
 * try/finally blocks. openShelf() starts from the home screen's circle and waits for the first
 * load. The other tests then work the shelf's ScrollLayout pages with swipe() and fling(), open
 * detail or comment pages from the intents the shelf starts, and hand results back with
 * receiveResult. Native graphics mode lets the home view really draw. Work on other threads is
 * awaited with until(), which advances the main looper's clock.
 */
package com.zenvomex.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.common.DynamicListView;
import com.zenvomex.magic.common.Goods;
import com.zenvomex.magic.common.ScrollLayout;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/** Product shelf, detail (likes, comments) and comment screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductsTest {

	@Before
	public void server() throws Exception {
		// Runs before each test and points the shelf's requests at the local ApiServer.
		StandIns.nativeLookupsOnMainThread();
		ConnectionUtils.prefix = ApiServer.shared().url();
	}

	// ---------------- shelf ----------------

	@Test
	public void shelfShowsPagesOf12AndSwipingLoadsTheNeighbours() throws Exception {
		ProductsActivity shelf = openShelf();
		ScrollLayout pages = shelf.findViewById(R.id.product_show_grid_view);
		// Sixty goods at 12 per page make five pages. Only the page shown and the page after it
		// have adapters at first.
		assertEquals(5, pages.getChildCount()); // 60 new goods
		assertEquals(12, grid(shelf, 0).getAdapter().getCount());
		assertEquals(12, grid(shelf, 1).getAdapter().getCount());
		assertNull(grid(shelf, 2).getAdapter());
		assertEquals(60, item(shelf, 0, 0).getId()); // newest first
		// Ids run newest first, so page 1 starts 12 lower than page 0: 60 - 12 = 48.
		assertEquals(48, item(shelf, 1, 0).getId());

		// Dragging from x 300 to x 20 moves to the next page, and the page after it then loads.
		swipe(shelf, 300, 20);
		assertEquals(1, pages.getCurScreen());
		until(() -> grid(shelf, 2).getAdapter() != null);
		assertEquals(36, item(shelf, 2, 0).getId());

		swipe(shelf, 300, 20);
		assertEquals(2, pages.getCurScreen());
		until(() -> grid(shelf, 3).getAdapter() != null);
		// Only the pages within one of the current page keep adapters, so going to page 2 loads
		// page 3 and frees page 0.
		assertNull(grid(shelf, 0).getAdapter()); // two pages back is freed

		swipe(shelf, 20, 300);
		assertEquals(1, pages.getCurScreen());
		until(() -> grid(shelf, 0).getAdapter() != null); // from the cache
		assertNull(grid(shelf, 3).getAdapter());
		assertEquals(60, item(shelf, 0, 0).getId());
	}

	@Test
	public void pageCachedWhileFarAwayLetsGoOfItsSpinnerWhenShown() throws Exception {
		ProductsActivity shelf = openShelf();
		ScrollLayout pages = shelf.findViewById(R.id.product_show_grid_view);
		// Page 3 is asked for on the way to page 2; its reply comes once the shelf is back on page 1.
		fling(shelf, 300, 20);
		fling(shelf, 20, 300);
		// allGoods is the shelf's private page cache. The test waits until key 2 is filled.
		Map<?, ?> cache = ReflectionHelpers.getField(shelf, "allGoods");
		until(() -> cache.get(2) != null);
		swipe(shelf, 300, 20);
		swipe(shelf, 300, 20);
		// The shelf must still move to page 2 and back to page 1 with normal swipes.
		assertEquals(2, pages.getCurScreen());
		swipe(shelf, 20, 300);
		assertEquals(1, pages.getCurScreen());
	}

	@Test
	public void shelfFollowsTheTotalTheServerReports() throws Exception {
		ProductsActivity shelf = openShelf();
		ScrollLayout pages = shelf.findViewById(R.id.product_show_grid_view);
		// Saves the current endpoint. The value swapped in here is replaced on the next line.
		ApiServer.Endpoint goods = StandIns.swap("getGoodsByCatalog", null);
		try {
			// Goods come in while the shelf is open: a later page tells of 72, one page more.
			StandIns.swap("getGoodsByCatalog", q -> goods.answer(q).replace("\"total\":60,", "\"total\":72,"));
			swipe(shelf, 300, 20);
			swipe(shelf, 300, 20);
			until(() -> grid(shelf, 3).getAdapter() != null);
			assertEquals(6, pages.getChildCount());

			// None left: the refreshed shelf is empty, with no network error.
			StandIns.swap("getGoodsByCatalog", q -> "{\"result\":{\"resultCode\":0},\"data\":{\"total\":0,\"offset\":0,\"goods_list\":[]}}");
			ShadowToast.reset();
			((CommonHeaderView) shelf.findViewById(R.id.common_header_view)).getItemByIndex(5).performClick();
			until(() -> shelf.findViewById(R.id.product_progress).getVisibility() != View.VISIBLE);
			assertEquals(0, pages.getChildCount());
			// An empty answer clears every page and shows no toast.
			assertNull(ShadowToast.getLatestToast());
		} finally {
			StandIns.swap("getGoodsByCatalog", goods);
		}
	}

	@Test
	public void shelfSortsByTimeOrLikesAndSwitchesType() throws Exception {
		ProductsActivity shelf = openShelf();
		CommonHeaderView header = shelf.findViewById(R.id.common_header_view);
		// Header item 3 (sort by time) is selected at first, and items 3, 4 and 5 behave as a
		// group where one is selected.
		assertTrue(header.getItemByIndex(3).isSelected());

		header.getItemByIndex(4).performClick();
		loaded(shelf);
		assertTrue(header.getItemByIndex(4).isSelected());
		assertFalse(header.getItemByIndex(3).isSelected());
		assertFalse(header.getItemByIndex(5).isSelected());
		for (int i = 1; i < 12; i++) {
			assertTrue(item(shelf, 0, i - 1).getLike_degree() >= item(shelf, 0, i).getLike_degree());
		}
		// Sorting by likes must also hold across the boundary from page 0 to page 1.
		assertTrue(item(shelf, 0, 11).getLike_degree() >= item(shelf, 1, 0).getLike_degree());

		header.getItemByIndex(3).performClick();
		loaded(shelf);
		assertTrue(header.getItemByIndex(3).isSelected());
		assertFalse(header.getItemByIndex(4).isSelected());
		assertEquals(60, item(shelf, 0, 0).getId());

		// The bottom tabs switch the goods type, and each switch reloads from page 0.
		shelf.findViewById(R.id.product_bottom_show).performClick();
		loaded(shelf);
		assertTrue(shelf.findViewById(R.id.product_bottom_show).isSelected());
		assertFalse(shelf.findViewById(R.id.product_bottom_new).isSelected());
		assertEquals(120, item(shelf, 0, 0).getId()); // the "show" goods are 61..120
		shelf.findViewById(R.id.product_bottom_new).performClick();
		loaded(shelf);
		assertEquals(60, item(shelf, 0, 0).getId());
	}

	@Test
	public void shelfCategoryRefreshGuideAndHome() throws Exception {
		ProductsActivity shelf = openShelf();
		ScrollLayout pages = shelf.findViewById(R.id.product_show_grid_view);
		CommonHeaderView header = shelf.findViewById(R.id.common_header_view);

		chooseCategory(shelf, 0); // category 1: 18 goods
		// Eighteen goods make two pages, 12 + 6.
		assertEquals(2, pages.getChildCount());
		assertEquals(6, grid(shelf, 1).getAdapter().getCount());
		// Position 7 is the "all" entry, sent as category id 0.
		chooseCategory(shelf, 7); // the "all" footer
		assertEquals(5, pages.getChildCount());

		swipe(shelf, 300, 20);
		until(() -> grid(shelf, 2).getAdapter() != null);
		GridView before = grid(shelf, 0);
		// Refresh goes back to screen 0 and builds new grids, so the GridView instance changes.
		header.getItemByIndex(5).performClick(); // refresh
		assertEquals(0, pages.getCurScreen());
		loaded(shelf);
		assertTrue(before != grid(shelf, 0));
		assertEquals(5, pages.getChildCount());

		// Header place 7 opens the guide.
		tapPlace(shelf, 7);
		assertEquals(NewPlayGuideActivity.class.getName(), started(shelf).getComponent().getClassName());
		// Back from the shelf starts home with CLEAR_TOP. Header item 1 finishes the shelf.
		shelf.onBackPressed();
		Intent home = started(shelf);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		header.getItemByIndex(1).performClick();
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void pageDialogJumpsAndLoadsAroundTheDestination() throws Exception {
		ProductsActivity shelf = openShelf();
		ScrollLayout pages = shelf.findViewById(R.id.product_show_grid_view);
		Dialog dialog = pageDialog(shelf);
		EditText page = dialog.findViewById(R.id.product_page_edit);
		// The page field starts at "1", and next adds one.
		assertEquals("1", page.getText().toString());
		dialog.findViewById(R.id.product_page_next).performClick();
		assertEquals("2", page.getText().toString());

		page.setText("9");
		dialog.findViewById(R.id.product_page_ok).performClick();
		// A page past the last one keeps the dialog open and the toast names the last page, 5.
		assertTrue(dialog.isShowing());
		assertEquals(shelf.getString(R.string.right_page) + 5 + shelf.getString(R.string.page),
				ShadowToast.getTextOfLatestToast());

		page.setText("4");
		dialog.findViewById(R.id.product_page_ok).performClick();
		assertFalse(dialog.isShowing());
		// Page 4 is screen 3 (counting from zero). Page 0 is freed and screens 2 and 4 load.
		// Screen 3 starts with id 60 - 3 * 12 = 24.
		assertEquals(3, pages.getCurScreen());
		assertNull(grid(shelf, 0).getAdapter());
		until(() -> grid(shelf, 2).getAdapter() != null && grid(shelf, 4).getAdapter() != null);
		assertEquals(24, item(shelf, 3, 0).getId());

		// A category of two pages: the jump must not reach for pages that are not there.
		chooseCategory(shelf, 0);
		dialog = pageDialog(shelf);
		((EditText) dialog.findViewById(R.id.product_page_edit)).setText("2");
		dialog.findViewById(R.id.product_page_ok).performClick();
		assertEquals(1, pages.getCurScreen());
		assertEquals(6, grid(shelf, 1).getAdapter().getCount());
	}

	// ---------------- detail ----------------

	@Test
	public void detailShowsTheGoodAndPagesItsComments() throws Exception {
		ProductsActivity shelf = openShelf();
		ProductDetailActivity detail = openDetail(shelf, 0); // good 60 has 30 comments
		Goods good = item(shelf, 0, 0);
		assertEquals(good.getName(), text(detail, R.id.product_detail_name));
		assertEquals("(" + good.getLike_degree() + ")", text(detail, R.id.product_detail_good_num));
		assertEquals("(30)", text(detail, R.id.product_detail_comment_num));
		DynamicListView list = detail.findViewById(R.id.product_detail_comment_view);
		// The first load shows 20 of the 30 comments, and the footer spinner stays visible.
		assertEquals(20, comments(list).getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.load_progress).getVisibility());

		list.onScroll(list, 15, 7, 22); // the list scrolled down to its footer (position 21)
		// Scroll state idle with the footer in view starts the next load.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		until(() -> comments(list).getCount() == 30);
		// Once all 30 are loaded, the footer is removed.
		assertEquals(0, list.getFooterViewsCount()); // all loaded
		assertEquals("Comment 1 on " + good.getName(), comment(list, 29)); // oldest last
	}

	@Test
	public void likesByButtonHeartOrDoubleTapAndBackUpdatesTheShelf() throws Exception {
		ProductsActivity shelf = openShelf();
		ProductDetailActivity detail = openDetail(shelf, 1);
		int likes = item(shelf, 0, 1).getLike_degree();

		detail.findViewById(R.id.product_detail_bottom_good_btn).performClick();
		until(() -> text(detail, R.id.product_detail_good_num).equals("(" + (likes + 1) + ")"));
		// The first like raises the count by one and thanks the user.
		assertEquals(detail.getString(R.string.thanks_for_pop), toast());

		ListView list = detail.findViewById(R.id.product_detail_comment_view);
		list.findViewById(R.id.product_detail_good_img).performClick();
		// The heart in the list header, pressed after a like, only answers with has_pop.
		until(() -> detail.getString(R.string.has_pop).equals(toast()));
		ShadowToast.reset();
		View image = list.findViewById(R.id.product_detail_img);
		image.performClick();
		Thread.sleep(150); // a finger's second tap comes a little after the first
		image.performClick();
		// A double tap on the image tries to like again. It gets has_pop and leaves the count
		// unchanged.
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(detail.getString(R.string.has_pop), toast());
		assertEquals("(" + (likes + 1) + ")", text(detail, R.id.product_detail_good_num));

		detail.onBackPressed();
		// Back returns RESULT_OK with the shelf index, and the shelf uses it to update that good's
		// like count.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(1, result.getIntExtra("index", -1));
		shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, result);
		assertEquals(likes + 1, item(shelf, 0, 1).getLike_degree());
	}

	// ---------------- comment ----------------

	@Test
	public void commentIsSentOnceAndTheDetailReloads() throws Exception {
		ProductsActivity shelf = openShelf();
		ProductDetailActivity detail = openDetail(shelf, 2);
		DynamicListView list = detail.findViewById(R.id.product_detail_comment_view);
		int before = comments(list).getCount();

		detail.findViewById(R.id.product_detail_bottom_comment_btn).performClick();
		Intent open = started(detail);
		// The comment page gets the good's id in the "goodsId" extra.
		assertEquals(item(shelf, 0, 2).getId(), open.getIntExtra("goodsId", 0));
		ProductCommentActivity comment = Robolectric.buildActivity(ProductCommentActivity.class, open).setup().get();
		EditText edit = comment.findViewById(R.id.product_comment_edittext);
		// Header item 7 sends the comment.
		View done = ((CommonHeaderView) comment.findViewById(R.id.common_header_view)).getItemByIndex(7);
		// The field starts out holding the hint text. That text, like whitespace alone, counts as
		// empty and is refused.
		assertEquals(comment.getString(R.string.comment_msg), edit.getText().toString());
		done.performClick(); // the untouched hint
		assertEquals(comment.getString(R.string.nonull), toast());
		edit.setText("   ");
		done.performClick();
		assertEquals(comment.getString(R.string.nonull), toast());

		// The uptime makes the text different on each run, since the server refuses the same text
		// twice from one device.
		String words = "Lovely colour " + SystemClock.uptimeMillis();
		edit.setText(words);
		done.performClick();
		until(comment::isFinishing);
		assertEquals(comment.getString(R.string.comment_sucess), toast());
		assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
		// Once a comment has been sent, a further press only shows hassend.
		done.performClick(); // sent once only
		assertEquals(comment.getString(R.string.hassend), toast());

		shadowOf(detail).receiveResult(open, Activity.RESULT_OK, null);
		// The reload shows the first page newest first, capped at 20 rows.
		until(() -> comments(list).getCount() == Math.min(before + 1, 20));
		assertEquals(words, comment(list, 0));
		// The same text again from this device is refused by the server.
		ProductCommentActivity again = Robolectric.buildActivity(ProductCommentActivity.class, open).setup().get();
		((EditText) again.findViewById(R.id.product_comment_edittext)).setText(words);
		// Reset so the wait below only ends on a new toast.
		ShadowToast.reset();
		((CommonHeaderView) again.findViewById(R.id.common_header_view)).getItemByIndex(7).performClick();
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(again.getString(R.string.hassend), toast());
		assertFalse(again.isFinishing());

		// A post that fails keeps the typed words.
		EditText typed = again.findViewById(R.id.product_comment_edittext);
		typed.setText("Second thoughts");
		// Points requests at a loopback address where nothing is expected to answer, so the post
		// fails.
		ConnectionUtils.prefix = "http://127.0.0.1:1/";
		ShadowToast.reset();
		((CommonHeaderView) again.findViewById(R.id.common_header_view)).getItemByIndex(7).performClick();
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(again.getString(R.string.comment_error), toast());
		assertEquals("Second thoughts", typed.getText().toString());
	}

	// ---------------- helpers ----------------

	/** Home's products circle, then the shelf it starts, loaded. */
	private ProductsActivity openShelf() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View area = home.findViewById(R.id.home_area_click_view);
		// Draws the view once before its p_centerX, p_centerY and p_radius fields are read.
		area.draw(new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888)));
		float x = (Float) ReflectionHelpers.getField(area, "p_centerX");
		float y = (Float) ReflectionHelpers.getField(area, "p_centerY");
		float r = (Float) ReflectionHelpers.getField(area, "p_radius") / 2;
		// The tap is offset by half the radius on both axes, up and left of the centre. That is
		// about 0.71 radius from the centre, inside the circle.
		tap(area, x - r, y - r);
		Intent next = started(home);
		assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
		ProductsActivity shelf = Robolectric.buildActivity(ProductsActivity.class, next).setup().get();
		// Returns only after the first load, so callers can read page 0 at once.
		loaded(shelf);
		return shelf;
	}

	private ProductDetailActivity openDetail(ProductsActivity shelf, int position) throws Exception {
		View cell = grid(shelf, 0).getChildAt(position);
		int[] at = new int[2];
		cell.getLocationInWindow(at);
		// The tap goes to the activity at window coordinates, so it passes through the
		// ScrollLayout's touch handling as a finger's would.
		tap(shelf, at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2);
		Intent open = started(shelf);
		assertEquals(ProductDetailActivity.class.getName(), open.getComponent().getClassName());
		// The detail page gets the whole good as a serializable extra.
		assertEquals(item(shelf, 0, position).getId(), ((Goods) open.getSerializableExtra("goods")).getId());
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, open).setup().get();
		// The detail page is ready once its progress view is hidden.
		until(() -> detail.findViewById(R.id.progress_detail).getVisibility() != View.VISIBLE);
		return detail;
	}

	private void chooseCategory(ProductsActivity shelf, int position) throws Exception {
		((CommonHeaderView) shelf.findViewById(R.id.common_header_view)).getItemByIndex(2).performClick();
		// Header item 2 opens the category list for a result.
		Intent open = shadowOf(shelf).getNextStartedActivityForResult().intent;
		ProductsCategoryActivity category = Robolectric.buildActivity(ProductsCategoryActivity.class, open).setup().get();
		ListView list = category.findViewById(R.id.product_category_list);
		// Runs layout so the list has child views to click.
		layout();
		list.performItemClick(list.getChildAt(position), position, 0);
		assertTrue(category.isFinishing());
		// Positions 0 to 6 send category ids 1 to 7, and position 7 sends 0.
		assertEquals(position == 7 ? 0 : position + 1, shadowOf(category).getResultIntent().getIntExtra("categoryId", -1));
		// Hands the category page's result back to the shelf, which then reloads.
		shadowOf(shelf).receiveResult(open, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		loaded(shelf);
	}

	private Dialog pageDialog(ProductsActivity shelf) {
		// Header place 6 opens the page dialog.
		tapPlace(shelf, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Taps a header place where it shows on the screen. */
	private static void tapPlace(ProductsActivity shelf, int index) {
		View place = ((CommonHeaderView) shelf.findViewById(R.id.common_header_view)).getItemByIndex(index);
		int[] at = new int[2];
		// Window coordinates, because the tap is sent to the activity and not to the view.
		place.getLocationInWindow(at);
		tap(shelf, at[0] + place.getWidth() / 2, at[1] + place.getHeight() / 2);
	}

	private static void loaded(ProductsActivity shelf) throws Exception {
		// The shelf has loaded once its progress view is hidden and page 0 has an adapter. The
		// following layout lets the new pages measure and draw.
		until(() -> shelf.findViewById(R.id.product_progress).getVisibility() != View.VISIBLE);
		assertNotNull(grid(shelf, 0).getAdapter());
		layout();
	}

	private static GridView grid(ProductsActivity shelf, int page) {
		ScrollLayout pages = shelf.findViewById(R.id.product_show_grid_view);
		// Each ScrollLayout child is one page that holds one grid.
		return pages.getChildAt(page).findViewById(R.id.grid_view_item_grid);
	}

	private static Goods item(ProductsActivity shelf, int page, int position) {
		return (Goods) grid(shelf, page).getAdapter().getItem(position);
	}

	private static ListAdapter comments(ListView list) {
		// The detail list has header and footer views, so its adapter is a HeaderViewListAdapter
		// around the comment adapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String comment(ListView list, int position) {
		// Builds a fresh row for the position without needing the list to lay it out.
		View row = comments(list).getView(position, null, list);
		return ((TextView) row.findViewById(R.id.product_detail_comment_text)).getText().toString();
	}

	private static String toast() {
		// Toasts use a custom view whose text is in map_sign_result_text. This throws if no toast
		// has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.map_sign_result_text)).getText().toString();
	}

	private static Intent started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	/** Lets the frames run: layout, drawing, scroll animations. */
	private static void layout() {
		// Advances the main looper's clock by a second, so layout passes, drawing and scroll
		// animations finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** Waits for the worker threads, delivering their results on the main looper. */
	private static void until(BooleanSupplier done) throws Exception {
		// Each round sleeps 20 ms of real time for the worker threads, then advances the looper by
		// 50 ms so their posted results run. After 400 rounds the final assert fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.getAsBoolean());
	}

	private static void tap(Object target, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(target, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down, and the looper then advances half a second so
		// the click handling posted by the tap runs.
		touch(target, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A quick horizontal drag across the middle of the shelf's pages. */
	private static void swipe(ProductsActivity shelf, float fromX, float toX) {
		fling(shelf, fromX, toX);
		// Layout lets the page scroll settle and any replies that arrive be delivered.
		layout();
	}

	/** The drag alone, with no frame or reply run after it. */
	private static void fling(ProductsActivity shelf, float fromX, float toX) {
		View pages = shelf.findViewById(R.id.product_show_grid_view);
		int[] at = new int[2];
		pages.getLocationInWindow(at);
		// Every event is at the vertical middle of the pages.
		float y = at[1] + pages.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Five moves, 16 ms apart, spread evenly from start to end. For 300 to 20 they fall at
		// 244, 188, 132, 76 and 20, and the up event follows at 96 ms.
		for (int i = 1; i <= 5; i++) {
			shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 5, y, 0));
		}
		shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 96, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static void touch(Object target, MotionEvent event) {
		// Activities get the event through their own dispatch, and any other target is treated as
		// a View.
		if (target instanceof Activity) {
			((Activity) target).dispatchTouchEvent(event);
		} else {
			((View) target).dispatchTouchEvent(event);
		}
	}
}
