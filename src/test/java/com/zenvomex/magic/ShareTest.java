/*
 * Tests the share screen under Robolectric by driving it the way a user would. `openShare` reaches
 * the screen through the picture editor's header button. `header` taps header items with touch
 * events at their on-screen centre. `bind` plays each service's sign-in page by fetching its URL
 * over HTTP and handing the redirect back to the page. Results are read back through WeiboEditor's
 * preference accessors, the latest toast, and the posts recorded by SocialApi. `StandIns.swap`
 * temporarily replaces an endpoint to force failures. Network replies arrive on worker threads, so
 * `waitFor` polls the main looper.
 */
package com.zenvomex.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.share.CommonShareActivity;
import com.zenvomex.magic.share.Friends;
import com.zenvomex.magic.share.OAuth_Page;
import com.zenvomex.magic.share.Qzone;
import com.zenvomex.magic.share.RenRen;
import com.zenvomex.magic.share.RenRen_OAuth_Page;
import com.zenvomex.magic.share.ShareSetting;
import com.zenvomex.magic.share.WeiboEditor;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;
import server.SocialApi;

/** Share screen: save, bind, share to the four services, friends, emotions and settings. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Set by `openShare`. `box`, `text`, `string`, `bind` and `shareAndWait` all read it, so each
	 * test must call `openShare` first.
	 */
	private CommonShareActivity share;

	@Before
	public void setUp() throws Exception {
		// Storage is mounted before every test, because the failure test unmounts it in between.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandIns.point();
	}

	/** The editor's save-or-share button opens the share screen on the edited picture. */
	private CommonShareActivity openShare() {
		// The 320×240 size is what the save test later checks on the image written to the gallery.
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 80, 40));
		((MagicApplication) RuntimeEnvironment.getApplication()).getPictureEditData().setOriginalBitmap(picture);
		Activity editor = Robolectric.buildActivity(PictureProcessingActivity.class).setup().get();
		header(editor, R.id.common_header_view, R.drawable.btn_save_or_share_selector);
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(CommonShareActivity.class.getName(), next.getComponent().getClassName());
		share = Robolectric.buildActivity(CommonShareActivity.class, next).setup().get();
		return share;
	}

	private static void header(Activity activity, int headerId, int action) {
		CommonHeaderView header = (CommonHeaderView) activity.findViewById(headerId);
		// Looks through item indexes 1 to 7 for the one whose tag equals the action's drawable id.
		for (int i = 1; i <= 7; i++) {
			if (Integer.valueOf(action).equals(header.getItemByIndex(i).getTag())) {
				// Tapped where it shows on the screen.
				View place = header.getItemByIndex(i);
				// A down and an up event at the item's centre go through the activity's real touch
				// handling. For example, an item at (100, 10) sized 40×30 gets the tap at (120,
				// 25).
				int[] at = new int[2];
				place.getLocationInWindow(at);
				long t = SystemClock.uptimeMillis();
				for (int touch : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
					activity.dispatchTouchEvent(MotionEvent.obtain(t, t, touch,
							at[0] + place.getWidth() / 2, at[1] + place.getHeight() / 2, 0));
				}
				// Click handlers run from posted work, so the looper is drained before the caller
				// inspects the result.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no header action " + action);
	}

	private static boolean hasHeader(Activity activity, int action) {
		CommonHeaderView header = (CommonHeaderView) activity.findViewById(R.id.main_common_header);
		for (int i = 1; i <= 7; i++) {
			View item = header.getItemByIndex(i);
			// An item can carry the tag while hidden, so visibility is required as well.
			if (Integer.valueOf(action).equals(item.getTag()) && item.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	private CheckBox box(int rowId) {
		return (CheckBox) share.findViewById(rowId).findViewById(R.id.checkbox);
	}

	private EditText text() {
		return (EditText) share.findViewById(R.id.et_content);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 10 s and sleeps 20 ms after each failed check. Unlike a plain loop, it
		// throws on timeout.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	private static String toast() {
		// The app's toasts use a custom view, so their text is read from `map_sign_result_text`.
		// Returns null when no toast has been shown.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.map_sign_result_text)).getText().toString();
	}

	private String string(int id) {
		return share.getString(id);
	}

	/** Plays the browser: follows the sign-in page's URL to the stand-in and hands its redirect to the page. */
	private void grant(Activity page, int webViewId) throws Exception {
		WebView webView = (WebView) page.findViewById(webViewId);
		HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// The redirect is not followed, so its `Location` header, the callback URL, can be handed
		// to the page's client; the reply must be a 302.
		conn.setInstanceFollowRedirects(false);
		assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, conn.getResponseCode());
		// Passing the callback URL to `onPageStarted` is what makes the page take the grant and
		// finish.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, conn.getHeaderField("Location"), null);
		assertTrue(page.isFinishing());
	}

	/** Checks a target's row, signs in on the page it opens and hands the result back. */
	private void bind(int rowId, Class<? extends Activity> pageClass, int webViewId) throws Exception {
		// Checking an unbound target's row starts its sign-in page for a result.
		box(rowId).performClick();
		IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(pageClass.getName(), started.intent.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(pageClass, started.intent).setup().get();
		grant(page, webViewId);
		// Feeds the page's result back to the share screen the way the system would deliver it.
		shadowOf(share).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	private void bindSina() throws Exception {
		bind(R.id.sinaView, OAuth_Page.class, R.id.oauth_page);
		// The Sina binding completes asynchronously after the result is received; its status flag
		// marks completion.
		waitFor(() -> WeiboEditor.readXstatus(share));
	}

	private SocialApi.Post shareAndWait(int successId) throws Exception {
		// The new post is expected at index `before`. For example, with 2 posts already recorded,
		// there must be 3 afterwards, and `posts.get(2)` is returned.
		int before = SocialApi.posts().size();
		header(share, R.id.main_common_header, R.drawable.btn_share_selector);
		waitFor(() -> string(successId).equals(toast()));
		List<SocialApi.Post> posts = SocialApi.posts();
		assertEquals(before + 1, posts.size());
		return posts.get(before);
	}

	@Test
	public void shareScreenCountsSavesAndGoesHome() throws Exception {
		openShare();
		assertEquals(string(R.string.share_msg), text().getText().toString());
		assertEquals(string(R.string.sharebyqzone), ((TextView) share.findViewById(R.id.qzoneView).findViewById(R.id.share_text)).getText());
		assertEquals(string(R.string.sharebyrenren), ((TextView) share.findViewById(R.id.renView).findViewById(R.id.share_text)).getText());
		// With nothing bound the settings item is hidden; after a binding it shows, as the Sina
		// test checks.
		assertTrue(!hasHeader(share, R.drawable.btn_setting_selector));
		TextView num = (TextView) share.findViewById(R.id.num);
		text().setText("abc");
		assertEquals("138", num.getText().toString());
		text().setText(new String(new char[281]).replace('\0', 'a'));
		// A negative count marks text over the limit. The share tap below must then be refused
		// with the too-long toast.
		assertEquals("-1", num.getText().toString());
		header(share, R.id.main_common_header, R.drawable.btn_share_selector);
		assertEquals(string(R.string.weibo_out_count_str), toast());

		// Registers a capture stream for the URI of image id 1, so the bytes the save writes can
		// be decoded and measured.
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		shadowOf(share.getContentResolver()).registerOutputStream(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
		header(share, R.id.main_common_header, R.drawable.btn_save_selector);
		// The save toast is plain text, so it is read with `getTextOfLatestToast` instead of
		// `toast()`.
		assertEquals(string(R.string.save_pic_success), ShadowToast.getTextOfLatestToast());
		Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
		assertEquals(320, saved.getWidth());
		assertEquals(240, saved.getHeight());

		header(share, R.id.main_common_header, R.drawable.btn_category_home_selector);
		// Going home asks for confirmation first; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HomeActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		assertTrue(share.isFinishing());
	}

	@Test
	public void bindingSinaStoresTokenAndNick() throws Exception {
		openShare();
		bindSina();
		assertEquals("2000000001", WeiboEditor.readXUid(share));
		assertTrue(WeiboEditor.readXweiboAccessToken(share).startsWith("sina."));
		assertTrue(WeiboEditor.readXExpiresIn(share) > 0);
		assertEquals("sina_user_0001", share.getSharedPreferences("magic_share", Context.MODE_PRIVATE).getString("XWeiboNick", null));
		assertTrue(box(R.id.sinaView).isChecked());
		// After a Sina binding, the default text switches to the Sina message.
		assertEquals(string(R.string.share_sinamsg), text().getText().toString());
		assertTrue(hasHeader(share, R.drawable.btn_setting_selector));
	}

	@Test
	public void bindingTencentRenRenAndQzone() throws Exception {
		openShare();
		bind(R.id.qqView, OAuth_Page.class, R.id.oauth_page);
		waitFor(() -> WeiboEditor.readQstatus(share));
		assertEquals("A1B2C3D4E5F60718293A4B5C6D7E8F90", WeiboEditor.readOpenid(share));
		assertEquals("qq_user_8f90", share.getSharedPreferences("magic_share", Context.MODE_PRIVATE).getString("QWeiboNick", null));

		bind(R.id.renView, RenRen_OAuth_Page.class, R.id.webviewid);
		waitFor(() -> WeiboEditor.readRstatus(share));
		assertTrue(WeiboEditor.readRAccessToken(share).startsWith("renren."));
		assertTrue(WeiboEditor.readRrefreshToken(share).startsWith("R-renren."));
		assertEquals(2592000, WeiboEditor.readRExpires(share));

		// Qzone signs in through the same page class as RenRen.
		bind(R.id.qzoneView, RenRen_OAuth_Page.class, R.id.webviewid);
		waitFor(() -> WeiboEditor.readQzonestatus(share));
		assertEquals("9F8E7D6C5B4A39281706F5E4D3C2B1A0", WeiboEditor.readqzoneOpenid(share));
		assertEquals(7776000, WeiboEditor.readqzoneExpires(share));
		// After the last binding only Qzone is checked, even though Tencent and RenRen were bound
		// before it.
		assertTrue(box(R.id.qzoneView).isChecked() && !box(R.id.renView).isChecked() && !box(R.id.qqView).isChecked());
	}

	@Test
	public void sharingPostsTextAndPictureToSina() throws Exception {
		openShare();
		bindSina();
		text().setText("hello #magic#");
		SocialApi.Post post = shareAndWait(R.string.share_sinaweibo_success);
		assertEquals("sina", post.service);
		assertEquals("hello #magic#", post.text);
		assertEquals("pic", post.picField);
		assertTrue(post.picBytes > 0);
	}

	@Test
	public void sharingToTheOthersAndSigningInAgainWhenExpired() throws Exception {
		openShare();
		// Qzone with RenRen unbound: its own expiry decides, so it uploads.
		bind(R.id.qzoneView, RenRen_OAuth_Page.class, R.id.webviewid);
		waitFor(() -> WeiboEditor.readQzonestatus(share));
		assertEquals("qzone", shareAndWait(R.string.share_qzone_success).service);

		bind(R.id.qqView, OAuth_Page.class, R.id.oauth_page);
		waitFor(() -> WeiboEditor.readQstatus(share));
		SocialApi.Post post = shareAndWait(R.string.share_qqweibo_success);
		assertEquals("qq", post.service);
		assertEquals("pic", post.picField);

		// An expired RenRen token is renewed with the refresh token, then the share goes through.
		bind(R.id.renView, RenRen_OAuth_Page.class, R.id.webviewid);
		waitFor(() -> WeiboEditor.readRstatus(share));
		String token = WeiboEditor.readRAccessToken(share);
		// Rewrites the account with the same tokens but a 60 s lifetime counted from time 0, so it
		// reads as long expired.
		WeiboEditor.writeRaccount(share, token, 60, WeiboEditor.readRrefreshToken(share), 0);
		header(share, R.id.main_common_header, R.drawable.btn_share_selector);
		// The share tap renews the expired token first; waiting for the status lets the new token
		// land before comparing.
		waitFor(() -> WeiboEditor.readRstatus(share));
		assertNotEquals(token, WeiboEditor.readRAccessToken(share));
		post = shareAndWait(R.string.share_renren_success);
		assertEquals("renren", post.service);
		// RenRen carries the picture in an `upload` field, while Sina and Tencent use `pic`.
		assertEquals("upload", post.picField);

		// An expired Sina binding is cleared and its sign-in page opens again.
		bindSina();
		// An expiry of "-1" marks the Sina binding expired without changing its token or uid.
		WeiboEditor.saveXweibo(share, "-1", WeiboEditor.readXweiboAccessToken(share), "2000000001");
		header(share, R.id.main_common_header, R.drawable.btn_share_selector);
		// The binding is cleared within the tap itself, with no wait needed.
		assertTrue(!WeiboEditor.readXstatus(share));
		assertEquals(OAuth_Page.class.getName(), shadowOf(share).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void failedUploadsAndSignInsAreReportedAsFailures() throws Exception {
		openShare();
		bind(R.id.qzoneView, RenRen_OAuth_Page.class, R.id.webviewid);
		waitFor(() -> WeiboEditor.readQzonestatus(share));
		// No storage for the picture's file, then an upload reply without the picture's address.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shareFails();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// `swap` returns the endpoint it replaced, so it can be restored in `finally` and later
		// tests see the normal reply.
		ApiServer.Endpoint upload = StandIns.swap("qzone/photo/upload_pic", q -> "{\"ret\":-1,\"msg\":\"busy\"}");
		try {
			shareFails();
		} finally {
			StandIns.swap("qzone/photo/upload_pic", upload);
		}

		// A fresh RenRen account lets its row be checked without opening the sign-in page.
		WeiboEditor.writeRaccount(share, "t", 100, "r", System.currentTimeMillis());
		box(R.id.renView).performClick();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shareFails();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// A token reply that carries no token: the sign-in fails.
		WeiboEditor.clearRaccount(share);
		box(R.id.renView).performClick();
		ApiServer.Endpoint token = StandIns.swap("renren/oauth/token", q -> "{\"error\":\"invalid_grant\"}");
		try {
			bind(R.id.renView, RenRen_OAuth_Page.class, R.id.webviewid);
			waitFor(() -> string(R.string.commonshare_weibo_fail).equals(toast()));
		} finally {
			StandIns.swap("renren/oauth/token", token);
		}
		// The failed token exchange leaves RenRen unbound.
		assertFalse(WeiboEditor.readRstatus(share));
	}

	private void shareFails() throws Exception {
		// Clears earlier toasts, so a failure toast from a previous attempt cannot satisfy the
		// wait.
		ShadowToast.reset();
		header(share, R.id.main_common_header, R.drawable.btn_share_selector);
		waitFor(() -> string(R.string.commonshare_weibo_share_fail).equals(toast()));
	}

	@Test
	public void friendsListsFollowingsAndPickAppendsName() throws Exception {
		openShare();
		bindSina();
		share.findViewById(R.id.friend_layout).performClick();
		IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
		Friends friends = Robolectric.buildActivity(Friends.class, started.intent).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(40, list.getAdapter().getCount());
		((EditText) friends.findViewById(R.id.et_search)).setText("_3");
		assertEquals(10, list.getAdapter().getCount());
		list.performItemClick(null, 2, 2);
		assertEquals("sina_friend_32", shadowOf(friends).getResultIntent().getStringExtra("friend"));
		String before = text().getText().toString();
		shadowOf(share).receiveResult(started.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		// The picked name is appended as a space and an @mention.
		assertEquals(before + " @sina_friend_32", text().getText().toString());
		// The caret is moved to the end of the new text.
		assertEquals(text().length(), text().getSelectionStart());
	}

	@Test
	public void friendsOnExpiredTokenLeadBackToSignIn() throws Exception {
		openShare();
		bindSina();
		WeiboEditor.saveXweibo(share, "-1", WeiboEditor.readXweiboAccessToken(share), "2000000001");
		share.findViewById(R.id.friend_layout).performClick();
		IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
		Friends friends = Robolectric.buildActivity(Friends.class, started.intent).setup().get();
		// With the token expired, the friends page finishes during setup without loading a list.
		assertTrue(friends.isFinishing());
		shadowOf(share).receiveResult(started.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		// Its result sends the share screen back to Sina sign-in.
		assertEquals(OAuth_Page.class.getName(), shadowOf(share).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private GridView emotions() {
		share.findViewById(R.id.emotion_layout).performClick();
		// The emotion grid appears in a popup, which is found through the application's shadow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (GridView) popup.getContentView().findViewById(R.id.emotions_grid);
	}

	@Test
	public void emotionTapInsertsItsTextAtTheCaret() throws Exception {
		openShare();
		bindSina();
		GridView grid = emotions();
		// Sina offers 88 emotions.
		assertEquals(88, grid.getAdapter().getCount());
		text().setText("ab");
		text().setSelection(1);
		grid.performItemClick(null, 0, 0);
		// The tap inserts at the caret. Inserting at position 1 in "ab" gives "a[呵呵]b". The caret
		// moves past the four inserted characters, from 1 to 5.
		assertEquals("a[呵呵]b", text().getText().toString());
		assertEquals(5, text().getSelectionStart());
	}

	@Test
	public void tencentAndQzoneUseTheQqFacesAndRenRenHasNone() throws Exception {
		openShare();
		header(share, R.id.main_common_header, R.drawable.btn_share_selector);
		// With no target checked, sharing asks the user to choose one.
		assertEquals(string(R.string.choose_share), toast());
		share.findViewById(R.id.emotion_layout).performClick();
		// Opening emotions with no target checked asks the user to bind one.
		assertEquals(string(R.string.gobind), toast());
		bind(R.id.qqView, OAuth_Page.class, R.id.oauth_page);
		waitFor(() -> WeiboEditor.readQstatus(share));
		GridView grid = emotions();
		// Tencent's grid has 105 faces, and its first face inserts "/微笑".
		assertEquals(105, grid.getAdapter().getCount());
		text().setText("");
		grid.performItemClick(null, 0, 0);
		assertEquals("/微笑", text().getText().toString());

		WeiboEditor.writeQzoneaccount(share, "t", 100, "o", System.currentTimeMillis());
		box(R.id.qzoneView).performClick();
		// Qzone shows the same 105 faces.
		assertEquals(105, emotions().getAdapter().getCount());
		// Checking Qzone hides the friends entry.
		assertEquals(View.INVISIBLE, share.findViewById(R.id.friend_layout).getVisibility());

		WeiboEditor.writeRaccount(share, "t", 100, "r", System.currentTimeMillis());
		box(R.id.renView).performClick();
		// Checking RenRen hides the emotion entry.
		assertEquals(View.INVISIBLE, share.findViewById(R.id.emotion_layout).getVisibility());
	}

	@Test
	public void settingsListBoundAccountsAndDoneUnbindsChecked() throws Exception {
		openShare();
		bindSina();
		// The Qzone account is written directly, so settings lists two bound accounts.
		WeiboEditor.writeQzoneaccount(share, "t", 100, "o", System.currentTimeMillis());
		header(share, R.id.main_common_header, R.drawable.btn_setting_selector);
		Intent next = shadowOf(share).getNextStartedActivity();
		assertEquals(ShareSetting.class.getName(), next.getComponent().getClassName());
		ShareSetting setting = Robolectric.buildActivity(ShareSetting.class, next).setup().get();
		LinearLayout rows = (LinearLayout) setting.findViewById(R.id.linearlayout);
		// One row per bound account; the row at index 1 is Sina's.
		assertEquals(2, rows.getChildCount());
		View sinaRow = rows.getChildAt(1);
		assertEquals(setting.getString(R.string.unbind_sinaweibo), ((TextView) sinaRow.findViewById(R.id.share_text)).getText());
		sinaRow.findViewById(R.id.checkbox).performClick();
		// Done unbinds only the checked rows, so Sina is cleared and Qzone stays bound.
		header(setting, R.id.main_common_header, R.drawable.btn_done_selector);
		assertTrue(setting.isFinishing());
		assertTrue(!WeiboEditor.readXstatus(setting));
		assertTrue(WeiboEditor.readQzonestatus(setting));
	}
}
