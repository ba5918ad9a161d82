package com.zenvomex.magic;

import android.graphics.BitmapFactory;

import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.share.QWeibo;
import com.zenvomex.magic.share.Qzone;
import com.zenvomex.magic.share.RenRen;
import com.zenvomex.magic.share.XWeibo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import server.ApiServer;

/** Starts the stand-ins (stubs/) and points the app at them, for the tests and the start. */
final class StandIns {

	private StandIns() {
	}

	/** Points the app's server and the four social services at the loopback stand-in. */
	static ApiServer point() throws Exception {
		ApiServer server = ApiServer.shared();
		String s = server.url();
		ConnectionUtils.prefix = s;
		XWeibo.sina_verifier_url = s + "sina/oauth2/authorize";
		for (String[] f : new String[][] { { "sina_update_url", "statuses/update.json" },
				{ "sina_update_pic_url", "statuses/upload.json" }, { "sina_user_info_url", "users/show.json" },
				{ "sina_friend_url", "friendships/friends.json" } }) {
			java.lang.reflect.Field field = XWeibo.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			field.set(null, s + "sina/2/" + f[1]);
		}
		QWeibo.qq_verifier_url = s + "qq/cgi-bin/oauth2/authorize";
		QWeibo.qq_user_info_url = s + "qq/api/user/info";
		QWeibo.qq_update_url = s + "qq/api/t/add";
		QWeibo.qq_update_pic_url = s + "qq/api/t/add_pic";
		QWeibo.qq_friend_url = s + "qq/api/friends/idollist";
		RenRen.renren_authorize_url = s + "renren/oauth/authorize";
		RenRen.renren_accesstoken_url = s + "renren/oauth/token";
		RenRen.renren_server_url = s + "renren/restserver.do";
		Qzone.qzone_authorize = s + "qzone/oauth2.0/authorize";
		Qzone.qzone_openid_url = s + "qzone/oauth2.0/me";
		Qzone.qzone_upload_url = s + "qzone/photo/upload_pic";
		return server;
	}

	/** Puts endpoint in place of the stand-in server's call at path; returns the one it replaces. */
	static ApiServer.Endpoint swap(String path, ApiServer.Endpoint endpoint) throws Exception {
		java.lang.reflect.Field field = ApiServer.class.getDeclaredField("endpoints");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		java.util.Map<String, ApiServer.Endpoint> endpoints = (java.util.Map<String, ApiServer.Endpoint>) field.get(ApiServer.shared());
		return endpoints.put(path, endpoint);
	}

	/**
	 * Robolectric's native runtime looks up its JNI helper classes on the first call that takes a file
	 * descriptor. Made first by AQuery's image threads, while the main thread loads classes, that lookup
	 * can abort the test JVM ("Class not found: java/nio/FloatBuffer"); so the main thread makes it first.
	 */
	static void nativeLookupsOnMainThread() throws IOException {
		try (FileInputStream in = new FileInputStream("pom.xml")) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		}
	}

	/** The XMPP port that res/raw/push.properties points the app at. */
	static int xmppPort() throws IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/res/raw/push.properties")) {
			props.load(in);
		}
		return Integer.parseInt(props.getProperty("xmppPort"));
	}

	/** Starts Debian's prosody through stubs/prosody/prosody.sh in dir and waits until it listens. */
	static Process prosody(File dir) throws Exception {
		int port = xmppPort();
		Process prosody = new ProcessBuilder("sh", "stubs/prosody/prosody.sh", String.valueOf(port), dir.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return prosody;
			} catch (IOException e) {
				if (i == 100 || !prosody.isAlive()) {
					throw new IllegalStateException("prosody did not start, see " + dir, e);
				}
				Thread.sleep(100);
			}
		}
	}
}
