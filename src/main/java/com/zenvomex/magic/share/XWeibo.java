/*
 * Calls the Weibo web API to look up a nickname, fetch a friend list or post text or a picture.
 * Each call follows the same pattern: a Handler created on the calling thread and a background
 * thread that builds parameters through OAuth and sends them through OAuthHttp. The worker then
 * sends a message back to the Handler, which invokes the OAuth_Callback on the calling thread. A
 * null response, including one after any exception, is reported as failure. Picture posting first
 * writes the bitmap to a file through ShareUtils.bitmap2file and falls back to a text-only update
 * when that is not possible.
 */
package com.zenvomex.magic.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XWeibo {

	private OAuth oAuth;

	private OAuthHttp oAuthHttp;

	public static final int SINA = 1;

	public static String sina_app_key = "YOUR_SINA_APP_KEY";

	public static String sina_app_secret = "YOUR_SINA_APP_SECRET";

	/**
	 * These are used only as Message.what codes between the worker thread and the Handler, not
	 * compared with real HTTP status codes.
	 */
	private static final int HTTP_OK = 200;

	private static final int HTTP_BAD = 201;

	private static final int HTTP_ERROR_IMG = 202;

	public static String sina_verifier_url = "https://api.weibo.com/oauth2/authorize";

	private static String sina_update_url = "https://api.weibo.com/2/statuses/update.json";

	private static String sina_update_pic_url = "https://upload.api.weibo.com/2/statuses/upload.json";

	private static String sina_user_info_url = "https://api.weibo.com/2/users/show.json";

	private static String sina_friend_url = "https://api.weibo.com/2/friendships/friends.json";

	public XWeibo(OAuth oAuth, OAuthHttp oAuthHttp) {
		super();
		this.oAuth = oAuth;
		this.oAuthHttp = oAuthHttp;
	}

	public void getUserNick(final String access_token, final String uid,
			final OAuth_Callback callback) {
		// The no-argument Handler binds to the calling thread's Looper, so these methods must be
		// called from a thread that has one, and the callback then runs on that thread.
		final Handler handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				if (msg.what == HTTP_OK) {
					String result = msg.obj.toString();
					// A response that is not JSON or lacks a name field yields null and is
					// reported as failure.
					String nick = parseUserNick4XWeibo(result);
					if (nick != null) {
						callback.success(nick);
					} else {
						callback.failure(null);
					}
				}

				if (msg.what == HTTP_BAD) {
					callback.failure(null);
				}
			};
		};
		new Thread() {
			@Override
			public void run() {
				String ret = null;
				// Obtained before the request so the same Message carries either the response body
				// or the failure code.
				android.os.Message msg = handler.obtainMessage();
				try {
					String params = oAuth.getXWeiboNickParams(access_token, uid);
					ret = oAuthHttp.httpGet(sina_user_info_url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (ret != null) {
					msg.what = HTTP_OK;
					msg.obj = ret;
				} else {
					msg.what = HTTP_BAD;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void update(final String text, final String access_token,
			final OAuth_Callback callback) {
		final Handler handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				if (msg.what == HTTP_OK) {
					// The response body is discarded; success only means a non-null reply arrived.
					callback.success(null);
				}

				if (msg.what == HTTP_BAD) {
					callback.failure(null);
				}
			}
		};

		new Thread() {
			public void run() {
				String ret = null;

				android.os.Message msg = handler.obtainMessage();
				try {
					String params = oAuth.getXWeiboUpdateParams(access_token, text);
					ret = oAuthHttp.httpPost(sina_update_url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (ret != null) {
					msg.what = HTTP_OK;
				} else {
					msg.what = HTTP_BAD;
				}
				handler.sendMessage(msg);
			}

		}.start();
	}

	public void updateWithPic(final Context mContext, final String text, 
			final Bitmap bitmap, final String access_token, final OAuth_Callback callback) {
		final Handler handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				if (msg.what == HTTP_OK) {
					callback.success(null);
				}
				if (msg.what == HTTP_BAD) {
					callback.failure(null);
				}

				if (msg.what == HTTP_ERROR_IMG) {
					// Retries as a plain text post with the same callback, so the caller gets one
					// result either way and cannot tell the picture was dropped.
					update(text, access_token, callback);
				}
			}
		};

		new Thread() {
			public void run() {

				if (null == bitmap) {
					handler.sendMessage(handler.obtainMessage(HTTP_ERROR_IMG));
				} else {
					// Runs on the worker thread because it does file I/O; it returns null when
					// storage is not mounted or the write fails.
					String result = ShareUtils.bitmap2file(bitmap);
					if (null == result || result.equals("")) {
						handler.sendMessage(handler.obtainMessage(HTTP_ERROR_IMG));
					} else {
						String ret = null;

						List<OAuthParam> pics = new ArrayList<OAuthParam>();

						// The file path is sent under the form field name "pic" for the multipart
						// upload.
						pics.add(new OAuthParam("pic", result));

						android.os.Message msg = handler.obtainMessage();
						try {
							String params = oAuth.getXWeiboUpdatePicParams(
									access_token, text);
							ret = oAuthHttp.postWithFile(sina_update_pic_url,
									params, pics);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (ret != null) {
							msg.what = HTTP_OK;
							msg.obj = ret;
						} else {
							msg.what = HTTP_BAD;
						}
						handler.sendMessage(msg);
					}
				}

			}

		}.start();
	}

	private String parseUserNick4XWeibo(String result) {
		String nick = null;
		try {
			JSONObject json = new JSONObject(result);
			nick = json.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nick;
	}

	/** 获取新浪微博好友 **/
	public void getFriends4XWeibo(final String access_token,
			final String uid, final OAuth_Callback callback) {
		final Handler handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				if (msg.what == HTTP_OK) {
					String result = msg.obj.toString();
					if (result != null) {
						// The raw JSON body is passed on unparsed, so callers must read the friend
						// list from it themselves.
						callback.success(result);
					} else {
						callback.failure(null);
					}
				}

				if (msg.what == HTTP_BAD) {
					callback.failure(null);
				}
			};
		};
		new Thread() {
			@Override
			public void run() {
				String ret = null;
				android.os.Message msg = handler.obtainMessage();
				try {
					String params = oAuth.getXWeiboFriendsParams(access_token, uid);
					ret = oAuthHttp.httpGet(sina_friend_url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (ret != null) {
					msg.what = HTTP_OK;
					msg.obj = ret;
				} else {
					msg.what = HTTP_BAD;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
