/*
 * Runs the push path end to end against a real XMPP server under Robolectric. One server process
 * and one logged-in sender connection are created once for the class and shared by every test.
 * Each test then launches the camera screen, creates NotificationService directly, or delivers the
 * package-replaced broadcast. It checks the results through the preferences named by Constants,
 * the registration count on PushApi and Robolectric's shadows. Work finishes on worker threads, so
 * `await` polls while pumping the main looper, which lets callbacks posted from those threads run
 * before the assertions.
 */
package com.zenvomex.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.zenvomex.magic.push.Constants;
import com.zenvomex.magic.push.NotificationService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import server.PushApi;

/**
 * Push notices: registration from the camera screen, the XMPP connection of NotificationService,
 * a pushed message becoming a notification, and re-registration after an update. XMPP is Debian's
 * prosody, started through stubs/prosody/prosody.sh on the port that res/raw/push.properties names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Working directory handed to the server process; `stopProsody` deletes it with everything
	 * under it.
	 */
	private static File dir;
	private static Process prosody;
	private static int port;
	private static XMPPConnection sender;

	private Application app;
	private SharedPreferences prefs;

	@BeforeClass
	public static void startProsody() throws Exception {
		port = StandIns.xmppPort();
		// Binding first makes the class fail at once with a BindException when something already
		// listens there, rather than letting the tests talk to an unrelated server.
		new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close(); // fails when the port is taken
		dir = Files.createTempDirectory("prosody").toFile();
		prosody = StandIns.prosody(dir);
		// The sender's own account comes from `account()`, so the password below must match the
		// one `account()` sets.
		sender = new XMPPConnection(config());
		sender.connect();
		sender.login(account(), "secret");
	}

	@AfterClass
	public static void stopProsody() throws Exception {
		// `sender` stays null if `startProsody` failed before connecting, and the server process
		// must still be stopped.
		if (sender != null) {
			sender.disconnect();
		}
		prosody.destroy();
		// Waiting for the process to exit before deleting its directory keeps it from writing into
		// files that are being removed.
		prosody.waitFor();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// Reverse order visits children before their parents, since `File.delete` only removes
			// empty directories, for example `dir/a/b`, then `dir/a`, then `dir`.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@Before
	public void setUp() throws Exception {
		StandIns.point();
		app = RuntimeEnvironment.getApplication();
		// Committed before any activity is built, so the camera screen reads `new_guide` as false
		// on its first start.
		app.getSharedPreferences("magic_new_guide", Context.MODE_PRIVATE).edit().putBoolean("new_guide", false).commit();
		prefs = app.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void cameraScreenRegistersOnceAndStartsService() throws Exception {
		Robolectric.buildActivity(CameraActivity.class).setup();
		// Both conditions are awaited because the host is stored and the service is started from
		// separate asynchronous steps.
		await(() -> prefs.contains(Constants.XMPP_HOST) && shadowOf(app).peekNextStartedService() != null);

		String device = prefs.getString(Constants.DEVICE_ID, "");
		// Exactly one registration proves the screen did not register twice during its setup.
		assertEquals(1, PushApi.registrations(device));
		assertTrue(prefs.getBoolean(Constants.XMPP_IS_REGISTER, false));
		assertEquals("127.0.0.1", prefs.getString(Constants.XMPP_HOST, null));
		assertEquals(port, prefs.getInt(Constants.XMPP_PORT, 0));
		assertEquals(CameraActivity.class.getName(), prefs.getString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, null));
		assertEquals(R.drawable.ic_launcher, prefs.getInt(Constants.NOTIFICATION_ICON, 0));
		assertEquals(NotificationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void laterLaunchOfRegisteredDeviceStartsServiceWithoutRegistering() throws Exception {
		String device = UUID.randomUUID().toString();
		// The random id has no registrations on PushApi, so any count above zero would mean the
		// launch registered again.
		prefs.edit().putString(Constants.DEVICE_ID, device).putBoolean(Constants.XMPP_IS_REGISTER, true).commit();

		Robolectric.buildActivity(CameraActivity.class).setup();
		await(() -> shadowOf(app).peekNextStartedService() != null);

		assertEquals(NotificationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(0, PushApi.registrations(device));
		// The port is present even though this test stored none and no registration took place.
		assertEquals(port, prefs.getInt(Constants.XMPP_PORT, 0));
	}

	@Test
	public void serviceCreatesAccountOnFirstUseThenLogsInWithTheStoredOne() throws Exception {
		String device = pointAtProsody();
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		// The password appears only once the service has created its account, so the username
		// check below is not racing it.
		await(() -> prefs.contains(Constants.XMPP_PASSWORD));
		assertEquals(device, prefs.getString(Constants.XMPP_USERNAME, null));
		send(device, notice("first"));
		assertEquals("first", awaitNotice("first"));
		// The first service is destroyed before the preferences are changed, so only the second
		// instance reads the kept account.
		service.destroy();

		// An account already kept in the preferences is used as it is.
		String kept = account();
		prefs.edit().putString(Constants.XMPP_USERNAME, kept).putString(Constants.XMPP_PASSWORD, "secret").commit();
		service = Robolectric.buildService(NotificationService.class).create();
		send(kept, notice("second"));
		assertEquals("second", awaitNotice("second"));
		// An unchanged username shows the service logged in with the stored account instead of
		// creating a new one.
		assertEquals(kept, prefs.getString(Constants.XMPP_USERNAME, null));
		service.destroy();
	}

	@Test
	public void pushedMessageBecomesNotificationThatOpensCallbackActivity() throws Exception {
		String device = pointAtProsody();
		prefs.edit().putInt(Constants.NOTIFICATION_ICON, R.drawable.ic_launcher)
				.putString(Constants.CALLBACK_ACTIVITY_PACKAGE_NAME, app.getPackageName())
				.putString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, CameraActivity.class.getName()).commit();
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		await(() -> prefs.contains(Constants.XMPP_PASSWORD));

		send(device, "not json"); // dropped by the listener
		send(device, notice("New arrivals in the shop"));
		assertEquals("New arrivals in the shop", awaitNotice("New arrivals in the shop"));
		// The count is 1 after two sends, so the non-JSON message produced no show-notification
		// broadcast.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> Constants.ACTION_SHOW_NOTIFICATION.equals(i.getAction())).count());
		// An alert given as plain text is the text itself.
		send(device, "{\"aps\":{\"alert\":\"Sale today\"}}");
		assertEquals("Sale today", awaitNotice("Sale today"));

		// All notices share one id, so this is the latest one, "Sale today".
		Notification notification = notificationManager().getNotification(Constants.NOTIFICATION_ID_CODE);
		assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
		// Firing the content intent must start the callback activity stored in the preferences
		// above.
		notification.contentIntent.send();
		assertEquals(CameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		service.destroy();
	}

	@Test
	public void updateClearsFlagAndRegistersAgain() throws Exception {
		String device = UUID.randomUUID().toString();
		prefs.edit().putString(Constants.DEVICE_ID, device).putBoolean(Constants.XMPP_IS_REGISTER, true)
				.putString(Constants.CALLBACK_ACTIVITY_PACKAGE_NAME, app.getPackageName())
				.putString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, CameraActivity.class.getName()).commit();

		// The system's broadcast, handed to the receivers the manifest declares for it (Robolectric
		// drops the filter's data scheme, so sendBroadcast would miss them).
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
		// Exactly one manifest receiver must match, so calling it directly stands in for the
		// system delivery.
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(replaced);
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app, replaced);
		// The flag is already false when `onReceive` returns, before any asynchronous
		// re-registration.
		assertFalse(prefs.getBoolean(Constants.XMPP_IS_REGISTER, true));
		await(() -> PushApi.registrations(device) == 1 && shadowOf(app).peekNextStartedService() != null);

		assertTrue(prefs.getBoolean(Constants.XMPP_IS_REGISTER, false));
		// Re-registration keeps the existing device id instead of generating a new one.
		assertEquals(device, prefs.getString(Constants.DEVICE_ID, null));
		assertEquals(NotificationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The receiver is no activity: the camera screen stays the notification's target.
		assertEquals(CameraActivity.class.getName(), prefs.getString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, null));
	}

	/** Stores what ServiceManager stores after a registration; returns the device id. */
	private String pointAtProsody() {
		// A fresh id per test gives each test its own XMPP address on the shared server, so
		// messages from earlier tests cannot reach it.
		String device = UUID.randomUUID().toString();
		prefs.edit().putString(Constants.DEVICE_ID, device).putString(Constants.XMPP_HOST, "127.0.0.1")
				.putInt(Constants.XMPP_PORT, port).commit();
		return device;
	}

	private static ConnectionConfiguration config() {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", port);
		// The client and the server talk in plain text with no TLS negotiation.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		return config;
	}

	/** Creates an account in band on prosody (password "secret") and returns its name. */
	private static String account() throws Exception {
		// The random suffix keeps names unique across tests on the long-lived server.
		String name = "user-" + UUID.randomUUID();
		XMPPConnection connection = new XMPPConnection(config());
		connection.connect();
		connection.getAccountManager().createAccount(name, "secret");
		connection.disconnect();
		return name;
	}

	private static String notice(String text) {
		// Builds the dictionary form of `alert`, where the shown text comes from `alert.body`.
		return "{\"aps\":{\"alert\":{\"body\":\"" + text + "\",\"action-loc-key\":\"View\"},\"sound\":\"default\"}}";
	}

	private static void send(String user, String body) {
		// The device id is used as the local part of the address on the server's own domain.
		Message message = new Message(user + "@" + sender.getServiceName());
		message.setBody(body);
		sender.sendPacket(message);
	}

	private ShadowNotificationManager notificationManager() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Waits for the notification with the given text and returns the text shown. */
	private String awaitNotice(String text) throws InterruptedException {
		await(() -> {
			Notification n = notificationManager().getNotification(Constants.NOTIFICATION_ID_CODE);
			// `String.valueOf` turns missing text into "null", which only matches if the expected
			// text is itself "null".
			return n != null && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
		Notification notification = notificationManager().getNotification(Constants.NOTIFICATION_ID_CODE);
		assertNotNull(notification);
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Runs the main looper while worker threads (HTTP, DNS, XMPP) finish, for up to 15 s. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of 50 ms, which is about 15 s. The loop stops early once `done`
		// holds. It does not fail on timeout; the caller's assertions report the failure instead.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A last idle runs anything posted after the final check, so the state being asserted is
		// settled.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
