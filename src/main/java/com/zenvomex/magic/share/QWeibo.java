/*
 * Sends requests to a microblog API with OAuth 2.0 tokens. Each public method builds a Handler on
 * the calling thread, which therefore needs a looper. It then starts a worker thread that gets the
 * query string from oAuth and sends it through oAuthHttp. The worker posts one message back, and
 * the message's what code picks the callback to run on the caller's thread. Posts and the followed
 * list count as success only when the JSON body has ret 0. A picture post with no image file falls
 * back to a text post that uses the same callback.
 */
package com.zenvomex.magic.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tencent Weibo (API v2, OAuth 2.0), shaped like XWeibo: each request runs on a new thread and its
 * result comes back through a Handler created on the calling thread.
 */
public class QWeibo {

	private OAuth oAuth;

	private OAuthHttp oAuthHttp;

	/**
	 * The type value that OAuth_Page switches on to show this service's sign-in page.
	 */
	public static final int QQ = 2;

	public static String qq_app_key = "YOUR_QQ_APP_KEY";

	public static String qq_redirect_uri = "http://www.qq.com";

	private static final int HTTP_OK = 200;

	/**
	 * These are message codes, not the HTTP statuses of the same numbers.
	 */
	private static final int HTTP_BAD = 201;

	/**
	 * Sent when no image file could be made, so the handler retries as a text-only post.
	 */
	private static final int HTTP_ERROR_IMG = 202;

	public static String qq_verifier_url = "https://open.t.qq.com/cgi-bin/oauth2/authorize";

	public static String qq_user_info_url = "https://open.t.qq.com/api/user/info";

	public static String qq_update_url = "https://open.t.qq.com/api/t/add";

	public static String qq_update_pic_url = "https://open.t.qq.com/api/t/add_pic";

	public static String qq_friend_url = "https://open.t.qq.com/api/friends/idollist";

	public QWeibo(OAuth oAuth, OAuthHttp oAuthHttp) {
		super();
		this.oAuth = oAuth;
		this.oAuthHttp = oAuthHttp;
	}

	public void getUserNick(final String access_token, final String openid,
			final OAuth_Callback callback) {
		final Handler handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				if (msg.what == HTTP_OK) {
					// A body that arrives without data.nick still ends in failure.
					String nick = parseUserNick4QWeibo(msg.obj.toString());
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
				// The message is obtained before the request, so exactly one message is sent
				// whatever happens. An exception leaves ret null, which ends as HTTP_BAD.
				android.os.Message msg = handler.obtainMessage();
				try {
					String params = oAuth.getQWeiboNickParams(access_token, openid);
					ret = oAuthHttp.httpGet(qq_user_info_url, params);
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

	public void update(final String text, final String access_token, final String openid,
			final OAuth_Callback callback) {
		final Handler handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				if (msg.what == HTTP_OK) {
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
					String params = oAuth.getQWeiboUpdateParams(access_token, openid, text);
					ret = oAuthHttp.httpPost(qq_update_url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Tencent reports errors in a body with a non-zero "ret".
				msg.what = isOk(ret) ? HTTP_OK : HTTP_BAD;
				handler.sendMessage(msg);
			}

		}.start();
	}

	public void updateWithPic(final Context mContext, final String text,
			final Bitmap bitmap, final String access_token, final String openid,
			final OAuth_Callback callback) {
		final Handler handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				if (msg.what == HTTP_OK) {
					callback.success(null);
				}
				if (msg.what == HTTP_BAD) {
					callback.failure(null);
				}

				// The retry is given the same callback, so the caller still gets one result, which
				// comes from the text post.
				if (msg.what == HTTP_ERROR_IMG) {
					// Without an image file this falls back to a text-only post.
					update(text, access_token, openid, callback);
				}
			}
		};

		new Thread() {
			public void run() {
				// ShareUtils.bitmap2file returns the path of a written image file. A null bitmap,
				// a null path and an empty path all count as no image.
				String result = bitmap == null ? null : ShareUtils.bitmap2file(bitmap);
				if (null == result || result.equals("")) {
					handler.sendMessage(handler.obtainMessage(HTTP_ERROR_IMG));
				} else {
					String ret = null;
					List<OAuthParam> pics = new ArrayList<OAuthParam>();
					// The file is sent as the multipart part named pic, together with the same
					// text parameters a plain post sends.
					pics.add(new OAuthParam("pic", result));

					android.os.Message msg = handler.obtainMessage();
					try {
						String params = oAuth.getQWeiboUpdateParams(access_token, openid, text);
						ret = oAuthHttp.postWithFile(qq_update_pic_url, params, pics);
					} catch (Exception e) {
						e.printStackTrace();
					}

					msg.what = isOk(ret) ? HTTP_OK : HTTP_BAD;
					handler.sendMessage(msg);
				}
			}

		}.start();
	}

	/** 获取腾讯微博收听的人 **/
	public void getFriends4QWeibo(final String access_token, final String openid,
			final OAuth_Callback callback) {
		final Handler handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				if (msg.what == HTTP_OK) {
					callback.success(msg.obj.toString());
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
					String params = oAuth.getQWeiboFriendsParams(access_token, openid);
					ret = oAuthHttp.httpGet(qq_friend_url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Unlike the nick request, a body is passed on only when its ret is 0, and success
				// then gets the whole JSON text.
				if (isOk(ret)) {
					msg.what = HTTP_OK;
					msg.obj = ret;
				} else {
					msg.what = HTTP_BAD;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Returns false for a null body, for text that is not JSON and for an object without a numeric
	 * ret. For example, {"ret":0} gives true and {"ret":3} gives false.
	 */
	private boolean isOk(String ret) {
		try {
			return ret != null && new JSONObject(ret).getInt("ret") == 0;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Returns data.nick from the body, so {"data":{"nick":"bob"}} gives bob. It returns null when
	 * the body is not JSON or either key is missing.
	 */
	private String parseUserNick4QWeibo(String result) {
		String nick = null;
		try {
			JSONObject json = new JSONObject(result);
			nick = json.getJSONObject("data").getString("nick");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nick;
	}
}
