/*
 * Performs the RenRen OAuth and REST calls: exchanging an authorization code for tokens,
 * refreshing them, uploading a photo, and fetching the friend list. Every public method follows
 * one pattern: a worker thread makes a single blocking request through the shared OAuthHttp and
 * packs the body or a failure code into a Message. A Handler on the caller's looper then
 * interprets that Message and calls the OAuth_Callback. Both token methods finish in parseJson,
 * which saves the tokens through WeiboEditor.writeRaccount, so their success callback receives
 * null. Signed request bodies for the REST server come from the OAuth helper.
 */
package com.zenvomex.magic.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RenRen {
	/**
	 * Value 3 selects the authorization-code branch in RenRen_OAuth_Page.
	 */
	public static final int RENREN = 3;
	public static String renren_app_key = "YOUR_RENREN_APP_KEY";
	public static String renren_app_secret = "YOUR_RENREN_APP_SECRET";
	/**
	 * The same redirect_uri is put into the authorize URL and sent again in getAccessToken; the
	 * OAuth 2 code exchange expects both to match.
	 */
	public static String renren_redirect_uri = "http://graph.renren.com/oauth/login_success.html";
	public static String renren_authorize_url = "https://graph.renren.com/oauth/authorize";
	public static String renren_accesstoken_url = "https://graph.renren.com/oauth/token";
	public static String renren_server_url = "http://api.renren.com/restserver.do";
	/**
	 * Space-separated, and appended as-is to the authorize URL by RenRen_OAuth_Page.
	 */
	public static String scope = "photo_upload publish_feed";
	public static String upload_pic_method = "photo_upload";
	public static String share_pic_method = "publish_feed";

	/**
	 * Private Message.what codes: 200 means a body arrived, 201 means no body, and 202 means no
	 * usable image.
	 */
	private static final int HTTP_OK = 200;
	private static final int HTTP_BAD = 201;
	private static final int HTTP_ERROR_IMG = 202;

	private OAuth oAuth;
	private OAuthHttp oAuthHttp;

	public RenRen(OAuth oAuth, OAuthHttp oauthHttp) {
		this.oAuthHttp = oauthHttp;
		this.oAuth = oAuth;
	}

	/**
	 * Trades a stored refresh token for a new token set. On a parsable reply, parseJson overwrites
	 * the saved account before success(null) runs.
	 */
	public void getRefreshAccessToken(final Activity act,
			final String refresh_token, final OAuth_Callback callback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HTTP_OK) {
					// parseJson runs on the handler's thread and writes storage before the
					// callback, so a success callback can already read the new tokens.
					if (parseJson(act, msg.obj.toString())) {
						callback.success(null);
					} else {
						callback.failure(null);
					}
				}
				if (msg.what == HTTP_BAD) {
					callback.failure(null);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				String response = null;
				Message msg = handler.obtainMessage();
				try {
					String params = "grant_type=refresh_token" + "&refresh_token="
							+ refresh_token + "&client_id=" + renren_app_key
							+ "&client_secret=" + renren_app_secret;
					response = oAuthHttp.httpPost(renren_accesstoken_url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null) {
					msg.what = HTTP_OK;
					msg.obj = response;
				} else {
					msg.what = HTTP_BAD;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The verifier is the code that RenRen_OAuth_Page cuts from the redirect URL after login. This
	 * call turns it into access and refresh tokens.
	 */
	public void getAccessToken(final Activity act, final String verifier,
			final OAuth_Callback callback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HTTP_OK) {
					if (parseJson(act, msg.obj.toString())) {
						callback.success(null);
					} else {
						callback.failure(null);
					}
				}
				if (msg.what == HTTP_BAD) {
					callback.failure(null);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				String response = null;
				Message msg = handler.obtainMessage();
				try {
					// URLEncoder with UTF-8 escapes characters such as '&' or '=' in the code, key
					// and secret, so they cannot split the form body.
					String params = "grant_type=authorization_code" + "&code="
							+ URLEncoder.encode(verifier, "UTF-8") + "&client_id="
							+ URLEncoder.encode(renren_app_key, "UTF-8")
							+ "&client_secret="
							+ URLEncoder.encode(renren_app_secret, "UTF-8")
							+ "&redirect_uri=" + renren_redirect_uri;
					response = oAuthHttp.httpPost(renren_accesstoken_url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null) {
					msg.what = HTTP_OK;
					msg.obj = response;
				} else {
					msg.what = HTTP_BAD;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The callback gets success(null) even though the reply is parsed. The parsed src_big only
	 * decides between success and failure.
	 */
	public void uploadPic(final String access_token, final String text,
			final Bitmap bitmap, final OAuth_Callback callback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HTTP_OK) {
					String src_big = parseImageUrl(msg.obj.toString());
					if (src_big != null) {
						callback.success(null);
					} else {
						callback.failure(null);
					}
				}
				if (msg.what == HTTP_BAD || msg.what == HTTP_ERROR_IMG) {
					callback.failure(null);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				// A null bitmap is rejected before anything is written to disk, so HTTP_ERROR_IMG
				// is sent with no request made.
				if (bitmap == null) {
					handler.sendMessage(handler.obtainMessage(HTTP_ERROR_IMG));
					return;
				}
				String path = ShareUtils.bitmap2file(bitmap);
				if (path == null || path.equals("")) {
					handler.sendMessage(handler.obtainMessage(HTTP_ERROR_IMG));
					return;
				}
				List<OAuthParam> picList = new ArrayList<OAuthParam>();
				// The image goes in the multipart field named "upload".
				picList.add(new OAuthParam("upload", path));
				String response = null;
				Message msg = handler.obtainMessage();
				try {
					String params = oAuth.getUploadPicParams4Ren(
							renren_app_secret, access_token, text);
					response = oAuthHttp.postWithFile(renren_server_url, params,
							picList);
				} catch (Exception e) {
				}
				// When the post throws, response stays null because the empty catch leaves it
				// untouched, so the result is HTTP_BAD.
				if (response != null) {
					msg.what = HTTP_OK;
					msg.obj = response;
				} else {
					msg.what = HTTP_BAD;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Posts the signed friends request and hands the raw response text to success without parsing
	 * it.
	 */
	public void getFriends4RenRen(final String access_token,
			final OAuth_Callback callback) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Any code other than HTTP_OK reaches failure(null) through this else.
				if (msg.what == HTTP_OK) {
					callback.success(msg.obj.toString());
				} else {
					callback.failure(null);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				String response = null;
				Message msg = handler.obtainMessage();
				try {
					String params = oAuth.getFriendsParams4Ren(renren_app_secret,
							access_token);
					response = oAuthHttp.httpPost(renren_server_url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response != null) {
					msg.what = HTTP_OK;
					msg.obj = response;
				} else {
					msg.what = HTTP_BAD;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/** Stores the token that the reply carries; false when it carries none. */
	private boolean parseJson(final Activity act, String json) {
		// All three keys are required, and a missing one throws before writeRaccount, so nothing
		// is half-saved. For {"access_token":"a","refresh_token":"r","expires_in":3600} it stores
		// a, 3600, r and the current time, then returns true.
		try {
			JSONObject jsonObject = new JSONObject(json);
			long expires_in = jsonObject.getLong("expires_in");
			String refresh_token = jsonObject.getString("refresh_token");
			String access_token = jsonObject.getString("access_token");
			// The write time in milliseconds is saved next to expires_in, so the token's age can
			// be known later.
			WeiboEditor.writeRaccount(act, access_token, expires_in,
					refresh_token, System.currentTimeMillis());
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the "src_big" value, or null for a null body, a body that is not JSON, or a missing
	 * key.
	 */
	private String parseImageUrl(String result) {
		String url = null;
		if(result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				url = jsonObject.getString("src_big");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}
}
