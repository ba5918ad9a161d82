/*
 * Every builder puts its pairs into a sorted map, so keys always come out in alphabetical order,
 * and join() then encodes only the values. The RenRen builders first sign the sorted pairs and add
 * the signature as one more key.
 */
package com.zenvomex.magic.share;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the request parameters of the four services as "k=v&k=v" strings with URL-encoded
 * values, ready for OAuthHttp.
 */
public class OAuth {

	public String getXWeiboNickParams(String access_token, String uid) throws Exception {
		return join(params("access_token", access_token, "uid", uid));
	}

	public String getXWeiboUpdateParams(String access_token, String text) throws Exception {
		return join(params("access_token", access_token, "status", text));
	}

	public String getXWeiboUpdatePicParams(String access_token, String text) throws Exception {
		return join(params("access_token", access_token, "status", text));
	}

	public String getXWeiboFriendsParams(String access_token, String uid) throws Exception {
		return join(params("access_token", access_token, "uid", uid));
	}

	/** RenRen REST call photos.upload, signed with the app secret. */
	public String getUploadPicParams4Ren(String app_secret, String access_token, String text) throws Exception {
		Map<String, String> params = params("method", "photos.upload", "v", "1.0",
				"access_token", access_token, "format", "JSON", "caption", text);
		// sig is computed before it is added, so it never signs itself, and afterwards it sorts
		// between method and v.
		params.put("sig", sig4Ren(params, app_secret));
		return join(params);
	}

	/** RenRen REST call friends.getFriends, signed with the app secret. */
	public String getFriendsParams4Ren(String app_secret, String access_token) throws Exception {
		Map<String, String> params = params("method", "friends.getFriends", "v", "1.0",
				"access_token", access_token, "format", "JSON");
		params.put("sig", sig4Ren(params, app_secret));
		return join(params);
	}

	public String getParams4Qzone(String appid, String access_token, String openid, String text) throws Exception {
		return join(params("access_token", access_token, "oauth_consumer_key", appid,
				"openid", openid, "format", "json", "photodesc", text));
	}

	public String getQWeiboNickParams(String access_token, String openid) throws Exception {
		return join(params4QWeibo(access_token, openid));
	}

	public String getQWeiboUpdateParams(String access_token, String openid, String text) throws Exception {
		Map<String, String> params = params4QWeibo(access_token, openid);
		params.put("content", text);
		return join(params);
	}

	public String getQWeiboFriendsParams(String access_token, String openid) throws Exception {
		Map<String, String> params = params4QWeibo(access_token, openid);
		// Asks for the first page of 30 friends, starting at index 0.
		params.put("reqnum", "30");
		params.put("startindex", "0");
		return join(params);
	}

	private Map<String, String> params4QWeibo(String access_token, String openid) {
		// When no local address is found, clientip falls back to the loopback address.
		String ip = ShareUtils.getLocalIpAddress();
		return params("oauth_consumer_key", QWeibo.qq_app_key, "access_token", access_token,
				"openid", openid, "clientip", ip == null ? "127.0.0.1" : ip, "oauth_version", "2.a",
				"scope", "all", "format", "json");
	}

	/** MD5 of every "k=v" in key order, followed by the secret. */
	private String sig4Ren(Map<String, String> params, String app_secret) throws Exception {
		// Pairs are joined with no separators and with unencoded values; for example,
		// friends.getFriends gives "access_token=...format=JSONmethod=friends.getFriendsv=1.0"
		// followed by the secret.
		StringBuilder base = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			base.append(e.getKey()).append('=').append(e.getValue());
		}
		base.append(app_secret);
		StringBuilder sig = new StringBuilder();
		// b & 0xff keeps each byte in 0..255, so the digest always becomes 32 lowercase hex
		// digits.
		for (byte b : MessageDigest.getInstance("MD5").digest(base.toString().getBytes("UTF-8"))) {
			sig.append(String.format("%02x", b & 0xff));
		}
		return sig.toString();
	}

	private Map<String, String> params(String... pairs) {
		Map<String, String> params = new TreeMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			// Arguments are read as key, value pairs: a null value becomes an empty string and a
			// later duplicate key replaces the earlier one. An odd count throws when the last key
			// has no value.
			params.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
		}
		return params;
	}

	private String join(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys are written as given, while values go through URLEncoder, so a space becomes
			// "+" and "a b&c" becomes "a+b%26c".
			sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
