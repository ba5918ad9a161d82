/*
 * Robolectric tests that open each picture effect page on a generated photo, drive its controls,
 * and check both the bitmaps it produces and how the application's shared edit state changes.
 * open() puts the photo into the application's PictureEditData before the page is built. done()
 * presses the page's done button and checks that exactly one PictureHistory step was added and
 * that a new result bitmap was set. Work done on other threads and posted back to the main looper
 * is awaited with waitFor(). Private fields of pages and layers are read through field().
 * brightness() and noise() turn pixels into numbers that the assertions compare.
 */
package com.zenvomex.magic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.base.PictureEditData;
import com.zenvomex.magic.base.PictureHistory;
import com.zenvomex.magic.common.BottomNavigationAdapter;
import com.zenvomex.magic.common.ConnectionHelper;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.common.Goods;
import com.zenvomex.magic.common.HorizontalListView;
import com.zenvomex.magic.common.HorizontalListViewStandard;
import com.zenvomex.magic.common.NavigationBarItem;
import com.zenvomex.magic.common.Utils;
import com.zenvomex.magic.content.MagicDB;
import com.zenvomex.magic.picture.PictureEditBeautifyActivity;
import com.zenvomex.magic.picture.PictureEffectFilterActivity;
import com.zenvomex.magic.picture.PictureEffectFrameActivity;
import com.zenvomex.magic.picture.PictureEffectTextActivity;
import com.zenvomex.magic.picture.PictureTrialAssemblyActivity;
import com.zenvomex.magic.picture.core.Layer;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.core.PictureConfig;
import com.zenvomex.magic.picture.core.TextLayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.ApiServer;

