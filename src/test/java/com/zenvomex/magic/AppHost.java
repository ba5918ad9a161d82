package com.zenvomex.magic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * The app's host under Robolectric: the start command. It plays the device and the system: starts the
 * stand-ins (the app's server, the social services, prosody for push) and points the app at them, gives the device a back and a front camera, restores the
 * app's preferences from target/device (so a second start is not a first run), launches the launcher
 * activity through the manifest's MAIN/LAUNCHER intent, follows the activity that one starts, prints what
 * is on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	private static final File DEVICE = new File("target/device/shared_prefs");

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File prefs = new File(context.getDataDir(), "shared_prefs");
		copy(DEVICE, prefs);
		StandIns.point();
		File xmpp = new File("target/prosody");
		xmpp.mkdirs();
		Process prosody = StandIns.prosody(xmpp);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = start(launch);
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			activity = start(next);
		}
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen: " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		print(root, "  ");
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		if (activity instanceof NewPlayGuideActivity) {
			// The user pages to the last help image and drags left: the guide is seen, and the
			// next start opens the camera screen.
			Gallery gallery = (Gallery) activity.findViewById(R.id.gallery_help);
			gallery.setSelection(gallery.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			touch(gallery, MotionEvent.ACTION_DOWN, 200);
			touch(gallery, MotionEvent.ACTION_MOVE, 100);
			System.out.println("Guide paged through and closed: " + activity.isFinishing());
		}
		copy(prefs, DEVICE);
		prosody.destroy();
		prosody.waitFor();
	}

	private static void touch(View view, int action, float x) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 100, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = null;
		try {
			id = view.getId() > 0xffffff ? view.getResources().getResourceEntryName(view.getId()) : null;
		} catch (Resources.NotFoundException e) {
			// a generated id names no resource
		}
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (id != null || (text != null && text.length() > 0)) {
			System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " #" + id)
					+ (text == null || text.length() == 0 ? "" : " \"" + text + "\"")
					+ (view.isClickable() ? " [tap]" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + (id == null ? "" : "  "));
			}
		}
	}

	private static void copy(File from, File to) throws Exception {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (File file : files) {
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
