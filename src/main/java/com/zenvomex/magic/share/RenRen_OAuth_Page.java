/*
 * Shows a provider's OAuth login page in a WebView and returns the outcome to the starting
 * activity through setResult. The int extra "type" chooses the flow: RenRen.RENREN builds an
 * authorization-code URL, and Qzone.QZONE builds a token URL whose reply arrives in the fragment.
 * onPageStarted inspects every URL the view starts loading and finishes the activity once a code,
 * or both token values, appear. Cookies are cleared on pause so the next visit starts without a
 * login session.
 */
package com.zenvomex.magic.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenvomex.magic.R;

public class RenRen_OAuth_Page extends Activity {
	public static final int requestCode = 4;
	/**
	 * Passed to setResult only when a code or token is found. If the user leaves any other way,
	 * setResult is never called.
	 */
	public static final int resultCode = 3;
	private WebView webview;
	/**
	 * Static, so it is shared by all instances; each onCreate rebuilds it for its own type.
	 */
	private static String url = null;
	private int type;

	ProgressBar pb;
	public static final String VERIFIER = "verifier";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		pb = (ProgressBar) findViewById(R.id.pb);

		webview = (WebView) findViewById(R.id.webviewid);

		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The starting intent must carry extras holding an int "type" equal to RenRen.RENREN or
		// Qzone.QZONE.
		type = getIntent().getExtras().getInt("type");

		switch (type) {
		case RenRen.RENREN:
			// response_type=code asks for an authorization code, which RenRen.getAccessToken later
			// exchanges. display=touch requests the mobile page.
			url = new StringBuilder()
					.append(RenRen.renren_authorize_url)
					.append('?')
					.append("client_id=")
					.append(RenRen.renren_app_key)
					.append("&response_type=code")
					.append("&display=touch")
					.append("&redirect_uri=")
					.append(RenRen.renren_redirect_uri).append("&scope=")
					.append(RenRen.scope).toString();
			break;

		case Qzone.QZONE:
			// response_type=token returns the access token directly in the redirect fragment, so
			// this flow has no exchange step.
			url = new StringBuilder().append(Qzone.qzone_authorize).append('?')
					.append("response_type=token").append("&client_id=")
					.append(Qzone.qzone_app_key).append("&display=mobile")
					.append("&redirect_uri=").append(Qzone.qzone_redirect_url)
					.append("&scope=").append(Qzone.qzone_scope).toString();
			break;
		}
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Cancelling aborts the load on any certificate error instead of continuing.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress bar is hidden after the first finished page and never shown again.
				pb.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				String acc = null;
				String exp = null;
				if (type == RenRen.RENREN) {
					if (url.contains("code=")) {
						// Everything after "code=" is taken. For
						// .../login_success.html?code=abc123 the verifier is abc123, and any later
						// parameters would be included too.
						String verifier = url.substring(
								url.indexOf("code=") + 5, url.length());
						// A URL that ends in "code=" gives an empty string and is ignored, so the
						// page stays open.
						if (!verifier.equals("")) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString(VERIFIER, verifier);
							intent.putExtras(bundle);
							RenRen_OAuth_Page.this.setResult(resultCode, intent);
							finish();
						}
					}
				} else if (type == Qzone.QZONE) {
					// The token comes back in the URL fragment.
					if (url.contains("#")) {
						// For ...#access_token=T&expires_in=7776000 this gives
						// access_token=T&expires_in=7776000.
						String s = url.split("#")[1];
						// A fragment with no '&' is skipped, because both values must be present.
						if (s.contains("&")) {
							String[] atts = s.split("&");
							for (String att : atts) {
								// split on "expires_in=" turns expires_in=7776000 into 7776000,
								// and the token is read the same way, giving T.
								if (att.contains("expires_in=")) {
									exp = att.split("expires_in=")[1];
								}
								if (att.contains("access_token=")) {
									acc = att.split("access_token=")[1];
								}
								// The check runs after each attribute, so the result is set as
								// soon as both values have been seen, in either order.
								if (exp != null && acc != null) {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putString("access_token", acc);
									bundle.putString("expires_in", exp);
									intent.putExtras(bundle);
									RenRen_OAuth_Page.this.setResult(
											resultCode, intent);
									finish();
								}
							}
						}
					}
				}
				super.onPageFinished(view, url);
			}

		});
		webview.loadUrl(url);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The sync manager instance is created before CookieManager is used, as older platform
		// versions require.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
	}
}
