/*
 * Each call opens its own connection, writes the request and hands the connection to read(), which
 * turns a 200 reply into a UTF-8 string and disconnects whether it succeeds or throws.
 */
package com.zenvomex.magic.share;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

/**
 * Plain HTTP for the share clients. params is an already encoded "k=v&k=v" string, as OAuth builds
 * it. Each call returns the response body when the server answers 200, and null otherwise.
 */
public class OAuthHttp {

	/**
	 * Marks the parts of every multipart body, so it must not occur inside any part, text or file.
	 */
	private static final String BOUNDARY = "----7magicFormBoundary";

	public String httpGet(String url, String params) throws Exception {
		// The query is appended after "?" as it stands, so params must already be encoded.
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + params).openConnection();
		conn.setRequestMethod("GET");
		return read(conn);
	}

	public String httpPost(String url, String params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.getOutputStream().write(params.getBytes("UTF-8"));
		conn.getOutputStream().close();
		return read(conn);
	}

	/**
	 * multipart/form-data: one text part for each pair of params (values decoded back), then one
	 * part for each file.
	 */
	public String postWithFile(String url, String params, List<OAuthParam> files) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		// Values are decoded because multipart parts carry raw text, not URL encoding. A pair
		// without "=" or with an empty name is skipped, so an empty params string adds no text
		// parts.
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
						+ pair.substring(0, eq) + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")
						.getBytes("UTF-8"));
				out.write(URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		for (OAuthParam file : files) {
			// Each OAuthParam gives the form field as its name and the file path as its value;
			// every file is labelled image/jpeg whatever its contents.
			File f = new File(file.getValue());
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getName()
					+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n")
					.getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(f);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary has two trailing dashes, which ends the body.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	private String read(HttpURLConnection conn) throws Exception {
		try {
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
