/*
 * Runs an OAuth 2.0 token sign-in inside a WebView. onCreate uses the type extra to choose the
 * redirect URI, the keys to keep and the authorize URL, then installs a client and loads that URL.
 * The client checks every page start. When a URL begins with the redirect URI and carries
 * access_token=, it is split into key=value pairs, the wanted values go into the result Bundle and
 * the activity finishes. Pausing removes every WebView cookie.
 */
package com.zenvomex.magic.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenvomex.magic.R;

/**
 * Sign-in page of Sina Weibo (type 1) and Tencent Weibo (type 2). The token comes back in the
 * fragment of the redirect URL and is returned with result code 2: access_token, expires_in and
 * uid for Sina, or openid for Tencent.
 */
public class OAuth_Page extends Activity {
	public static final int resultCode = 2;
	public static String sina_redirect_uri = "https://api.weibo.com/oauth2/default.html";
	private WebView webview;
	private String redirect_uri;
	private String[] keys;
	private int type;

	ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_page);
		pb = (ProgressBar) findViewById(R.id.pb);

		webview = (WebView) findViewById(R.id.oauth_page);

		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The launching intent must carry extras. The type picks which branch below fills
		// redirect_uri, keys and url.
		type = getIntent().getExtras().getInt(CommonShareActivity.TYPE);

		String url = null;
		switch (type) {
		case XWeibo.SINA:
			redirect_uri = sina_redirect_uri;
			keys = new String[] { "access_token", "expires_in", "uid" };
			url = XWeibo.sina_verifier_url + "?client_id=" + XWeibo.sina_app_key
					+ "&response_type=token&display=mobile&redirect_uri=" + redirect_uri;
			break;

		case QWeibo.QQ:
			redirect_uri = QWeibo.qq_redirect_uri;
			keys = new String[] { "access_token", "expires_in", "openid" };
			url = QWeibo.qq_verifier_url + "?client_id=" + QWeibo.qq_app_key
					+ "&response_type=token&redirect_uri=" + redirect_uri;
			break;
		}
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading each link here and returning true keeps the whole sign-in inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pb.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The check runs when a page starts, so the token is taken as soon as the redirect
				// begins, without waiting for the redirect page to load.
				if (url.startsWith(redirect_uri) && url.contains("access_token=")) {
					Bundle bundle = new Bundle();
					// Parameters are read after the first '#', or after the first '?' when there
					// is no '#'. For example, redirect_uri +
					// "#access_token=abc&expires_in=3600&uid=42" gives three pairs; any pair whose
					// key is not in keys is dropped.
					for (String att : url.substring(url.indexOf(url.contains("#") ? '#' : '?') + 1).split("&")) {
						for (String key : keys) {
							// Matching on the key plus '=' stops a key from matching a longer name
							// that starts with it. A repeated key keeps its last value.
							if (att.startsWith(key + "=")) {
								bundle.putString(key, ShareUtils.decode(att.substring(key.length() + 1)));
							}
						}
					}
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(resultCode, intent);
					finish();
				}
			}
		});
		webview.loadUrl(url);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The sync manager is created for this context before the cookie store is cleared, so the
		// next sign-in page starts with no stored session.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
	}
}
