/*
 * Stand-in for the four sign-in services the share screen talks to (Sina Weibo, Tencent Weibo,
 * RenRen and Qzone), which can't be had here. It answers, under "sina/", "qq/", "renren/" and
 * "qzone/" on the shared ApiServer, the calls the app makes: the authorize page (a redirect that
 * carries a token, or RenRen's code), RenRen's token and refresh, Qzone's me/openid, user info,
 * text and picture posts, and the list of followings. Each service has one signed-in user whose
 * followings are made in code; tokens, codes and everything posted are kept in memory.
 */
package server;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SocialApi {

	/** What a service received in one post. */
	public static class Post {
		public final String service, user, text, picField;
		public final int picBytes;

		Post(String service, String user, String text, String picField, int picBytes) {
			this.service = service;
			this.user = user;
			this.text = text;
			this.picField = picField;
			this.picBytes = picBytes;
		}
	}

	static class Token {
		String service, user, refresh, clientId, secret;
		long issued, expiresIn;
	}

	static final int FOLLOWINGS = 40;
	static final Map<String, Token> tokens = new HashMap<String, Token>();
	static final Map<String, String> renrenCodes = new HashMap<String, String>();
	static final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
	static int serial;

	/** Everything posted so far, oldest first. */
	public static List<Post> posts() {
		synchronized (posts) {
			return new ArrayList<Post>(posts);
		}
	}

	static void register(final ApiServer server) {
		// Sina Weibo: implicit grant, the uid comes with the token.
		server.on("sina/oauth2/authorize", q -> {
			// This handler redirects at once with a token for one fixed user and takes any
			// non-empty client_id, unlike Sina Weibo, which first shows a sign-in page and accepts
			// only an app key registered with it; the qq and qzone authorize handlers below skip
			// sign-in and the app-key check in the same way.
			Token t = issue("sina", "2000000001", 157679999, need(q, "client_id"));
			return "redirect:" + need(q, "redirect_uri") + "#access_token=" + token(t)
					+ "&remind_in=" + t.expiresIn + "&expires_in=" + t.expiresIn + "&uid=" + t.user;
		});
		server.on("sina/2/users/show.json", q -> {
			token("sina", q);
			return "{\"id\":" + need(q, "uid") + ",\"idstr\":\"" + q.get("uid") + "\",\"screen_name\":\""
					+ nick("sina", q.get("uid")) + "\",\"name\":\"" + nick("sina", q.get("uid")) + "\"}";
		});
		server.on("sina/2/statuses/update.json", q -> {
			Token t = token("sina", q);
			return "{\"id\":" + post("sina", t.user, need(q, "status"), null, 0) + ",\"text\":\"" + q.get("status") + "\"}";
		});
		server.on("sina/2/statuses/upload.json", q -> {
			Map<String, byte[]> parts = multipart(q);
			Token t = token("sina", parts);
			int id = post("sina", t.user, text(parts, "status"), "pic", needPart(parts, "pic").length);
			return "{\"id\":" + id + ",\"original_pic\":\"" + server.imageUrl("sina" + id, 64, 64, 0xe6162d) + "\"}";
		});
		server.on("sina/2/friendships/friends.json", q -> {
			token("sina", q);
			int count = Integer.parseInt(q.getOrDefault("count", "50"));
			int cursor = Integer.parseInt(q.getOrDefault("cursor", "0"));
			StringBuilder users = new StringBuilder();
			for (int i = cursor; i < Math.min(FOLLOWINGS, cursor + count); i++) {
				users.append(users.length() > 0 ? "," : "").append("{\"id\":").append(3000000000L + i)
						.append(",\"screen_name\":\"").append(following("sina", need(q, "uid"), i)).append("\"}");
			}
			int next = cursor + count < FOLLOWINGS ? cursor + count : 0;
			return "{\"users\":[" + users + "],\"next_cursor\":" + next + ",\"previous_cursor\":" + cursor
					+ ",\"total_number\":" + FOLLOWINGS + "}";
		});

		// Tencent Weibo: implicit grant, the openid comes with the token.
		server.on("qq/cgi-bin/oauth2/authorize", q -> {
			Token t = issue("qq", "A1B2C3D4E5F60718293A4B5C6D7E8F90", 604800, need(q, "client_id"));
			return "redirect:" + need(q, "redirect_uri") + "#access_token=" + token(t)
					+ "&expires_in=" + t.expiresIn + "&openid=" + t.user + "&openkey=K" + t.issued;
		});
		server.on("qq/api/user/info", q -> {
			Token t = qqToken(q);
			return "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"data\":{\"openid\":\"" + t.user + "\",\"name\":\"magic_user\",\"nick\":\""
					+ nick("qq", t.user) + "\"}}";
		});
		server.on("qq/api/t/add", q -> {
			Token t = qqToken(q);
			return "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + post("qq", t.user, need(q, "content"), null, 0) + "\"}}";
		});
		server.on("qq/api/t/add_pic", q -> {
			Map<String, byte[]> parts = multipart(q);
			Token t = qqToken(parts);
			int id = post("qq", t.user, text(parts, "content"), "pic", needPart(parts, "pic").length);
			return "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + id + "\"}}";
		});
		server.on("qq/api/friends/idollist", q -> {
			Token t = qqToken(q);
			int reqnum = Integer.parseInt(need(q, "reqnum"));
			int start = Integer.parseInt(need(q, "startindex"));
			StringBuilder info = new StringBuilder();
			for (int i = start; i < Math.min(FOLLOWINGS, start + reqnum); i++) {
				String name = following("qq", t.user, i);
				info.append(info.length() > 0 ? "," : "").append("{\"name\":\"").append(name)
						.append("\",\"nick\":\"").append(name.toUpperCase()).append("\"}");
			}
			return "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"data\":{\"hasnext\":" + (start + reqnum < FOLLOWINGS ? 0 : 1)
					+ ",\"nextstartpos\":" + (start + reqnum) + ",\"info\":[" + info + "]}}";
		});

		// RenRen: authorization code, exchanged for a token that can be refreshed; REST calls are signed.
		server.on("renren/oauth/authorize", q -> {
			// Only the presence of client_id is checked and a code for one fixed user is handed
			// out without a sign-in page, unlike RenRen, which has the user sign in and refuses a
			// client_id or redirect_uri not registered for the app.
			need(q, "client_id");
			String code;
			synchronized (SocialApi.class) {
				code = "C" + (++serial) + Long.toHexString(System.nanoTime());
				renrenCodes.put(code, "600000001");
			}
			return "redirect:" + need(q, "redirect_uri") + "?code=" + code;
		});
		server.on("renren/oauth/token", q -> {
			Token old = null;
			String user;
			synchronized (SocialApi.class) {
				if ("authorization_code".equals(q.get("grant_type"))) {
					user = renrenCodes.remove(need(q, "code"));
				} else if ("refresh_token".equals(q.get("grant_type"))) {
					for (Token t : tokens.values()) {
						if (t.service.equals("renren") && t.refresh.equals(need(q, "refresh_token"))) {
							old = t;
						}
					}
					user = old == null ? null : old.user;
				} else {
					throw new IllegalArgumentException("unsupported grant_type");
				}
				if (user == null) {
					throw new IllegalArgumentException("invalid_grant");
				}
				if (old != null) {
					tokens.remove(token(old));
				}
			}
			Token t = issue("renren", user, 2592000, need(q, "client_id"));
			// Any non-empty client_secret is accepted here and kept as the key that checkSig later
			// uses, unlike RenRen, which refuses a secret that does not belong to the client_id; a
			// wrong secret therefore only shows up as "bad sig" on the next REST call.
			t.secret = need(q, "client_secret");
			return "{\"access_token\":\"" + token(t) + "\",\"expires_in\":" + t.expiresIn + ",\"refresh_token\":\""
					+ t.refresh + "\",\"scope\":\"photo_upload publish_feed\",\"user\":{\"id\":" + user + ",\"name\":\""
					+ nick("renren", user) + "\"}}";
		});
		server.on("renren/restserver.do", q -> {
			Map<String, byte[]> parts = q.containsKey("method") ? bytes(q) : multipart(q);
			Token t = token("renren", parts);
			checkSig(parts, t.secret);
			String method = text(parts, "method");
			if ("photos.upload".equals(method)) {
				int pid = post("renren", t.user, text(parts, "caption"), "upload", needPart(parts, "upload").length);
				String url = server.imageUrl("renren" + pid, 64, 64, 0x005baa);
				return "{\"pid\":" + pid + ",\"aid\":1,\"src\":\"" + url + "\",\"src_big\":\"" + url + "\",\"caption\":\""
						+ text(parts, "caption") + "\"}";
			} else if ("friends.getFriends".equals(method)) {
				StringBuilder friends = new StringBuilder();
				for (int i = 0; i < FOLLOWINGS; i++) {
					friends.append(i > 0 ? "," : "").append("{\"id\":").append(700000000 + i).append(",\"name\":\"")
							.append(following("renren", t.user, i)).append("\",\"headurl\":\"")
							.append(server.imageUrl("head" + i, 50, 50, 0x808080 + i)).append("\"}");
				}
				return "[" + friends + "]";
			}
			throw new IllegalArgumentException("unknown method " + method);
		});

		// Qzone: implicit grant; the openid is looked up with the token.
		server.on("qzone/oauth2.0/authorize", q -> {
			Token t = issue("qzone", "9F8E7D6C5B4A39281706F5E4D3C2B1A0", 7776000, need(q, "client_id"));
			return "redirect:" + need(q, "redirect_uri") + "#access_token=" + token(t) + "&expires_in=" + t.expiresIn;
		});
		server.on("qzone/oauth2.0/me", q -> {
			Token t = token("qzone", q);
			return "callback( {\"client_id\":\"" + t.clientId + "\",\"openid\":\"" + t.user + "\"} );";
		});
		server.on("qzone/photo/upload_pic", q -> {
			Map<String, byte[]> parts = multipart(q);
			Token t = token("qzone", parts);
			if (!t.user.equals(text(parts, "openid")) || !t.clientId.equals(text(parts, "oauth_consumer_key"))) {
				throw new IllegalArgumentException("openid or appid does not match the token");
			}
			int id = post("qzone", t.user, text(parts, "photodesc"), "picture", needPart(parts, "picture").length);
			return "{\"ret\":0,\"albumid\":\"A1\",\"lloc\":\"L" + id + "\",\"sloc\":\"S" + id + "\",\"large_url\":\""
					+ server.imageUrl("qzone" + id, 64, 64, 0xf2b705) + "\",\"height\":64,\"width\":64}";
		});
	}

	/** A new token for the service's user; the token string is refresh minus its "R-" prefix. */
	static synchronized Token issue(String service, String user, long expiresIn, String clientId) {
		Token t = new Token();
		t.service = service;
		t.user = user;
		t.expiresIn = expiresIn;
		t.issued = System.currentTimeMillis();
		t.clientId = clientId;
		t.refresh = "R-" + service + "." + (++serial) + "." + Long.toHexString(System.nanoTime());
		tokens.put(token(t), t);
		return t;
	}

	static String token(Token t) {
		return t.refresh.substring(2);
	}

	static Token token(String service, Map<String, ?> q) throws Exception {
		Object value = q.get("access_token");
		String access = value instanceof byte[] ? new String((byte[]) value, "UTF-8") : (String) value;
		Token t;
		synchronized (SocialApi.class) {
			t = tokens.get(access);
		}
		if (t == null || !t.service.equals(service) || System.currentTimeMillis() > t.issued + t.expiresIn * 1000) {
			throw new IllegalArgumentException("invalid or expired access_token");
		}
		return t;
	}

	/** Tencent also wants the app key, the openid of the token and OAuth version 2.a. */
	static Token qqToken(Map<String, ?> q) throws Exception {
		Token t = token("qq", q);
		if (!t.user.equals(text(q, "openid")) || !t.clientId.equals(text(q, "oauth_consumer_key"))
				|| !"2.a".equals(text(q, "oauth_version"))) {
			throw new IllegalArgumentException("openid, app key or oauth_version does not match");
		}
		return t;
	}

	static String nick(String service, String user) {
		return service + "_user_" + user.substring(user.length() - 4).toLowerCase();
	}

	static String following(String service, String user, int i) {
		return service + "_friend_" + (i < 9 ? "0" : "") + (i + 1);
	}

	static int post(String service, String user, String text, String picField, int picBytes) {
		synchronized (posts) {
			posts.add(new Post(service, user, text, picField, picBytes));
			return posts.size();
		}
	}

	/** RenRen's sig: MD5 of every other text "k=v" in key order, followed by the app secret. */
	static void checkSig(Map<String, ?> q, String secret) throws Exception {
		StringBuilder base = new StringBuilder();
		for (String key : new TreeMap<String, Object>(q).keySet()) {
			if (!key.equals("sig") && !key.equals("upload")) {
				base.append(key).append('=').append(text(q, key));
			}
		}
		StringBuilder sig = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest((base + secret).getBytes("UTF-8"))) {
			sig.append(String.format("%02x", b & 0xff));
		}
		if (!sig.toString().equals(text(q, "sig"))) {
			throw new IllegalArgumentException("bad sig");
		}
	}

	static String need(Map<String, String> q, String key) {
		String value = q.get(key);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("missing " + key);
		}
		return value;
	}

	static byte[] needPart(Map<String, byte[]> parts, String key) {
		byte[] value = parts.get(key);
		if (value == null || value.length == 0) {
			throw new IllegalArgumentException("missing " + key);
		}
		return value;
	}

	static String text(Map<String, ?> q, String key) throws Exception {
		Object value = q.get(key);
		return value instanceof byte[] ? new String((byte[]) value, "UTF-8") : (String) value;
	}

	static Map<String, byte[]> bytes(Map<String, String> q) throws Exception {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (Map.Entry<String, String> e : q.entrySet()) {
			parts.put(e.getKey(), e.getValue().getBytes("UTF-8"));
		}
		return parts;
	}

	/** The parts of a multipart/form-data body (kept as ISO-8859-1 text by ApiServer), by field name. */
	static Map<String, byte[]> multipart(Map<String, String> q) throws Exception {
		String body = need(q, "body");
		String boundary = body.substring(0, body.indexOf("\r\n"));
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) {
				continue;
			}
			String field = part.substring(name + 6, part.indexOf('"', name + 6));
			String content = part.substring(head + 4, part.length() - 2);
			parts.put(field, content.getBytes("ISO-8859-1"));
		}
		return parts;
	}
}
