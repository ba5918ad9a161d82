/*
 * Robolectric tests for CameraActivity. Each test registers fake cameras through ShadowCamera and
 * takes the activity through its full start. It then reads the private mCamera field by reflection
 * and checks layout sizes, camera parameters, toasts and the next started intent. setUp clears the
 * cameras, resets BusyCamera and points ConnectionUtils.prefix at the shared ApiServer. It also
 * marks the first-run guide as seen, so a launch does not start the guide screen ahead of the
 * intents these tests look for.
 */
package com.zenvomex.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.camera.CameraPreview;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.push.Constants;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** The camera screen: preview framing, switch, flash, zoom, capture, album, home, and the no-camera paths. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/** A camera that some other app holds: opening it fails (every camera while busy is -1). */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * The camera id that still opens; -1 makes every open fail. For example, with busy set to
		 * 0, open(1) goes to ShadowCamera while open(0) throws.
		 */
		static int busy = -1;

		@Implementation
		protected static Camera open(int cameraId) {
			if (busy >= 0 && cameraId != busy) {
				return ShadowCamera.open(cameraId);
			}
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Before
	public void setUp() throws Exception {
		ShadowCamera.clearCameraInfo();
		BusyCamera.busy = -1;
		ConnectionUtils.prefix = ApiServer.shared().url();
		RuntimeEnvironment.getApplication().getSharedPreferences("magic_new_guide", Context.MODE_PRIVATE)
				.edit().putBoolean("new_guide", false).commit();
	}

	/**
	 * Camera 0 faces back and every later id faces front, so two cameras give one of each.
	 */
	private static void addCameras(int count) {
		for (int id = 0; id < count; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	private static CameraActivity launch() {
		return Robolectric.buildActivity(CameraActivity.class).setup().get();
	}

	/**
	 * Reads the camera the activity holds right now, which is null while none is open.
	 */
	private static Camera camera(CameraActivity activity) throws Exception {
		Field f = CameraActivity.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		return (Camera) f.get(activity);
	}

	/**
	 * The resource id the view's background was created from, which lets a test tell the icons
	 * apart.
	 */
	private static int background(View v) {
		return ((ShadowDrawable) Shadow.extract(v.getBackground())).getCreatedFromResId();
	}

	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void previewIsSizedToTheCameraWithASquareWindowBetweenBlackBands() throws Exception {
		addCameras(2);
		CameraActivity activity = launch();
		Camera camera = camera(activity);
		ShadowCamera shadow = Shadow.extract(camera);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front camera first
		assertTrue(shadow.isPreviewing());
		assertEquals(90, shadow.getDisplayOrientation());

		ViewGroup preview = (ViewGroup) activity.findViewById(R.id.camera_preview);
		assertTrue(preview.getChildAt(0) instanceof CameraPreview);
		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// The preview is turned 90 degrees, so the frame's height is the screen width times
		// preview width over preview height. For example, a 640x480 preview on a 480-pixel-wide
		// screen gives a height of 640: a 480-pixel square in the middle and an 80-pixel black
		// band above and below.
		int height = (int) (width * ((float) size.width / size.height));
		assertEquals(width, preview.getLayoutParams().width);
		assertEquals(height, preview.getLayoutParams().height);
		assertEquals(width, activity.findViewById(R.id.transparent_center).getLayoutParams().height);
		assertEquals((height - width) / 2, activity.findViewById(R.id.black_up).getLayoutParams().height);
		assertEquals((height - width) / 2, activity.findViewById(R.id.black_down).getLayoutParams().height);

		// Push registration uses the same device id as every API call.
		assertEquals(ConnectionUtils.getDeviceID(activity), activity.getSharedPreferences(
				Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).getString(Constants.DEVICE_ID, null));
	}

	@Test
	public void switchOpensTheOtherCameraAndIsHiddenWithOne() throws Exception {
		addCameras(2);
		CameraActivity activity = launch();
		Camera front = camera(activity);
		activity.findViewById(R.id.button_switch).performClick();
		// Switching releases the front camera, then opens and previews camera 0.
		assertTrue(((ShadowCamera) Shadow.extract(front)).isReleased());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(((ShadowCamera) Shadow.extract(camera(activity))).isPreviewing());

		// With a single camera there is nothing to switch to.
		ShadowCamera.clearCameraInfo();
		addCameras(1);
		CameraActivity single = launch();
		assertEquals(View.GONE, single.findViewById(R.id.button_switch).getVisibility());
	}

	@Test
	public void flashMenuSetsTheModeAndItsIcon() throws Exception {
		addCameras(2);
		CameraActivity activity = launch();
		View light = activity.findViewById(R.id.button_light);
		View menu = activity.findViewById(R.id.button_light_layout);
		// Auto is the icon before any choice is made. Each round opens the menu, picks one item,
		// and expects the menu closed, the flash mode set and the icon changed to match.
		assertEquals(R.drawable.camera_light_auto, background(light));
		int[] items = { R.id.button_light_open, R.id.button_light_close, R.id.button_light_auto };
		String[] modes = { "on", "off", "auto" };
		int[] icons = { R.drawable.camera_light_on, R.drawable.camera_light_off, R.drawable.camera_light_auto };
		for (int i = 0; i < 3; i++) {
			light.performClick();
			assertEquals(View.VISIBLE, menu.getVisibility());
			activity.findViewById(items[i]).performClick();
			assertEquals(View.GONE, menu.getVisibility());
			assertEquals(modes[i], camera(activity).getParameters().getFlashMode());
			assertEquals(icons[i], background(light));
		}
	}

	@Test
	public void zoomButtonsStepTheBarWithinTheCameraRange() throws Exception {
		addCameras(2);
		// Zoom support with a maximum of 2 is set on camera 1, which is the camera the activity
		// opens first.
		Camera.Parameters params = Camera.open(1).getParameters();
		params.set("zoom-supported", "true");
		params.set("max-zoom", 2);
		CameraActivity activity = launch();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar_zoom);
		assertEquals(View.VISIBLE, bar.getVisibility());
		View add = activity.findViewById(R.id.progress_add), decre = activity.findViewById(R.id.progress_decre);
		// Zoom that is already at 0 stays at 0, and three steps up from 0 stop at the maximum of
		// 2.
		decre.performClick();
		assertEquals(0, camera(activity).getParameters().getZoom());
		for (int i = 0; i < 3; i++) {
			add.performClick();
		}
		assertEquals(2, bar.getProgress());
		assertEquals(2, camera(activity).getParameters().getZoom());
		decre.performClick();
		assertEquals(1, camera(activity).getParameters().getZoom());

		// Freshly added cameras report no zoom support, so the bar is hidden.
		ShadowCamera.clearCameraInfo();
		addCameras(2);
		assertEquals(View.GONE, launch().findViewById(R.id.seekbar_zoom).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void captureHandsTheCentreSquareToTheEditor() throws Exception {
		addCameras(2);
		CameraActivity activity = launch();
		activity.findViewById(R.id.button_capture).performClick();

		// A portrait photo: red top band, green middle square, blue bottom band.
		assertShotGivesTheGreenSquare(activity, false);
		// A photo the camera left landscape (its turn only noted in EXIF): the bands run across.
		assertShotGivesTheGreenSquare(activity, true);
	}

	private static void assertShotGivesTheGreenSquare(CameraActivity activity, boolean landscape) throws Exception {
		// The bands run 0–100, 100–400 and 400–500 along the long side, so the centred 300-pixel
		// square of a 300x500 or 500x300 shot is all green.
		Bitmap photo = Bitmap.createBitmap(landscape ? 500 : 300, landscape ? 300 : 500, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		int[] bands = { Color.RED, Color.GREEN, Color.BLUE };
		int[] tops = { 0, 100, 400, 500 };
		for (int i = 0; i < 3; i++) {
			paint.setColor(bands[i]);
			if (landscape) {
				canvas.drawRect(tops[i], 0, tops[i + 1], 300, paint);
			} else {
				canvas.drawRect(0, tops[i], 300, tops[i + 1], paint);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG at quality 95 blurs the band edges a little. That is why the pixel checks below use
		// ranges and sample 20 pixels or more away from the edges.
		photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);

		// The picture callback is taken from its private field and called directly with the
		// encoded bytes, as the camera would call it after a capture.
		Field f = CameraActivity.class.getDeclaredField("mPicture");
		f.setAccessible(true);
		((Camera.PictureCallback) f.get(activity)).onPictureTaken(jpeg.toByteArray(), camera(activity));
		Intent next = null;
		// The crop ends after this call returns, so the main looper is run every 10 ms, up to 500
		// times (about 5 seconds), until the editor has been started.
		for (int i = 0; i < 500 && next == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(PictureProcessingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(View.GONE, activity.findViewById(R.id.camera_progress).getVisibility());

		// The square handed to the editor is kept in the application's picture edit data, not in
		// the intent.
		Bitmap square = ((MagicApplication) activity.getApplication()).getPictureEditData().getOriginalBitmap();
		assertEquals(300, square.getWidth());
		assertEquals(300, square.getHeight());
		for (int y : new int[] { 20, 150, 280 }) {
			// Samples at 20, 150 and 280 along the direction the bands run, which for a landscape
			// shot is the x axis.
			int pixel = landscape ? square.getPixel(y, 150) : square.getPixel(150, y);
			assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
		}
	}

	@Test
	public void albumPickGoesToTheEditorAsUriExtra() {
		addCameras(2);
		CameraActivity activity = launch();
		activity.findViewById(R.id.button_show).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// The album button asks for any image through a content picker.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri uri = Uri.parse("content://media/external/images/media/7");
		// A picked image is sent on to the editor, with its Uri in the uri extra.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureProcessingActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(uri, edit.getParcelableExtra("uri"));
	}

	@Test
	public void homeButtonAndBackStartHome() {
		addCameras(2);
		CameraActivity activity = launch();
		activity.findViewById(R.id.button_home).performClick();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());

		// Back takes the same path as the home button: home is started and the camera screen
		// finishes.
		CameraActivity other = launch();
		other.onBackPressed();
		assertEquals(HomeActivity.class.getName(), started(other));
		assertTrue(other.isFinishing());
	}

	@Test
	public void deviceWithoutCameraOffersOnlyTheAlbum() {
		// No cameras are added, so after setUp's clearCameraInfo the device has none.
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity activity = controller.get();
		// The no-camera message is a toast with its own view, so its text is read from that view's
		// text field.
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.map_sign_result_text);
		assertEquals(activity.getString(R.string.plese_from_album), text.getText().toString());
		for (int id : new int[] { R.id.button_switch, R.id.button_light, R.id.button_capture, R.id.progress_layout }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_show).getVisibility());
		// A pause and resume must not show the message again, so only one toast is shown in all.
		controller.pause().resume();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraInUseShowsItsToastAndKeepsTheScreen() throws Exception {
		// BusyCamera replaces ShadowCamera's open, and busy is still -1, so every camera fails to
		// open.
		addCameras(2);
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
		assertEquals(controller.get().getString(R.string.camera_using), ShadowToast.getTextOfLatestToast());
		controller.pause().resume();
		assertNull(camera(controller.get()));
		assertNotNull(controller.get().findViewById(R.id.button_show));
		// Capture and the flash menu wait for a camera.
		controller.get().findViewById(R.id.button_capture).performClick();
		controller.get().findViewById(R.id.button_light).performClick();
		assertEquals(View.GONE, controller.get().findViewById(R.id.button_light_layout).getVisibility());

		// The front camera opens, the back one is held: switching to it toasts and keeps the screen.
		BusyCamera.busy = 0;
		CameraActivity activity = launch();
		assertNotNull(camera(activity));
		// Toasts are cleared so that the latest toast can only come from the switch.
		ShadowToast.reset();
		activity.findViewById(R.id.button_switch).performClick();
		// The failed open of camera 0 leaves the activity holding no camera.
		assertNull(camera(activity));
		assertEquals(activity.getString(R.string.camera_using), ShadowToast.getTextOfLatestToast());
	}
}