/**
 * The editor's effect pages (beautify, filters, frames, text, trial assembly), the photo preview
 * before editing, and the pixel rules of the jhlabs filters the effects run.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureEffectsTest {

	private MagicApplication app;
	private PictureEditData data;
	private PictureHistory history;

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted, so code that checks storage state finds it
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sends every HTTP request built from ConnectionUtils.prefix to the local ApiServer for
		// this test.
		ConnectionUtils.prefix = ApiServer.shared().url();
		StandIns.nativeLookupsOnMainThread();
		// The pages under test use these same application objects, so the assertions see every
		// change the pages make to the edit data and the history.
		app = (MagicApplication) RuntimeEnvironment.getApplication();
		data = app.getPictureEditData();
		history = app.getPictureHistory();
	}

	/** A 120x90 photo with mid-tone, noisy pixels. */
	private static Bitmap photo() {
		// The pixel at index i gets the value v = 60 + (i * 7919 % 97) + (i % w). The modulo term
		// jumps from one pixel to the next and gives the noise, and i % w adds a left-to-right
		// ramp. For i = 1: 7919 % 97 = 62, so v = 60 + 62 + 1 = 123, which gives red 123, green
		// 103, blue 83.
		int w = 120, h = 90;
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			int v = 60 + (i * 7919 % 97) + (i % w);
			// Alpha is forced opaque, and green and blue are red minus 20 and minus 40.
			px[i] = 0xff000000 | v << 16 | (v - 20) << 8 | (v - 40);
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		// Reads the whole bitmap row by row with a stride of one width, so index y * width + x
		// holds pixel (x, y).
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	/** Mean of the red channel. */
	private static double brightness(Bitmap b) {
		// Adds up the red byte of every ARGB pixel and divides by the pixel count.
		double sum = 0;
		for (int p : pixels(b)) {
			sum += p >> 16 & 0xff;
		}
		return sum / (b.getWidth() * b.getHeight());
	}

	/** Mean difference of the red channel between horizontal neighbours. */
	private static double noise(Bitmap b) {
		int[] px = pixels(b);
		double sum = 0;
		// The loop starts at 1 and pairs each pixel with the one before it in row-major order, so
		// the last pixel of a row is also paired with the first pixel of the next row. The sum is
		// divided by the pixel count, not the pair count, so the result is only comparable between
		// bitmaps of the same size.
		for (int i = 1; i < px.length; i++) {
			sum += Math.abs((px[i] >> 16 & 0xff) - (px[i - 1] >> 16 & 0xff));
		}
		return sum / px.length;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		// Walks up from the runtime class, because private fields are only found on the class that
		// declares them. The first class that declares the name wins, and the search ends at
		// Object.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// The cast is unchecked, so a wrong type only shows up as a ClassCastException
				// where the caller assigns the result.
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void idle() {
		// Runs every task that is due now on the main looper, including results that worker
		// threads have posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for worker threads (EffectPump, HTTP, AQuery) that post to the main looper. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 1000 times, idling before each check so that posted results are delivered,
		// and sleeps 10 ms between tries. That is roughly ten seconds of real time before fail().
		for (int i = 0; i < 1000; i++) {
			idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the meta state is 0. The event is
		// recycled once it has been dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View v, float x, float y) {
		// Down and up at one point, with no move in between, which views treat as a click.
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static List<Layer> layers(LayerView v) throws Exception {
		// Returns the LayerView's own list, not a copy, so its size and order show layers added
		// later.
		return field(v, "mLayers");
	}

	private <T extends Activity> T open(Class<T> page) {
		// The photo is stored before the activity is built, so the lifecycle callbacks that
		// setup() runs (create, start, resume, visible) already find it.
		data.setOriginalBitmap(photo());
		return Robolectric.buildActivity(page).setup().get();
	}

	/** Done merges the page into one new history step that becomes the edit result. */
	private Bitmap done(Activity page) {
		// Taken before the click so that afterwards the test can prove a new step and a different
		// bitmap.
		int steps = history.getRecordCount();
		Bitmap before = data.getCurrentResultBitmap();
		// The header button the page registered under the done action id.
		page.findViewById(R.id.common_header_view).findViewWithTag(R.drawable.btn_done_selector).performClick();
		// The page must finish itself, add exactly one history record, and leave a result that is
		// a new, unrecycled bitmap.
		assertTrue(page.isFinishing());
		assertEquals(steps + 1, history.getRecordCount());
		Bitmap result = data.getCurrentResultBitmap();
		assertNotSame(before, result);
		assertFalse(result.isRecycled());
		return result;
	}

	@Test
	public void beautifyWhitensAndBuffsAtSliderStrength() throws Exception {
		PictureEditBeautifyActivity page = open(PictureEditBeautifyActivity.class);
		// Kept so the test can later check that the "original" button shows exactly this instance.
		Bitmap task = data.getTaskBitmapWithAlpha();
		Layer bg = field(page, "bgLayerComposite");
		// On opening, both effects run at 50 on the task picture.
		waitFor(() -> field(page, "resultBitmap") != null);
		Bitmap half = bg.getLayerBitmap();
		assertNotSame(task, half);
		// Whitening must raise mean red by more than 5, and buffing must lower the neighbour
		// difference.
		assertTrue(brightness(half) > brightness(task) + 5);
		assertTrue(noise(half) < noise(task));

		SeekBar bar = (SeekBar) page.findViewById(R.id.picture_beautify_seek_bar);
		// SeekBar.setProgress does not call onStopTrackingTouch, so the page's listener is taken
		// from the bar's private field and called directly, as if a finger had lifted.
		SeekBar.OnSeekBarChangeListener slider = field(bar, "mOnSeekBarChangeListener");
		bar.setProgress(100);
		slider.onStopTrackingTouch(bar);
		// Waits for a different bitmap instance, which is the sign that the rerun at 100 has
		// finished.
		waitFor(() -> bg.getLayerBitmap() != half);
		Bitmap white = bg.getLayerBitmap();
		assertTrue(brightness(white) > brightness(half) + 5);

		page.findViewById(R.id.picture_beautify_buffing).performClick();
		// Changing to buffing puts the bar back at 50.
		assertEquals(50, bar.getProgress());
		bar.setProgress(100);
		slider.onStopTrackingTouch(bar);
		waitFor(() -> bg.getLayerBitmap() != white);
		assertTrue(noise(bg.getLayerBitmap()) < noise(white));

		// Holding "original" shows the untouched picture; letting go shows the result again.
		View original = page.findViewById(R.id.picture_beautify_original);
		Bitmap result = bg.getLayerBitmap();
		touch(original, MotionEvent.ACTION_DOWN, 1, 1);
		// While pressed, the layer shows the very task bitmap (the same instance), not a copy.
		assertSame(task, bg.getLayerBitmap());
		touch(original, MotionEvent.ACTION_UP, 1, 1);
		assertSame(result, bg.getLayerBitmap());

		Bitmap merged = done(page);
		// Sizes are compared as "WxH" strings, so a failure reports both dimensions together.
		assertEquals(task.getWidth() + "x" + task.getHeight(), merged.getWidth() + "x" + merged.getHeight());
	}

	@Test
	public void beautifyBlursAroundRoundOrRectFocus() throws Exception {
		PictureEditBeautifyActivity page = open(PictureEditBeautifyActivity.class);
		waitFor(() -> field(page, "resultBitmap") != null);
		Bitmap sharp = field(page, "resultBitmap");
		LayerView view = (LayerView) page.findViewById(R.id.picture_beautify_layer_view);
		// The blur layer exists before the blur button is pressed. Pressing it adds the layer to
		// the view.
		Layer blurLayer = field(page, "blurLayer");

		page.findViewById(R.id.picture_beautify_blur).performClick();
		// The strength bar is disabled while blur is the chosen effect.
		assertFalse(page.findViewById(R.id.picture_beautify_seek_bar).isEnabled());
		waitFor(() -> view.isContainLayer(blurLayer));
		Bitmap blurred = blurLayer.getLayerBitmap();
		assertEquals(sharp.getWidth(), blurred.getWidth());
		// The blurred copy keeps the same width and must have less than half the noise of the
		// sharp result.
		assertTrue(noise(blurred) < noise(sharp) / 2);

		// rootView holds the shape chooser with rect, round and cancel. Each of these choices
		// closes it, so the blur button is pressed again before every choice.
		View pop = field(page, "rootView");
		pop.findViewById(R.id.templet_xuhua_rect).performClick();
		assertFalse((Boolean) field(blurLayer, "mRound"));
		page.findViewById(R.id.picture_beautify_blur).performClick();
		pop.findViewById(R.id.templet_xuhua_round).performClick();
		assertTrue((Boolean) field(blurLayer, "mRound"));
		page.findViewById(R.id.picture_beautify_blur).performClick();
		pop.findViewById(R.id.templet_xuhua_cancle).performClick();
		// Cancel takes the blur layer out of the view, and choosing round afterwards puts it back.
		assertFalse(view.isContainLayer(blurLayer));
		page.findViewById(R.id.picture_beautify_blur).performClick();
		pop.findViewById(R.id.templet_xuhua_round).performClick();
		assertTrue(view.isContainLayer(blurLayer));

		Bitmap merged = done(page);
		assertEquals(sharp.getWidth() + "x" + sharp.getHeight(), merged.getWidth() + "x" + merged.getHeight());
	}

	@Test
	public void filtersShowThreeTabsOfRoundedThumbnailsAndPreviewATap() throws Exception {
		PictureEffectFilterActivity page = open(PictureEffectFilterActivity.class);
		Bitmap original = data.getTaskBitmap();
		ViewGroup bar = (ViewGroup) page.findViewById(R.id.picture_effect_bottom_bar);
		// Thumbnails are rounded only with a radius above zero: 5dp.
		assertEquals(Math.round(5 * page.getResources().getDisplayMetrics().density),
				PictureConfig.getDefaultCornerRadius());
		// Each tab click must select the tab and put a new list into the bar's first child, so the
		// row is looked up again on every pass.
		int[] tabs = { R.id.picture_effect_changjing, R.id.picture_effect_yishu, R.id.picture_effect_fugu };
		for (int tab : tabs) {
			page.findViewById(tab).performClick();
			assertTrue(page.findViewById(tab).isSelected());
			HorizontalListView list = (HorizontalListView) bar.getChildAt(0);
			ViewGroup row = (ViewGroup) list.getChildAt(0);
			assertEquals(6, row.getChildCount());
			// Thumbnails are made on other threads, so the test waits until all six are ARGB_8888
			// bitmap drawables.
			waitFor(() -> {
				for (int i = 0; i < 6; i++) {
					ImageView img = (ImageView) row.getChildAt(i).findViewById(R.id.templet_bottom_nav_img);
					if (!(img.getDrawable() instanceof BitmapDrawable)
							|| ((BitmapDrawable) img.getDrawable()).getBitmap().getConfig() != Bitmap.Config.ARGB_8888)
						return false;
				}
				return true;
			});
		}
		// The fifth entry (index 4) of the last tab shown is the traditional filter.
		assertEquals(page.getString(R.string.filter_chuan_tong),
				((TextView) ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getChildAt(4)
						.findViewById(R.id.templet_bottom_nav_tv)).getText());

		// A tap on "traditional" previews its warm tint: red x1.01, green x1.16, blue x0.64.
		ViewGroup row = (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
		row.getChildAt(4).findViewById(R.id.templet_bottom_nav_img).performClick();
		Layer preview = field(page, "previewLayer");
		waitFor(() -> preview.getLayerBitmap() != original);
		Bitmap tinted = preview.getLayerBitmap();
		int o = original.getPixel(10, 10), t = tinted.getPixel(10, 10);
		// Each channel is multiplied and then truncated by the int cast, and only green is capped
		// at 255. At pixel (10, 10) the photo is red 109, green 89, blue 69, so the expected tint
		// is 110, 103 and 44.
		assertEquals((int) ((o >> 16 & 0xff) * (1 + 0.01f)), t >> 16 & 0xff);
		assertEquals(Math.min(255, (int) ((o >> 8 & 0xff) * (1 + 0.16f))), t >> 8 & 0xff);
		assertEquals((int) ((o & 0xff) * (1 - 0.36f)), t & 0xff);

		// Done must keep the previewed bitmap itself as the result, not render it again.
		assertSame(tinted, done(page));
	}

	@Test
	public void framesListThirtyAndDoneMergesAtFrameSize() throws Exception {
		PictureEffectFrameActivity page = open(PictureEffectFrameActivity.class);
		HorizontalListView list = (HorizontalListView) page.findViewById(R.id.picture_frame_bottom_nav_list);
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// All thirty frames sit in one row, and the first is labelled with frame_bian_qian.
		assertEquals(30, row.getChildCount());
		assertEquals(page.getString(R.string.frame_bian_qian),
				((TextView) row.getChildAt(0).findViewById(R.id.templet_bottom_nav_tv)).getText());

		Layer frame = field(page, "frameLayer");
		// No frame is chosen on opening.
		assertNull(frame.getLayerBitmap());
		// Item 9 must load frame_b_huwai at the decoded resource's own size.
		row.getChildAt(9).performClick();
		Bitmap huwai = frame.getLayerBitmap();
		Bitmap expected = BitmapFactory.decodeResource(page.getResources(), R.drawable.frame_b_huwai);
		assertEquals(expected.getWidth() + "x" + expected.getHeight(), huwai.getWidth() + "x" + huwai.getHeight());
		assertEquals(expected.getPixel(1, 1), huwai.getPixel(1, 1));
		// An unsigned shift by 24 gives the alpha byte. The centre of the frame must be fully
		// transparent so the photo shows through.
		assertEquals(0, huwai.getPixel(huwai.getWidth() / 2, huwai.getHeight() / 2) >>> 24);
		// Another frame replaces the first, which is freed.
		row.getChildAt(3).performClick();
		assertTrue(huwai.isRecycled());

		Bitmap merged = done(page);
		// The merged result takes the frame's size, not the photo's.
		assertEquals(expected.getWidth() + "x" + expected.getHeight(), merged.getWidth() + "x" + merged.getHeight());
	}

	@Test
	public void textAddsABubbleLayerPerTapHoldingTypedText() throws Exception {
		PictureEffectTextActivity page = open(PictureEffectTextActivity.class);
		Bitmap task = data.getTaskBitmap();
		LayerView view = (LayerView) page.findViewById(R.id.picture_special_efficiency_preview);
		ViewGroup row = (ViewGroup) ((HorizontalListView) page.findViewById(R.id.picture_special_bottom_nav_list)).getChildAt(0);
		// Eight bubble styles, with the first one selected on opening.
		assertEquals(8, row.getChildCount());
		assertTrue(row.getChildAt(0).findViewById(R.id.templet_bottom_nav_img).isSelected());

		int before = layers(view).size();
		row.getChildAt(2).findViewById(R.id.templet_bottom_nav_img).performClick();
		row.getChildAt(5).findViewById(R.id.templet_bottom_nav_img).performClick();
		// Each tap adds its own layer. textLayer points to the latest one, which is last in the
		// list.
		assertEquals(before + 2, layers(view).size());
		TextLayer bubble = field(page, "textLayer");
		assertSame(bubble, layers(view).get(before + 1));
		Bitmap big = BitmapFactory.decodeResource(page.getResources(), R.drawable.bg_text_big_5);
		// The bubble takes its width from the large background of style 5 and its text colour from
		// PictureConfig.textbgs[5].
		assertEquals(big.getWidth(), bubble.getLayerBitmap().getWidth());
		assertEquals(PictureConfig.textbgs[5].getTextColor(), ((Paint) field(bubble, "mTextPaint")).getColor());

		// A tap on the bubble asks for its text.
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
		// The prompt's content view is the EditText that the typed text goes into.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Hello");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, so the typed text reaches the layer.
		idle();
		assertEquals("Hello", field(bubble, "mText"));

		Bitmap merged = done(page);
		assertEquals(task.getWidth() + "x" + task.getHeight(), merged.getWidth() + "x" + merged.getHeight());
	}

	@Test
	public void trialAssemblyListsAccessoriesCachesThemAndAddsAMovableSticker() throws Exception {
		PictureTrialAssemblyActivity page = open(PictureTrialAssemblyActivity.class);
		Bitmap task = data.getTaskBitmap();
		// Both are the adapters' live lists, filled later when the server replies arrive.
		ArrayList<NavigationBarItem> zz = ((BottomNavigationAdapter) field(page, "zzAdapter")).getData();
		ArrayList<NavigationBarItem> tj = ((BottomNavigationAdapter) field(page, "tjAdapter")).getData();
		// The server's answers are kept per tab in the database; recommended ones by popularity.
		MagicDB db = MagicDB.getInstance();
		waitFor(() -> zz.size() == 6 && db.getAccessoriesTempUrls(page, null, 3) != null
				&& db.getAccessoriesTempUrls(page, null, 2) != null);
		ArrayList<Goods> cached = db.getAccessoriesTempUrls(page, null, 3);
		// Type 3 holds the recommended goods: five, cached in descending like_degree.
		assertEquals(5, cached.size());
		// The recommended list stays empty until its tab is chosen.
		assertEquals(0, tj.size());
		for (int i = 1; i < cached.size(); i++) {
			assertTrue(cached.get(i - 1).getLike_degree() >= cached.get(i).getLike_degree());
		}
		ViewGroup bar = (ViewGroup) page.findViewById(R.id.picture_assembly_bottom_bar);
		page.findViewById(R.id.picture_assembly_tuijian).performClick();
		// Choosing the recommended tab fills it from the cache in the cached order and puts a
		// five-item list in the bar.
		assertEquals(cached.get(0).getPreview_image(), tj.get(0).getImgUrl());
		assertTrue(page.findViewById(R.id.picture_assembly_tuijian).isSelected());
		assertEquals(5, ((HorizontalListViewStandard) bar.getChildAt(0)).getChildCount());
		page.findViewById(R.id.picture_assembly_zhzh).performClick();
		HorizontalListViewStandard lv = (HorizontalListViewStandard) bar.getChildAt(0);
		// Switching tabs replaces the bar's list, so it is looked up again.
		assertEquals(6, lv.getChildCount());

		// A tap on an accessory whose image is cached adds it as a sticker that a drag moves.
		AQuery aq = new AQuery(page);
		// The tap adds a sticker only if AQuery already holds the image, so the test waits for
		// item 1 to be cached.
		waitFor(() -> aq.getCachedImage(zz.get(1).getImgUrl()) != null);
		LayerView view = (LayerView) page.findViewById(R.id.picture_trial_layer_view);
		int before = layers(view).size();
		View item = lv.getChildAt(1);
		// The tap uses the list's own coordinates: the middle of item 1.
		tap(lv, item.getLeft() + item.getWidth() / 2f, item.getHeight() / 2f);
		assertEquals(before + 1, layers(view).size());
		Layer sticker = layers(view).get(before);
		// The centre of the sticker bitmap, mapped through the layer's matrix into view
		// coordinates, is where the drag starts.
		float[] c = { sticker.getLayerBitmap().getWidth() / 2f, sticker.getLayerBitmap().getHeight() / 2f };
		((Matrix) field(sticker, "mMatrix")).mapPoints(c);
		touch(view, MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(view, MotionEvent.ACTION_MOVE, c[0] + 30, c[1] + 20);
		touch(view, MotionEvent.ACTION_UP, c[0] + 30, c[1] + 20);
		float[] moved = { sticker.getLayerBitmap().getWidth() / 2f, sticker.getLayerBitmap().getHeight() / 2f };
		((Matrix) field(sticker, "mMatrix")).mapPoints(moved);
		// After a drag of (30, 20), the mapped centre must have moved by the same amount, within
		// half a pixel.
		assertArrayEquals(new float[] { c[0] + 30, c[1] + 20 }, moved, 0.5f);

		Bitmap merged = done(page);
		assertEquals(task.getWidth() + "x" + task.getHeight(), merged.getWidth() + "x" + merged.getHeight());
	}

	@Test
	public void trialAssemblyOfflineFillsTabsFromTheDatabase() throws Exception {
		// Puts one good into the database under type 2 before the page opens, so the page has
		// something to show from the database.
		ArrayList<Goods> goods = new ArrayList<Goods>();
		Goods g = new Goods();
		g.setId(7);
		g.setPreview_image("http://127.0.0.1:1/image/kept.png");
		goods.add(g);
		MagicDB.getInstance().updateAccessoriesTempUrls(app, goods, 2);
		// Points requests at a loopback address where nothing is expected to answer, so the tabs
		// can only be filled from the database.
		ConnectionUtils.prefix = "http://127.0.0.1:1/";
		PictureTrialAssemblyActivity page = open(PictureTrialAssemblyActivity.class);
		ArrayList<NavigationBarItem> sp = ((BottomNavigationAdapter) field(page, "spAdapter")).getData();
		assertEquals(1, sp.size());
		// The tab read through spAdapter holds exactly the one stored good and its image URL.
		assertEquals("http://127.0.0.1:1/image/kept.png", sp.get(0).getImgUrl());

		// A server that answers with an error body: the page keeps the kept tabs.
		ConnectionUtils.prefix = ApiServer.shared().url();
		// swap returns the endpoint it replaced. The finally block puts that endpoint back, so
		// later tests get normal answers.
		ApiServer.Endpoint recommend = StandIns.swap("getRecommendGoods", q -> "{\"error\":\"busy\"}");
		try {
			page = open(PictureTrialAssemblyActivity.class);
			// Joins every request thread that exists at this moment, so the error reply has been
			// handled before idle() delivers what was posted.
			for (Thread request : Thread.getAllStackTraces().keySet()) {
				if (request instanceof ConnectionHelper.GetThread) {
					request.join();
				}
			}
			idle();
		} finally {
			StandIns.swap("getRecommendGoods", recommend);
		}
		assertFalse(page.isFinishing());
		// After an error body the page stays open and keeps the single stored entry.
		assertEquals(1, ((BottomNavigationAdapter) field(page, "spAdapter")).getData().size());
	}

	@Test
	public void previewShowsThePhotoAndDownHandsItToTheEditor() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The photo is passed as PNG bytes in the "data" extra, and a width of 120 shows the bytes
		// were decoded.
		photo().compress(Bitmap.CompressFormat.PNG, 100, png);
		Activity page = Robolectric.buildActivity(PicturePreviewActivity.class,
				new Intent(app, PicturePreviewActivity.class).putExtra("data", png.toByteArray())).setup().get();
		ImageView shown = (ImageView) page.findViewById(R.id.picture_pre_view);
		Bitmap photo = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals(120, photo.getWidth());

		page.findViewById(R.id.button_pre_down).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		// The down button starts processing and puts the photo into the edit data as the task
		// bitmap.
		assertEquals(PictureProcessingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(120, data.getTaskBitmap().getWidth());
		// The page no longer draws a bitmap the edit data may have recycled.
		Bitmap still = shown.getDrawable() == null ? null : ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertTrue(still == null || !still.isRecycled());
		page.findViewById(R.id.button_pre_down).performClick();
		// A second press starts nothing more.
		assertNull(shadowOf(page).getNextStartedActivity());

		// An album pick comes as a content uri.
		File file = new File(app.getCacheDir(), "album.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(png.toByteArray());
		out.close();
		// The album file's path is stored on the Gallery provider class, which is registered under
		// the "gallery" authority.
		PictureEditorTest.Gallery.path = file.getPath();
		Robolectric.setupContentProvider(PictureEditorTest.Gallery.class, "gallery");
		page = Robolectric.buildActivity(PicturePreviewActivity.class, new Intent(app, PicturePreviewActivity.class)
				.putExtra("uri", Uri.parse("content://gallery/images/1"))).setup().get();
		shown = (ImageView) page.findViewById(R.id.picture_pre_view);
		// A height of 90 shows the picture was loaded through the content uri.
		assertEquals(90, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
		page.findViewById(R.id.button_pre_back).performClick();
		assertTrue(page.isFinishing());

		// A uri that no provider answers, or whose provider keeps no file path, finds no path.
		Robolectric.setupContentProvider(Documents.class, "documents");
		// "nobody" has no registered provider, and the documents provider gives only names. Both
		// must give a null path, and the preview must still get through setup().
		for (String uri : new String[] { "content://nobody/images/1", "content://documents/document/1" }) {
			assertNull(Utils.getImagePathFromUri(app, Uri.parse(uri)));
			Robolectric.buildActivity(PicturePreviewActivity.class, new Intent(app, PicturePreviewActivity.class)
					.putExtra("uri", Uri.parse(uri))).setup();
		}
	}

	/** A document picker's provider: names, no file paths. */
	public static class Documents extends PictureEditorTest.Gallery {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// The cursor has only a DISPLAY_NAME column and one row.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { "album.png" });
			return c;
		}
	}
}
