/*
 * Wraps two calls to the Qzone web API: resolving the openid for an access token, and uploading a
 * bitmap with a caption as a photo. Each public method starts a worker thread that makes one
 * blocking request through the shared OAuthHttp and posts a Message to a Handler built on the
 * calling thread's looper. That Handler parses the body and calls the OAuth_Callback on the
 * caller's thread, so these methods must be called from a thread that has a Looper. uploadPic
 * needs an openid alongside the token, which is the value getOpenid delivers through success.
 */
package com.zenvomex.magic.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Qzone {
	/**
	 * Value 4 is passed as the "type" extra; RenRen_OAuth_Page uses it to build the token-flow URL
	 * and to parse the URL fragment.
	 */
	public static final int QZONE = 4;
	public static String qzone_app_key = "YOUR_QZONE_APP_ID";
	public static String qzone_app_secret = "YOUR_QZONE_APP_SECRET";
	public static String qzone_redirect_url = "http://sdqzone.www.qq.com";
	public static String qzone_authorize = "https://graph.qq.com/oauth2.0/authorize";
	public static String qzone_openid_url = "https://graph.qq.com/oauth2.0/me";
	public static String qzone_share_url = "https://graph.qq.com/share/add_share";
	public static String qzone_scope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";
	public static String qzone_upload_url = "https://graph.qq.com/photo/upload_pic";

	/**
	 * Private Message.what codes, not statuses from the server: 200 means a non-null body arrived,
	 * 201 means the request threw or returned null, and 202 means the bitmap could not be written
	 * to a file.
	 */
	private static final int HTTP_OK = 200;
	private static final int HTTP_BAD = 201;
	private static final int HTTP_ERROR_IMG = 202;

	private OAuth oAuth;
	private OAuthHttp oAuthHttp;

	public Qzone(OAuth oAuth, OAuthHttp oAuthHttp) {
		this.oAuthHttp = oAuthHttp;
		this.oAuth = oAuth;
	}

	public void getOpenid(final String access_token,
			final OAuth_Callback callback) {
		// Built on the caller's thread so the callback runs there. An HTTP_OK message always
		// carries the raw body in obj.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HTTP_OK) {
					String openid = parseOpenid(msg.obj.toString());
					if (openid != null) {
						callback.success(openid);
					} else {
						// A body with no readable openid is reported as failure(null), exactly
						// like a network failure, so the callback cannot tell the two apart.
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
				// Stays null when httpGet throws; the exception is only printed and the message
				// becomes HTTP_BAD.
				String response = null;
				String params = "access_token=" + access_token;
				// obtainMessage already targets this handler, so the later sendMessage delivers to
				// it.
				Message msg = handler.obtainMessage();
				try {
					response = oAuthHttp.httpGet(qzone_openid_url, params);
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

	public void uploadPic(Context context, final String access_token,
			final String openid, final String text, final Bitmap bitmap,
			final OAuth_Callback callback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HTTP_OK) {
					String uploadPicUrl = parseUploadPic(msg.obj.toString());
					if (uploadPicUrl != null) {
						callback.success(uploadPicUrl);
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
			public void run() {
				// postWithFile takes a file path, so the bitmap is saved first. A null or empty
				// path sends HTTP_ERROR_IMG and returns before any network call.
				String path = ShareUtils.bitmap2file(bitmap);
				if (path == null || path.equals("")) {
					handler.sendMessage(handler.obtainMessage(HTTP_ERROR_IMG));
					return;
				}
				List<OAuthParam> picList = new ArrayList<OAuthParam>();
				// The image goes in the multipart field named "picture".
				picList.add(new OAuthParam("picture", path));
				String response = null;
				Message msg = handler.obtainMessage();
				try {
					// The OAuth helper builds the form body from the app key, token, openid and
					// caption. An exception here also ends in HTTP_BAD.
					String params = oAuth.getParams4Qzone(qzone_app_key,
							access_token, openid, text);
					response = oAuthHttp.postWithFile(qzone_upload_url, params,
							picList);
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
	 * Returns the "large_url" string of the JSON reply. getString throws when the key is absent,
	 * so a body without it, or a body that is not JSON, yields null and the upload is reported as
	 * a failure.
	 */
	private String parseUploadPic(String result) {
		String uploadPic = null;
		try {
			JSONObject jsonObject = new JSONObject(result);
			uploadPic = jsonObject.getString("large_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return uploadPic;
	}

	/**
	 * Slices from the first "{" through the first "}". For the text callback(
	 * {"client_id":"k","openid":"ABC"} ); the slice is {"client_id":"k","openid":"ABC"} and the
	 * result is ABC.
	 */
	private String parseOpenid(String result) {
		String openid = null;
		// The JSON object is wrapped in other text; keep only the part between the braces.
		String jsonString = result.substring(result.indexOf("{"),
				result.indexOf("}") + 1);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			openid = jsonObject.getString("openid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return openid;
	}
}
