/*
 * Screen for unbinding linked share accounts. getData adds one ShareCheckView row for each account
 * whose WeiboEditor status check is true, and each row's listener copies its checkbox state into a
 * matching flag. The header's done button calls removeBind, which clears every account whose flag
 * is set, then closes the screen. Back closes without changes, and home asks for confirmation
 * first.
 */
package com.zenvomex.magic.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenvomex.magic.HomeActivity;
import com.zenvomex.magic.R;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.base.HeaderConfigurable;

public class ShareSetting extends Activity implements HeaderConfigurable {
	private HeaderConfig config;
	private LinearLayout layout;
	/**
	 * The flags start false, so an unchecked row, or an account with no row, is never cleared.
	 */
	private boolean sinaflag;
	private boolean qqflag;
	private boolean qzoneflag;
	private boolean renflag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_setting);
		config = new HeaderConfig();
		CommonHeaderView header = (CommonHeaderView) findViewById(R.id.main_common_header);
		config.setHeaderStatus(true);
		config.addConfig(1, R.drawable.btn_back_selector);
		config.addConfig(6,
				R.drawable.btn_category_home_selector);
		config.addConfig(7, R.drawable.btn_done_selector);
		// btnListener switches on the drawable ids given to addConfig, so each header item's id is
		// its icon resource.
		config.setHeaderListener(btnListener);
		header.setupHeader(config);
		getData();
	}

	private CommonHeaderView.CommonHeaderListener btnListener = new CommonHeaderView.CommonHeaderListener() {
		@Override
		public void onHeaderItemClick(View view, int itemId,
				CommonHeaderView header) {
			switch (itemId) {
			case R.drawable.btn_back_selector:
				finish();
				break;
			case R.drawable.btn_category_home_selector:
				backHome();
				break;
			case R.drawable.btn_done_selector:
				// Clearing runs before finish, so only the checked accounts are removed when the
				// screen closes.
				removeBind();
				finish();
				break;
			default:
				break;
			}
		}
	};

	private void getData() {
		layout = (LinearLayout) findViewById(R.id.linearlayout);
		// A single params object is shared by every row: full width, height wrapping the row.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A row appears only when its account reports as bound, so only bound accounts can be
		// selected.
		if (WeiboEditor.readQzonestatus(this)) {
			ShareCheckView weiboview = new ShareCheckView(this);
			layout.addView(weiboview, params);
			weiboview.setTextViewText(getResources().getString(
					R.string.unbind_qzone));
			weiboview.setImageResource(R.drawable.qzone);
			weiboview.setCheckBoxListener(new ShareCheckView.CheckListener() {
				@Override
				public void listener(boolean b) {
					qzoneflag = b;
				}
			});
		}

		if (WeiboEditor.readXstatus(this)) {
			ShareCheckView weiboview = new ShareCheckView(this);
			layout.addView(weiboview, params);
			weiboview.setTextViewText(getResources().getString(
					R.string.unbind_sinaweibo));
			weiboview.setImageResource(R.drawable.sina_weibo);
			weiboview.setCheckBoxListener(new ShareCheckView.CheckListener() {
				@Override
				public void listener(boolean b) {
					sinaflag = b;
				}
			});
		}
		if (WeiboEditor.readQstatus(this)) {
			ShareCheckView weiboview = new ShareCheckView(this);
			layout.addView(weiboview, params);
			weiboview.setTextViewText(getResources().getString(
					R.string.unbind_qqweibo));
			weiboview.setImageResource(R.drawable.qq_weibo);
			weiboview.setCheckBoxListener(new ShareCheckView.CheckListener() {
				@Override
				public void listener(boolean b) {
					qqflag = b;
				}
			});
		}
		if (WeiboEditor.readRstatus(this)) {
			ShareCheckView weiboview = new ShareCheckView(this);
			layout.addView(weiboview, params);
			weiboview.setTextViewText(getResources().getString(
					R.string.unbind_renren));
			weiboview.setImageResource(R.drawable.renren);
			weiboview.setCheckBoxListener(new ShareCheckView.CheckListener() {
				@Override
				public void listener(boolean b) {
					renflag = b;
				}
			});
		}
	}

	/**
	 * Asks for confirmation. Yes starts HomeActivity and closes this screen; no only dismisses the
	 * dialog.
	 */
	private void backHome() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ShareSetting.this);
		builder.setMessage(getResources().getString(R.string.backhome));
		builder.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(ShareSetting.this,
								HomeActivity.class));
						finish();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/**
	 * The four checks are independent, so any combination of checked accounts is cleared in one
	 * pass.
	 */
	private void removeBind() {
		if (sinaflag) {
			WeiboEditor.clearXweibo(this);
		}
		if (qqflag) {
			WeiboEditor.clearQWeibo(this);
		}
		if (renflag) {
			WeiboEditor.clearRaccount(this);
		}
		if (qzoneflag) {
			WeiboEditor.clearQzoneaccount(this);
		}
	}

	@Override
	public HeaderConfig getHeaderConfig() {
		return config;
	}
}
