/*
 * Stores login state for four sharing accounts in one private SharedPreferences file, one key
 * group per account. Each group holds a status flag, an access token, an expiry in seconds, a
 * start time in milliseconds and account-specific ids or nicknames. Save methods set the status to
 * true and clear methods set it to false, so the read status methods tell whether an account is
 * bound. isTimeOut combines a stored time and expiry to decide whether a token is still usable.
 * Every write uses commit, so values are on disk when the call returns; Qzone and RenRen times
 * come from the caller, while Xweibo and Qweibo stamp the current clock.
 */
package com.zenvomex.magic.share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class WeiboEditor {

	/**
	 * All key groups share this one file, so key names must stay unique across accounts; the
	 * Xweibo key "uid" and the Qweibo key "openid" sit beside each other here.
	 */
	private static final String SHAREPRE = "magic_share";
	private static final String XWEIBO_UID = "uid";

	/** Qzone */
	private static final String QZSTATUS = "qzonestatus";
	private static final String QZTOKEN = "qztoken";
	private static final String QZTIME = "qzone_time";
	private static final String QZOPENID = "qzopenid";
	private static final String QZEXPIRES = "qzexpires";

	/** RenRen */
	private static final String RSTATUS = "rstatus";
	private static final String RTOKEN = "rtoken";
	private static final String REXPIRES = "rexpires";
	private static final String RREFRESH = "rrefresh";
	private static final String RENREN_TIME = "renren_time";

	/** Qweibo */
	private static final String QWEIBO_STATUS = "QWeiboStatus";
	private static final String QWEIBO_ACCESSTOKEN = "QWeiboAccessToken";
	private static final String QWEIBO_EXPIRES_IN = "qweibo_expires_in";
	private static final String QWEIBO_OPENID = "openid";
	private static final String QWEIBO_TIME = "QWeiboTime";
	private static final String QWEIBO_NICK = "QWeiboNick";

	/** Xweibo */
	private static final String XWEIBO_EXPIRES_IN = "xweibo_expires_in";
	private static final String XWEIBO_ACCESSTOKEN = "XWeiboAccessToken";
	private static final String XWEIBO_STATUS = "XWeiboStatus";
	private static final String XWEIBO_TIME = "XWeiboTime";
	private static final String XWEIBO_NICK = "XWeiboNick";

	/**
	 * oldTime is in milliseconds and expires_in is in seconds. For example, oldTime 1,000,000 with
	 * expires_in 3600 expires at 1,000,000 + 3,600,000 = 4,600,000 ms. Reaching that exact moment
	 * already counts as timed out. With the read defaults of 0 and 0 this is always true.
	 */
	public static boolean isTimeOut(long oldTime, long expires_in) {
		long systemtime = System.currentTimeMillis();
		if (systemtime >= oldTime + expires_in * 1000) {
			return true;
		} else {
			return false;
		}
	}

	// /////////////////////////////
	// / 腾讯空间
	// /////////////////////////////

	public static void writeQzoneaccount(Activity context,
			String access_token, long expires_time, String openid, long old_time) {
		// Same effect as the public five-argument Qzonewriter overload: both mark the account
		// bound.
		Qzonewriter(context, true, access_token, expires_time, openid, old_time);
	}

	/**
	 * Shared by bind and clear: status true with real values binds, and status false with nulls
	 * and zeros clears. Passing null to putString removes that key, so after clearing, the token
	 * and openid readers return their null defaults.
	 */
	private static void Qzonewriter(Activity context, Boolean status,
			String access_token, long expires_time, String openid, long old_time) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(QZSTATUS, status);
		editor.putString(QZTOKEN, access_token);
		editor.putString(QZOPENID, openid);
		editor.putLong(QZEXPIRES, expires_time);
		editor.putLong(QZTIME, old_time);
		// commit writes synchronously; its success flag is not checked.
		editor.commit();
	}

	public static void clearQzoneaccount(Activity context) {
		// A zero expiry and zero time make isTimeOut return true for the cleared account.
		Qzonewriter(context, false, null, 0, null, 0);

	}

	public static void Qzonewriter(Activity context, String access_token,
			long expires_time, String openid, long old_time) {
		Qzonewriter(context, true, access_token, expires_time, openid, old_time);
	}

	public static boolean readQzonestatus(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getBoolean(QZSTATUS, false);
	}

	public static long readqzoneExpires(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		// Seconds, as stored by the caller; 0 when never saved or after clearing.
		return preferences.getLong(QZEXPIRES, 0);
	}

	public static long readqzoneTime(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getLong(QZTIME, 0);
	}

	public static String readqzoneOpenid(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getString(QZOPENID, null);
	}

	public static String readqzoneAccessToken(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getString(QZTOKEN, null);
	}

	// /////////////////////////////
	// / 人人网
	// /////////////////////////////

	public static void writeRaccount(Activity context, String access_token,
			long expires_time, String refresh_token, long oldtime) {
		// Marks RenRen bound and stores the refresh token alongside, readable later through
		// readRrefreshToken.
		Rwriter(context, true, access_token, expires_time, refresh_token,
				oldtime);
	}

	/**
	 * Public, so callers may also write a status of false with real values; clearRaccount passes
	 * null strings, which remove the token and refresh keys.
	 */
	public static void Rwriter(Activity context, Boolean status,
			String access_token, long expires_time, String refresh_token,
			long oldtime) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(RSTATUS, status);
		editor.putString(RTOKEN, access_token);
		editor.putLong(REXPIRES, expires_time);
		editor.putString(RREFRESH, refresh_token);
		editor.putLong(RENREN_TIME, oldtime);
		editor.commit();
	}

	public static boolean readRstatus(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getBoolean(RSTATUS, false);
	}

	public static String readRrefreshToken(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getString(RREFRESH, null);
	}

	public static long readRtime(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		// Milliseconds as supplied to writeRaccount; pair it with readRExpires in isTimeOut.
		return preferences.getLong(RENREN_TIME, 0);
	}

	public static String readRAccessToken(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getString(RTOKEN, null);
	}

	public static long readRExpires(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getLong(REXPIRES, 0);
	}

	public static void clearRaccount(Activity context) {
		Rwriter(context, false, null, 0, null, 0);
	}

	public static void clearXweibo(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(XWEIBO_STATUS, false);
		// The token and nick become empty strings here rather than removed keys, so
		// readXweiboAccessToken returns "" after clearing, not null; only the uid key is actually
		// removed.
		editor.putLong(XWEIBO_EXPIRES_IN, 0);
		editor.putString(XWEIBO_ACCESSTOKEN, "");
		editor.putLong(XWEIBO_TIME, 0);
		editor.putString(XWEIBO_NICK, "");
		editor.remove(XWEIBO_UID);
		editor.commit();
	}

	public static void saveXweibo(Activity context, String expires_in,
			String access_token, String uid) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);

		Editor editor = preferences.edit();
		// Long.parseLong throws NumberFormatException for a null or non-numeric expires_in before
		// commit, so nothing from this call is saved in that case.
		editor.putLong(XWEIBO_EXPIRES_IN, Long.parseLong(expires_in));
		editor.putString(XWEIBO_ACCESSTOKEN, access_token);
		// The save moment becomes the token's start time, so isTimeOut(readXTime, readXExpiresIn)
		// measures from when the token was stored, not from when it was issued.
		editor.putLong(XWEIBO_TIME, System.currentTimeMillis());
		editor.putBoolean(XWEIBO_STATUS, true);
		// The nickname is left unchanged here; addXNick sets it separately, and clearXweibo resets
		// it.
		editor.putString(XWEIBO_UID, uid);
		editor.commit();
	}

	public static String readXUid(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getString(XWEIBO_UID, null);
	}

	public static boolean readXstatus(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getBoolean(XWEIBO_STATUS, false);
	}

	/**
	 * Writes only the nick key, leaving status and token untouched, so it can be called before or
	 * after saveXweibo.
	 */
	public static void addXNick(Activity context, String nick) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(XWEIBO_NICK, nick);
		editor.commit();
	}

	public static String readXweiboAccessToken(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getString(XWEIBO_ACCESSTOKEN, null);
	}

	public static long readXExpiresIn(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getLong(XWEIBO_EXPIRES_IN, 0);
	}

	public static long readXTime(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getLong(XWEIBO_TIME, 0);
	}

	public static void saveQweibo(Activity context, String expires_in,
			String access_token, String openid) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// Same parsing rule as saveXweibo: a bad expires_in throws before anything is committed.
		editor.putLong(QWEIBO_EXPIRES_IN, Long.parseLong(expires_in));
		editor.putString(QWEIBO_ACCESSTOKEN, access_token);
		editor.putString(QWEIBO_OPENID, openid);
		editor.putLong(QWEIBO_TIME, System.currentTimeMillis());
		editor.putBoolean(QWEIBO_STATUS, true);
		editor.commit();
	}

	public static void clearQWeibo(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(QWEIBO_STATUS, false);
		editor.putLong(QWEIBO_EXPIRES_IN, 0);
		editor.putString(QWEIBO_ACCESSTOKEN, "");
		// Null removes the openid key, so readOpenid returns null, while the token reads back as
		// the empty string.
		editor.putString(QWEIBO_OPENID, null);
		editor.putLong(QWEIBO_TIME, 0);
		editor.putString(QWEIBO_NICK, "");
		editor.commit();
	}

	/**
	 * Only the nick key changes; status, token and openid keep their saved values.
	 */
	public static void addQNick(Activity context, String nick) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(QWEIBO_NICK, nick);
		editor.commit();
	}

	public static boolean readQstatus(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getBoolean(QWEIBO_STATUS, false);
	}

	/**
	 * Reads the Qweibo openid stored under the plain key "openid"; Qzone keeps its openid under a
	 * separate key.
	 */
	public static String readOpenid(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getString(QWEIBO_OPENID, null);
	}

	public static String readQweiboAccessToken(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getString(QWEIBO_ACCESSTOKEN, null);
	}

	public static long readQExpiresIn(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getLong(QWEIBO_EXPIRES_IN, 0);
	}

	/**
	 * Milliseconds from the saveQweibo clock stamp; 0 when never saved or after clearing.
	 */
	public static long readQTime(Activity context) {
		SharedPreferences preferences = context.getSharedPreferences(SHAREPRE,
				Context.MODE_PRIVATE);
		return preferences.getLong(QWEIBO_TIME, 0);
	}
}
