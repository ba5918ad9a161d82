/*
 * Drives the picture editor's pages under Robolectric and checks what they leave in the
 * application's shared edit data and undo history: task bitmap sizes, history record counts, and
 * which bitmap instance each layer shows. Each page test first puts an original bitmap into
 * PictureEditData, so the page it builds starts from that picture. Helpers map bitmap points to
 * view points for simulated touches and read private page fields by reflection. The last two tests
 * use LayerView and the layers directly, with no page, to pin down how merging and clipping size,
 * copy and skip bitmaps.
 */
package com.zenvomex.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.base.PictureEditData;
import com.zenvomex.magic.base.PictureHistory;
import com.zenvomex.magic.picture.PictureEditClipActivity;
import com.zenvomex.magic.picture.PictureEditRotateActivity;
import com.zenvomex.magic.picture.PictureEffectPreviewActivity;
import com.zenvomex.magic.picture.core.BackgroundLayer;
import com.zenvomex.magic.picture.core.FrameBackgroundLayer;
import com.zenvomex.magic.picture.core.FrameLayer;
import com.zenvomex.magic.picture.core.Layer;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.core.PreviewLayer;
import com.zenvomex.magic.picture.core.RotateLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The picture editor's jobs driven through its pages, and the rules the layer merge rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureEditorTest {

	/**
	 * Application-wide objects shared by every page built in a test: pictures go in and results
	 * come out through data, and history's record count shows how many edits were committed.
	 */
	private MagicApplication app;
	private PictureEditData data;
	private PictureHistory history;

	@Before
	public void setUp() {
		// A device with its sd card mounted: the undo history lives there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cast holds only while the test application is the app's MagicApplication.
		app = (MagicApplication) RuntimeEnvironment.getApplication();
		data = app.getPictureEditData();
		history = app.getPictureHistory();
	}

	/** An opaque photo, as the camera or the album gives it. */
	private static Bitmap photo(int w, int h) {
		// RGB_565 has no alpha channel, matching a camera or album picture.
		return Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field inherited from a
		// superclass throws NoSuchFieldException. The unchecked cast means a wrong T fails at the
		// caller's assignment, not here.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	private static void assertSize(int w, int h, Bitmap b) {
		// Comparing one "WxH" string makes a failure show both sides at once, e.g. expected
		// 640x480 but was 800x600.
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant. The event comes from MotionEvent's pool,
		// so it is recycled once the synchronous dispatch returns.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void drag(View v, float x, float y, float dx, float dy) {
		// The whole delta arrives in a single MOVE, so one large jump (2000 px) tests clamping in
		// one step.
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as results posted by background work.
		// Touches and clicks alone do not run them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where bitmap point (bx, by) of a w x h picture shows in a view that fits it. */
	private static float[] onView(View v, int w, int h, float bx, float by) {
		// Fit-centre mapping: scale by the tighter ratio, then centre. For a 320x240 view and a
		// 320x300 picture, s = min(1, 0.8) = 0.8 and the picture is 256 px wide with x offset 32,
		// so bitmap (160,30) lands at (160,24).
		float s = Math.min(v.getWidth() / (float) w, v.getHeight() / (float) h);
		return new float[] { (v.getWidth() - w * s) / 2 + bx * s, (v.getHeight() - h * s) / 2 + by * s };
	}

	private void assertShows(Activity editor) throws Exception {
		// Checks instance identity, not equal pixels: the editor's background layer must hold the
		// very task bitmap and be attached to the preview view.
		Layer bg = field(editor, "bgLayer");
		assertSame(data.getTaskBitmap(), bg.getLayerBitmap());
		assertTrue(((LayerView) editor.findViewById(R.id.picture_original_preview)).isContainLayer(bg));
	}

	/**
	 * Answers every query, whatever the uri or selection, with one row whose DATA column is the
	 * static path. A content-uri lookup therefore yields the file the test wrote. path must be set
	 * before the page queries.
	 */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Building the page without an intent takes the capture path; an intent with a "uri" extra
	 * takes the album path.
	 */
	@Test
	public void editorShowsCapturedAndAlbumPicture() throws Exception {
		// Capture: the camera puts the photo into the edit data, then opens the editor. A big
		// photo is scaled to 640 px and gets an alpha channel.
		data.setOriginalBitmap(photo(800, 600));
		Activity editor = Robolectric.buildActivity(PictureProcessingActivity.class).setup().get();
		// The 800x600 photo keeps its aspect when scaled to 640 wide: 600 * 640 / 800 = 480.
		assertSize(640, 480, data.getTaskBitmap());
		assertShows(editor);

		// Album pick: the editor gets the picture's content uri and loads the file itself.
		File file = new File(app.getCacheDir(), "album.png");
		FileOutputStream out = new FileOutputStream(file);
		// A real PNG on disk gives the editor a file to decode.
		photo(300, 200).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = file.getPath();
		// The authority registered here must match the one in the uri below.
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");
		Intent pick = new Intent(app, PictureProcessingActivity.class).putExtra("uri", Uri.parse("content://gallery.test/images/1"));
		editor = Robolectric.buildActivity(PictureProcessingActivity.class, pick).setup().get();
		// The album load finishes through the main looper, so this polls up to 200 times at 20 ms
		// (about 4 s), idling each time, and stops once the background layer has a bitmap.
		for (int i = 0; i < 200 && ((Layer) field(editor, "bgLayer")).getLayerBitmap() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		// 300 px is under 640, so the picture keeps its size.
		assertSize(300, 200, data.getTaskBitmap());
		assertShows(editor);
		assertFalse(editor.isFinishing());
	}

	@Test
	public void clipCropsTheMovedAreaAndResets() throws Exception {
		data.setOriginalBitmap(photo(400, 300));
		// The count is read first so the test checks only the increments its own edits add.
		int records = history.getRecordCount();
		PictureEditClipActivity clip = Robolectric.buildActivity(PictureEditClipActivity.class).setup().get();
		View lv = clip.findViewById(R.id.picture_edit_layer_view);
		// The crop area starts a tenth in from each side: (40,30)-(360,270). Moved to the
		// bottom right it stops at (80,60)-(400,300); its top edge dragged up stops at 0.
		float[] c = onView(lv, 400, 300, 200, 150);
		// Dragging from the picture's centre far past its corner clamps the area at the bottom
		// right.
		drag(lv, c[0], c[1], 2000, 2000);
		// (240,60) is the middle of the moved area's top edge: x midway between 80 and 400, y at
		// 60. Dragging it up stops at 0, leaving (80,0)-(400,300), i.e. 320x300.
		float[] top = onView(lv, 400, 300, 240, 60);
		drag(lv, top[0], top[1], 0, -5000);
		// Toggling the preview on and off must leave the preview layer's bitmap unrecycled.
		clip.findViewById(R.id.picture_edit_clip_preview).performClick();
		clip.findViewById(R.id.picture_edit_clip_preview).performClick();
		assertFalse(((Layer) field(clip, "previewLayer")).getLayerBitmap().isRecycled());
		clip.findViewById(R.id.common_header_7).performClick();
		assertTrue(clip.isFinishing());
		assertSize(320, 300, data.getTaskBitmap());
		// Each finished clip adds exactly one history record.
		assertEquals(records + 1, history.getRecordCount());

		// On the 320x300 result: the area (32,30)-(288,270) is stretched, then reset.
		clip = Robolectric.buildActivity(PictureEditClipActivity.class).setup().get();
		lv = clip.findViewById(R.id.picture_edit_layer_view);
		// On 320x300 the starting area is (32,30)-(288,270), with its top edge's middle at
		// (160,30). Reset puts the area back there, so done yields 288-32 = 256 by 270-30 = 240.
		top = onView(lv, 320, 300, 160, 30);
		drag(lv, top[0], top[1], 0, -5000);
		clip.findViewById(R.id.picture_edit_clip_reset).performClick();
		clip.findViewById(R.id.common_header_7).performClick();
		assertSize(256, 240, data.getTaskBitmap());
		assertEquals(records + 2, history.getRecordCount());

		// No picture to clip: reset and preview do nothing, done closes the page.
		data.setOriginalBitmap(null);
		clip = Robolectric.buildActivity(PictureEditClipActivity.class).setup().get();
		clip.findViewById(R.id.picture_edit_clip_reset).performClick();
		clip.findViewById(R.id.picture_edit_clip_preview).performClick();
		clip.findViewById(R.id.common_header_7).performClick();
		assertTrue(clip.isFinishing());
		assertNull(data.getTaskBitmap());
	}

	@Test
	public void rotateKeepsFullResolutionAndSwapsAfterQuarterTurn() {
		data.setOriginalBitmap(photo(400, 300));
		Bitmap before = data.getTaskBitmap();
		PictureEditRotateActivity rotate = Robolectric.buildActivity(PictureEditRotateActivity.class).setup().get();
		// Flips keep the size. One clockwise turn plus two anticlockwise turns net one
		// anticlockwise quarter turn, so 400x300 becomes 300x400.
		for (int id : new int[] { R.id.picture_rotate_clockwise, R.id.picture_rotate_flip_vertical,
				R.id.picture_rotate_flip_horizontal, R.id.picture_rotate_anticlockwise, R.id.picture_rotate_anticlockwise })
			rotate.findViewById(id).performClick();
		rotate.findViewById(R.id.common_header_7).performClick();
		assertTrue(rotate.isFinishing());
		Bitmap after = data.getTaskBitmap();
		assertNotSame(before, after);
		assertSize(300, 400, after);
		// The replaced task bitmap must stay usable after the rotate page commits a new one.
		assertFalse(before.isRecycled());
	}

	@Test
	public void undoAndRedoFollowTheHistory() throws Exception {
		data.setOriginalBitmap(photo(400, 300));
		// The controller is kept so the editor can be paused and resumed as if returning from the
		// rotate page.
		org.robolectric.android.controller.ActivityController<PictureProcessingActivity> ctl =
				Robolectric.buildActivity(PictureProcessingActivity.class).setup();
		PictureProcessingActivity editor = ctl.get();
		// Nothing to undo yet.
		editor.findViewById(R.id.common_header_2).performClick();
		assertSize(400, 300, data.getTaskBitmap());

		// A quarter turn from the edit popup.
		editor.findViewById(R.id.picture_edit).performClick();
		((PopupWindow) field(editor, "window_left")).getContentView().findViewById(R.id.picture_pro_rotate).performClick();
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(PictureEditRotateActivity.class.getName(), next.getComponent().getClassName());
		Activity rotate = Robolectric.buildActivity(PictureEditRotateActivity.class, next).setup().get();
		rotate.findViewById(R.id.picture_rotate_clockwise).performClick();
		rotate.findViewById(R.id.common_header_7).performClick();
		// The pause and resume let the editor pick up the task bitmap that the rotate page
		// changed.
		ctl.pause().resume();
		assertSize(300, 400, data.getTaskBitmap());
		assertShows(editor);

		editor.findViewById(R.id.common_header_2).performClick();
		assertSize(400, 300, data.getTaskBitmap());
		assertShows(editor);
		editor.findViewById(R.id.common_header_5).performClick();
		assertSize(300, 400, data.getTaskBitmap());
		assertShows(editor);
		// Nothing to redo past the last step.
		Bitmap last = data.getTaskBitmap();
		editor.findViewById(R.id.common_header_5).performClick();
		// Redo at the end of the history keeps the same instance rather than a copy.
		assertSame(last, data.getTaskBitmap());

		// The result taken as the new original stays usable.
		Bitmap result = data.getTaskBitmapWithAlpha();
		// setOriginalBitmap must keep the very instance passed in and must not recycle it when it
		// replaces the old original.
		data.setOriginalBitmap(result);
		assertSame(result, data.getOriginalBitmap());
		assertFalse(result.isRecycled());
	}

	@Test
	public void previewShowsResultAndClosesOnTap() throws Exception {
		data.setOriginalBitmap(photo(400, 300));
		// A finger's tap puts the screen in touch mode, where no view is focused when a page opens.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		Activity editor = Robolectric.buildActivity(PictureProcessingActivity.class).setup().get();
		editor.findViewById(R.id.picture_priview).performClick();
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(PictureEffectPreviewActivity.class.getName(), next.getComponent().getClassName());
		Activity preview = Robolectric.buildActivity(PictureEffectPreviewActivity.class, next).setup().get();
		// The preview shows the current result bitmap itself.
		assertSame(data.getCurrentResultBitmap(), ((Layer) field(preview, "previewLayer")).getLayerBitmap());
		assertFalse(preview.isFinishing());

		View lv = preview.findViewById(R.id.picture_effect_preview);
		touch(lv, MotionEvent.ACTION_DOWN, lv.getWidth() / 2, lv.getHeight() / 2);
		touch(lv, MotionEvent.ACTION_UP, lv.getWidth() / 2, lv.getHeight() / 2);
		// The page closes from work posted to the looper, hence the idle before the check.
		idle();
		assertTrue(preview.isFinishing());
	}

	private static LayerView layerView(int w, int h) {
		// Exact measure specs plus layout give a standalone view its size without an activity,
		// which the merges below need.
		LayerView lv = new LayerView(RuntimeEnvironment.getApplication(), null);
		lv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, w, h);
		return lv;
	}

	@Test
	public void mergeAllLayerMakesNewBitmapSizedByReference() {
		LayerView lv = layerView(320, 240);
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

		// Rotate: a new bitmap even without a turn; width and height swap after a quarter turn.
		RotateLayer rotate = new RotateLayer();
		rotate.setLayerResource(picture);
		lv.addLayer(rotate);
		// The result is always a new bitmap, sized by the reference layer passed in.
		Bitmap same = lv.mergeAllLayer(rotate);
		assertNotSame(picture, same);
		assertSize(400, 300, same);
		rotate.anticlockwiseRotate();
		assertSize(300, 400, lv.mergeAllLayer(rotate));
		lv.removeLayer(rotate);
		// Removing a layer also detaches it from the view.
		assertNull(rotate.getParent());

		// Frame: nothing to merge before a frame is chosen, then the frame's size.
		FrameBackgroundLayer bg = new FrameBackgroundLayer();
		FrameLayer frame = new FrameLayer();
		bg.bundleFrameLayer(frame);
		lv.setBackgroundLayer(bg);
		lv.addLayer(frame);
		bg.setLayerResource(picture);
		// A frame with no bitmap yet has nothing to merge, so the result is null.
		assertNull(lv.mergeAllLayer(frame));
		Bitmap first = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		frame.setLayerResource(first, true);
		assertSize(60, 40, lv.mergeAllLayer(frame));
		frame.setLayerResource(Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888), true);
		// Passing true when setting a new frame bitmap recycles the previous one.
		assertTrue(first.isRecycled());
		assertSize(90, 120, lv.mergeAllLayer(frame));
		// Merging by the background gives the background's size, whatever frame is set.
		assertSize(400, 300, lv.mergeAllLayer(bg));

		// Null and recycled bitmaps are skipped; a recycled reference gives nothing.
		PreviewLayer empty = new PreviewLayer();
		PreviewLayer stale = new PreviewLayer();
		Bitmap gone = Bitmap.createBitmap(7, 9, Bitmap.Config.ARGB_8888);
		stale.setLayerResource(gone);
		lv.addLayer(empty);
		lv.addLayer(stale);
		// The shadow's description lists the bitmaps drawn into the result, so "Bitmap (7 x 9)"
		// shows the stale layer was merged.
		assertTrue(shadowOf(lv.mergeAllLayer(bg)).getDescription().contains("Bitmap (7 x 9)"));
		gone.recycle();
		Bitmap merged = lv.mergeAllLayer(bg);
		assertSize(400, 300, merged);
		assertFalse(shadowOf(merged).getDescription().contains("Bitmap (7 x 9)"));
		// A reference layer whose bitmap is recycled, or null on the next line, yields null.
		assertNull(lv.mergeAllLayer(stale));
		assertNull(lv.mergeAllLayer(empty));
	}

	@Test
	public void clipBackgroundBitmapCopiesWithinTheBitmap() {
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		BackgroundLayer bg = new BackgroundLayer();
		bg.setLayerResource(picture);
		Bitmap whole = bg.clipBackgroundBitmap(new Rect(0, 0, 400, 300));
		assertNotSame(picture, whole);
		assertSize(400, 300, whole);
		// The rect is clamped to the bitmap, (50,0)-(400,280), giving 350x280.
		assertSize(350, 280, bg.clipBackgroundBitmap(new Rect(50, -10, 500, 280)));
		assertNull(bg.clipBackgroundBitmap(null));
		// A null rect, or one wholly outside the bitmap, yields null instead of an empty bitmap.
		assertNull(bg.clipBackgroundBitmap(new Rect(500, 0, 600, 100)));
		assertFalse(picture.isRecycled());
	}
}
