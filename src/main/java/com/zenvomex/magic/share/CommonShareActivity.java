/*
 * Lets the user pick one of four sharing targets, sign in to it when needed, edit a message and
 * post it with the bitmap taken from the application's picture-edit data. Each check listener
 * routes a selection through checkOnlyOne, which unchecks the other ShareCheckViews and records
 * the target in type; share, getEmotion and jumpToFriends then switch on that value. Sign-in runs
 * in OAuth_Page or RenRen_OAuth_Page started for a result, and onActivityResult hands the returned
 * bundle to getQNick, getXNick or forAccessToken, whose success callbacks rebuild the header and
 * reselect the target. All four service clients share one OAuth and one OAuthHttp built in init.
 */
package com.zenvomex.magic.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvomex.magic.HomeActivity;
import com.zenvomex.magic.R;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.base.HeaderConfigurable;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.share.ShareCheckView.CheckListener;

/**
 * Share screen for the edited picture. Exactly one target is selected at a time, held in type (0
 * none, 1 Sina Weibo, 2 Tencent Weibo, 3 RenRen, 4 Qzone). The handler message codes and
 * initMsg/hiddenBtn arguments reuse these same numbers.
 */
public class CommonShareActivity extends Activity implements View.OnClickListener,HeaderConfigurable{

	/**
	 * Bundle key under which the target number is passed to OAuth_Page, RenRen_OAuth_Page and
	 * Friends.
	 */
	public static final String TYPE = "type";
	/**
	 * Compared with the rounded count from textWatcher; going over it sets isCountOut, which makes
	 * share refuse to post.
	 */
	public static final int WEIBO_LIMIT_COUNT = 140;	// 微博字数限制
	
	private CommonHeaderView view;
	private HeaderConfig config;

	/**
	 * Read once in getBundle and passed to every upload call and to ShareUtils.savePic.
	 */
	private Bitmap bitmap;
	private OAuthHttp oAuthHttp;
	private OAuth oAuth;
	/**
	 * These static clients are reassigned in init on every onCreate, so a newer instance of this
	 * screen replaces the clients of an older one.
	 */
	public static XWeibo xWeibo; 
	public static QWeibo qWeibo;
	
	public static Qzone qzone;
	public static RenRen renren;
	
	// check按钮
	private ShareCheckView qzoneView;
	private ShareCheckView sinaView;
	private ShareCheckView qqView;
	private ShareCheckView renView;
	
	/**
	 * Written by checkOnlyOne and reset to 0 when a check view reports unchecked; read by share,
	 * getEmotion, getFriends, jumpToFriends, isOnCheck and onRestart.
	 */
	private int type;//分享类型 0.未选择 1.新浪微博 2.腾讯微博 3.人人 4.QQ空间
	private ImageButton friendBtn,emotionBtn;
	private LinearLayout friendslayout,emotionlayout;
	private EditText text;
	private ProgressDialog progressDialog;
	private TextView num;
	/**
	 * True while the counted length is over WEIBO_LIMIT_COUNT; set only by textWatcher.
	 */
	private boolean isCountOut = false;
	private GridView gridView;
	/**
	 * Set when the settings header button opens ShareSetting; onRestart uses it once to reset the
	 * message, then clears it.
	 */
	private boolean isGoSetting;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// showHeader runs first so config exists before anything calls getHeaderConfig; init then
		// wires the views and clients, and getBundle loads the picture.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_share);
		showHeader();
		init();
		getBundle();
	}
	
	
	/**
	 * The action ids are the drawable ids handed to addConfig in showHeader, so each case matches
	 * one header button.
	 */
	private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {
		
		@Override
		public void onHeaderItemClick(View v, int actionId, CommonHeaderView header) {
			switch (actionId) {
			case R.drawable.btn_back_selector:
				CommonShareActivity.this.finish();
				break;
			
			case R.drawable.btn_category_home_selector:
				backHome();
				break;
				
			case R.drawable.btn_setting_selector:
				startActivity(new Intent(CommonShareActivity.this, ShareSetting.class));
				// Marks the trip to settings so onRestart refreshes the default message for the
				// current target when the user comes back.
				isGoSetting = true;
				break;
				
			case R.drawable.btn_save_selector:   // 保存图片
				ShareUtils.savePic(CommonShareActivity.this, bitmap);
				break; 
				
			case R.drawable.btn_share_selector:   //直接分享消息
				share();
				break;

			default:
				break;
			}
			
		}
	};
	
	/**
	 * Builds a fresh HeaderConfig on each call. Callers run it again after a sign-in or on restart
	 * so the settings button appears or disappears with the stored status flags.
	 */
	private void showHeader() {
		view = (CommonHeaderView)findViewById(R.id.main_common_header);
		config = new HeaderConfig();
		
		config.setHeaderStatus(true);
		
		config.addConfig(1, R.drawable.btn_back_selector);
		// The settings button is added only when at least one of the four services reports a
		// stored sign-in.
		if (WeiboEditor.readQstatus(this)||WeiboEditor.readXstatus(this)||WeiboEditor.readQzonestatus(this)||WeiboEditor.readRstatus(this)) {
			config.addConfig(2, R.drawable.btn_setting_selector);
		}

		config.addConfig(5, R.drawable.btn_save_selector);
		config.addConfig(6, R.drawable.btn_category_home_selector);
		config.addConfig(7, R.drawable.btn_share_selector);
	    config.setHeaderListener(headerListener);
	    
	    view.setupHeader(config);
	}
	
	/**
	 * Asks before leaving: yes opens HomeActivity and finishes this screen; no does nothing, so
	 * the dialog just closes.
	 */
	private void backHome(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.cancel_share));
		
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(CommonShareActivity.this,HomeActivity.class));
				
				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}

	@Override
	public HeaderConfig getHeaderConfig() {
		return config;
	}
	
	private void getBundle(){
		MagicApplication application = (MagicApplication) getApplication();
		// The shared bitmap comes from the application object, not from the Intent, so it must
		// already be set by the editing screen before this one starts.
		bitmap = application.getPictureEditData().getShareData();
	}
	
	/**
	 * Replaces whatever the user typed with the default message for a target: QQ and SINA each
	 * have their own, QZONE and RENREN share one, and any other value, including 0 from onRestart,
	 * gets the generic share_msg. The caret is moved to the end.
	 */
	private void initMsg(int position){
		String msg ;
		if (position==QWeibo.QQ) {
			msg = getResources().getString(R.string.share_qqmsg);
		}else if (position ==XWeibo.SINA) {
			msg = getResources().getString(R.string.share_sinamsg);
		}else if (position == Qzone.QZONE||position==RenRen.RENREN) {
			msg = getResources().getString(R.string.share_renrenorqzonemsg);
		}else {
			msg = getResources().getString(R.string.share_msg);
		}
		
		text.setText(msg);
		text.setSelection(msg.length());
	}
	
	//初始化
	private void init(){
		// One OAuth and one OAuthHttp are shared by all four clients.
		oAuth = new OAuth();
		oAuthHttp = new OAuthHttp();
		xWeibo = new XWeibo(oAuth,oAuthHttp);
		qWeibo = new QWeibo(oAuth,oAuthHttp);
		
		qzone = new Qzone(oAuth,oAuthHttp);
		renren = new RenRen(oAuth,oAuthHttp);
		
		num = (TextView) findViewById(R.id.num);
		
		friendBtn = (ImageButton) findViewById(R.id.friends);
		emotionBtn = (ImageButton) findViewById(R.id.emotion);
		friendslayout = (LinearLayout) findViewById(R.id.friend_layout);
		emotionlayout = (LinearLayout) findViewById(R.id.emotion_layout);
		
		friendslayout.setOnClickListener(this);
		emotionlayout.setOnClickListener(this);
		text = (EditText) findViewById(R.id.et_content);
		// num is looked up earlier because the setText below already fires onTextChanged, which
		// writes to num.
		text.addTextChangedListener(textWatcher);
		// Setting the default text here runs the watcher once, so the counter starts out matching
		// this message.
		text.setText(getResources().getString(R.string.share_msg));
		text.setSelection(getResources().getString(R.string.share_msg).length());
		initChooseView();
	}
	
	/**
	 * Recomputes the remaining-count label and isCountOut on every edit; only onTextChanged does
	 * any work.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String sStr = s.toString();
			int countTotal = 0;
			// Counts in half units by each char's byte length in the default charset: 3 bytes (a
			// CJK char in UTF-8) adds 2, 1 byte (ASCII) adds 1, and any other length adds nothing.
			for (int i = 0; i < sStr.length(); i++) {
			    char c = sStr.charAt(i); 
			    String cStr = String.valueOf(c);
			    int l = cStr.getBytes().length;

			    if (l == 3) {
			      countTotal += 2;
			    }
			    if (l == 1) {
			      countTotal += 1;
			    }
			}
			int nowCount = 0;
			// Half units are turned into whole characters, rounding odd totals up: "ab" plus two
			// 3-byte chars gives 1+1+2+2=6, so 3; "abc" gives 3, so 2.
			if (countTotal % 2 == 0) {
			    nowCount = countTotal / 2;
			} else {
			    nowCount = countTotal / 2 + 1;
			}
			if (nowCount>WEIBO_LIMIT_COUNT) {
				isCountOut = true;
				num.setTextColor(Color.RED);
			}else {
				num.setTextColor(Color.BLACK);
				isCountOut = false;
			}
			// Shows what is left, which goes negative past the limit: a count of 142 shows -2 in
			// red.
			num.setText(""+(WEIBO_LIMIT_COUNT-nowCount));
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			
		}
	};

	/** 初始化分享需要的控制器 **/
	private void initChooseView() {
		// The four target views come from the layout; each gets its label, icon and the listener
		// that drives selection.
		qzoneView = (ShareCheckView) findViewById(R.id.qzoneView);
		sinaView = (ShareCheckView) findViewById(R.id.sinaView);
		qqView = (ShareCheckView) findViewById(R.id.qqView);
		renView = (ShareCheckView) findViewById(R.id.renView);
		
		qzoneView.setTextViewText(getResources().getString(R.string.sharebyqzone));
		qzoneView.setImageResource(R.drawable.qzone);
		qzoneView.setCheckBoxListener(qzoneCheckListener);
		
		sinaView.setTextViewText(getResources().getString(R.string.sharebysinaweibo));
		sinaView.setImageResource(R.drawable.sina_weibo);
		sinaView.setCheckBoxListener(sinaCheckListener);

		qqView.setTextViewText(getResources().getString(R.string.sharebyqqweibo));
		qqView.setImageResource(R.drawable.qq_weibo);
		qqView.setCheckBoxListener(qqCheckListener);
		
		renView.setTextViewText(getResources().getString(R.string.sharebyrenren));
		renView.setImageResource(R.drawable.renren);
		renView.setCheckBoxListener(renCheckListener);
	}
	
	// QZONE分享方式的选中监听
	private CheckListener qzoneCheckListener = new CheckListener() {

		@Override
		public void listener(boolean isChecked) {
			// When checked: a stored sign-in selects Qzone at once; with no network the box is
			// selected and then unchecked by networkErrorDialog; otherwise RenRen_OAuth_Page is
			// opened with TYPE QZONE and its result goes to forAccessToken. Unchecking clears
			// type.
			if (isChecked) {
				if (WeiboEditor.readQzonestatus(CommonShareActivity.this)) {
					checkOnlyOne(Qzone.QZONE);
					hiddenBtn(Qzone.QZONE);
					initMsg(Qzone.QZONE);
				}else {
					if (!network()) {
						checkOnlyOne(Qzone.QZONE);
						networkErrorDialog(Qzone.QZONE);
					}else {
						checkOnlyOne(Qzone.QZONE);
						type = Qzone.QZONE;
						Intent intent = new Intent(CommonShareActivity.this, RenRen_OAuth_Page.class);
						Bundle bundle = new Bundle();
						bundle.putInt(TYPE, Qzone.QZONE);
						intent.putExtras(bundle);
						startActivityForResult(intent, RenRen_OAuth_Page.requestCode);
					}
				}
			}else
				type = 0;

		}
	};
	
	/**
	 * Same flow as the Qzone listener, but sign-in uses OAuth_Page with request code 1, and
	 * onActivityResult sends a result holding uid to getXNick.
	 */
	private CheckListener sinaCheckListener = new CheckListener() {
		
		@Override
		public void listener(boolean isChecked) {
			if (isChecked) {
				if (WeiboEditor.readXstatus(CommonShareActivity.this)) {
					checkOnlyOne(XWeibo.SINA);
					hiddenBtn(XWeibo.SINA);
					initMsg(XWeibo.SINA);
				}else {
					if (!network()) {
						checkOnlyOne(XWeibo.SINA);
						networkErrorDialog(XWeibo.SINA);
					}else {
						checkOnlyOne(XWeibo.SINA);
						Intent intent = new Intent(CommonShareActivity.this, OAuth_Page.class);
						Bundle bundle = new Bundle();
						bundle.putInt(TYPE, XWeibo.SINA);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
				}
			}else {
				type = 0;
			}
		}
	};
	
	//QQ分享方式的选中监听
	private CheckListener qqCheckListener = new CheckListener() {
		
		// Same flow as the Sina listener; an OAuth_Page result holding openid goes to getQNick.
		@Override
		public void listener(boolean isChecked) {
			if (isChecked) {
				if (WeiboEditor.readQstatus(CommonShareActivity.this)) {
					checkOnlyOne(QWeibo.QQ);
					hiddenBtn(QWeibo.QQ);
					initMsg(QWeibo.QQ);
				}else {
					if (!network()) {
						checkOnlyOne(QWeibo.QQ);
						networkErrorDialog(QWeibo.QQ);
					}else {
						checkOnlyOne(QWeibo.QQ);
						Intent intent = new Intent(CommonShareActivity.this, OAuth_Page.class);
						Bundle bundle = new Bundle();
						bundle.putInt(TYPE, QWeibo.QQ);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
				}
			}else {
				type = 0;
			}
		}
	};
	
	//人人分享方式的选中监听
	private CheckListener renCheckListener =new CheckListener() {
		
		@Override
		public void listener(boolean isChecked) {
			// Unlike the other three listeners, this one checks the network before the stored
			// status, so with no network even a signed-in RenRen choice is undone.
			if (isChecked) {
				
				if (!network()) {
					checkOnlyOne(RenRen.RENREN);
					networkErrorDialog(RenRen.RENREN);
				}else {
					if (WeiboEditor.readRstatus(CommonShareActivity.this)) {
						checkOnlyOne(RenRen.RENREN);
						hiddenBtn(RenRen.RENREN);
						initMsg(RenRen.RENREN);
					}else {
						checkOnlyOne(RenRen.RENREN);
						Intent intent = new Intent(CommonShareActivity.this, RenRen_OAuth_Page.class);
						Bundle bundle = new Bundle();
						bundle.putInt(TYPE, RenRen.RENREN);
						intent.putExtras(bundle);
						startActivityForResult(intent, RenRen_OAuth_Page.requestCode);
					}
				}
			}else {
				type = 0;
			}
		}
	};
	
	/**
	 * Created on the main thread, so messages posted from the networkErrorDialog worker thread run
	 * here, where setChecked may touch views. Each code unchecks the view of the matching target,
	 * and unknown codes are ignored.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				qzoneView.setChecked(false);
				break;

			case 3:
				renView.setChecked(false);
				break;
			case 1:
				sinaView.setChecked(false);
				break;
				
			case 2:
				qqView.setChecked(false);
				break;
			}
		};
	};
	
	/**
	 * Unchecks the other three views and checks the chosen one. An unknown position changes no
	 * view but is still stored in type.
	 */
	private void checkOnlyOne(int position){
		switch (position) {
		case XWeibo.SINA:
			qzoneView.setChecked(false);
			qqView.setChecked(false);
			renView.setChecked(false);
			sinaView.setChecked(true);
			break;
		case QWeibo.QQ:
			sinaView.setChecked(false);
			qzoneView.setChecked(false);
			renView.setChecked(false);
			qqView.setChecked(true);
			break;
		case RenRen.RENREN:
			sinaView.setChecked(false);
			qqView.setChecked(false);
			qzoneView.setChecked(false);
			renView.setChecked(true);
			break;
		case Qzone.QZONE:
			sinaView.setChecked(false);
			qqView.setChecked(false);
			renView.setChecked(false);
			qzoneView.setChecked(true);
			break;

		default:
			break;
		}
		// type is assigned after the setChecked calls, so it holds position even if an unchecked
		// listener set it to 0 along the way.
		type = position;
		
	}
	
	/**
	 * Takes the token fields returned by OAuth_Page and fetches the nick first; credentials are
	 * saved only when that lookup succeeds, otherwise a failure toast is shown and nothing is
	 * stored.
	 */
	private void getQNick(Bundle bundle){
		final String expires_in = bundle.getString("expires_in");
		final String access_token = bundle.getString("access_token");
		final String openid = bundle.getString("openid");
		qWeibo.getUserNick(access_token, openid, new OAuth_Callback() {
			
			@Override
			public void success(Object obj) {
				WeiboEditor.saveQweibo(CommonShareActivity.this, expires_in,access_token, openid);
				WeiboEditor.addQNick(CommonShareActivity.this, (String)obj);
				showHeader();
				checkOnlyOne(QWeibo.QQ);
				hiddenBtn(QWeibo.QQ);
				initMsg(QWeibo.QQ);
			}
			
			@Override
			public void failure(Object obj) {
				showToast(getResources().getString(R.string.commonshare_weibo_fail));
			}
		});
	}
	
	/**
	 * Same as getQNick but keyed by uid; the old config is cleared before the header is rebuilt.
	 */
	private void getXNick(Bundle bundle){
		final String expires_in = bundle.getString("expires_in"); //有效期
		final String access_token = bundle.getString("access_token"); //访问令牌
		final String uid = bundle.getString("uid");
		xWeibo.getUserNick(access_token, uid, new OAuth_Callback() {

			@Override
			public void success(Object obj) { 
				WeiboEditor.saveXweibo(CommonShareActivity.this, expires_in, access_token, uid);
				WeiboEditor.addXNick(CommonShareActivity.this, (String)obj);
				config.clearAllConfig();
				showHeader();
				checkOnlyOne(XWeibo.SINA);
				hiddenBtn(XWeibo.SINA);
				initMsg(XWeibo.SINA);
			}

			@Override
			public void failure(Object obj) {
				showToast(getResources().getString(R.string.commonshare_weibo_fail));
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle = null;
		// Request code 1 is OAuth_Page: openid marks a QQ sign-in and uid marks Sina. A bundle
		// with neither key is ignored.
		if (requestCode==1&&resultCode == OAuth_Page.resultCode) {
			if (data!=null) {
				bundle = data.getExtras();
				if (bundle.containsKey("openid")) {
					getQNick(bundle);
				}else if (bundle.containsKey("uid")) {
					getXNick(bundle);
				};
			}
		};
		// RenRen_OAuth_Page serves both RenRen and Qzone; forAccessToken tells them apart by the
		// keys in the bundle.
		if (requestCode == RenRen_OAuth_Page.requestCode && resultCode == RenRen_OAuth_Page.resultCode) {
			if (data!=null) {
				bundle = data.getExtras();
				forAccessToken(bundle);
			}
		}
			
		// Friends returns either a chosen friend or a timeout flag with the target type.
		if (requestCode == Friends.requestCode&&resultCode == Friends.resultCode) {
			if (data!=null) {
				bundle = data.getExtras();
				if (bundle.containsKey("friend")) {
					String str = bundle.getString("friend");
					// The friend is appended as " @name" at the end of the text, whatever the
					// caret position, and the caret then moves to the end.
					text.setText(text.getText().toString()+" @"+str);
					text.setSelection(text.getText().toString().length());
				}else {
					// On timeout the selection is rechecked against stored status and the header
					// rebuilt, then the target is signed in again: RenRen by refresh token, Sina
					// and QQ by reopening OAuth_Page. A QZONE type matches no branch here.
					if (bundle.getBoolean("timeout")) {
						isOnCheck();
						config.clearAllConfig();
						showHeader();
						int position = bundle.getInt("type");
						if (position == RenRen.RENREN) {
							// After a successful refresh the target is reselected and Friends is
							// reopened, so the user can carry on picking.
							renren.getRefreshAccessToken(CommonShareActivity.this, WeiboEditor.readRrefreshToken(CommonShareActivity.this), new OAuth_Callback() {
								
								@Override
								public void success(Object obj) {
									checkOnlyOne(RenRen.RENREN);
									hiddenBtn(RenRen.RENREN);
									initMsg(RenRen.RENREN);
									jumpToFriends();
								}
								
								@Override
								public void failure(Object obj) {
									showToast(getResources().getString(R.string.commonshare_weibo_fail));
								}
							});
						}
						if (position == XWeibo.SINA) {
							checkOnlyOne(XWeibo.SINA);
							Intent intent = new Intent(CommonShareActivity.this, OAuth_Page.class);
							Bundle xbundle = new Bundle();
							xbundle.putInt(TYPE, XWeibo.SINA);
							intent.putExtras(xbundle);
							startActivityForResult(intent, 1);
						}
						if (position == QWeibo.QQ) {
							checkOnlyOne(QWeibo.QQ);
							Intent intent = new Intent(CommonShareActivity.this, OAuth_Page.class);
							Bundle qbundle = new Bundle();
							qbundle.putInt(TYPE, QWeibo.QQ);
							intent.putExtras(qbundle);
							startActivityForResult(intent, 1);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 根据授权码获取access Token
	 * @param bundle 授权页面返回的数据
	 */
	private void forAccessToken(Bundle bundle){
		// A verifier means a RenRen code to exchange for a token; an access_token means Qzone. If
		// both keys are present, both calls run.
		if (bundle.containsKey("verifier")) {
			renren.getAccessToken(this, bundle.getString("verifier"),new OAuth_Callback() {
				
				@Override
				public void success(Object obj) {
					config.clearAllConfig();
					showHeader();
					checkOnlyOne(RenRen.RENREN);
					hiddenBtn(RenRen.RENREN);
					initMsg(RenRen.RENREN);
				}
				
				@Override
				public void failure(Object obj) {
					showToast(getResources().getString(R.string.commonshare_weibo_fail));
				}
			});
		}
		if (bundle.containsKey("access_token")) {
			final String access_token = bundle.getString("access_token");//token
			// expires_in must be a decimal string; if it is missing or not numeric, Long.parseLong
			// throws.
			final long expires_in = Long.parseLong(bundle.getString("expires_in"));
			qzone.getOpenid(access_token,new OAuth_Callback() {
				
				@Override
				public void success(Object obj) {
					String openid = (String)obj;
					// The current time is saved with the token, and share later passes it to
					// isTimeOut through readqzoneTime.
					WeiboEditor.writeQzoneaccount(CommonShareActivity.this, access_token, expires_in, openid,System.currentTimeMillis());
					config.clearAllConfig();
					showHeader();
					checkOnlyOne(Qzone.QZONE);
					hiddenBtn(Qzone.QZONE);
					initMsg(Qzone.QZONE);
				}
				
				@Override
				public void failure(Object obj) {
					showToast(getResources().getString(R.string.commonshare_weibo_fail));
				}
			});
		}
	}
	
	/** 分享逻辑 **/
	private void share() {
		
		// The checks run in order: network, empty text, over-limit text, and only then the
		// selected target.
		if (!network()) {
			showToast(getResources().getString(R.string.commonshare_weibo_fail));
		}else {
			String share_text = text.getText().toString();
			
			if (ShareUtils.isEmpty(share_text)) { //判断输入的微博内容不能为空
				showToast(getResources().getString(R.string.commonshare_weibo_contenterror));
			}else if (isCountOut) { //判断微博字数不能超过140字
				showToast(getResources().getString(R.string.weibo_out_count_str));
			}else {
				switch (type) {
				case 0:
					showToast(getResources().getString(R.string.choose_share));
					break;
					
				case XWeibo.SINA: //发送新浪微博
					// An expired token is cleared and sign-in restarts instead of posting; after
					// sign-in the target is only reselected, so the user must press share again.
					if (WeiboEditor.isTimeOut(WeiboEditor.readXTime(CommonShareActivity.this), WeiboEditor.readXExpiresIn(CommonShareActivity.this))) {
						WeiboEditor.clearXweibo(CommonShareActivity.this);
						checkOnlyOne(XWeibo.SINA);
						Intent intent = new Intent(CommonShareActivity.this, OAuth_Page.class);
						Bundle bundle = new Bundle();
						bundle.putInt(TYPE, XWeibo.SINA);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}else {
						// The progress dialog is shown before the upload, and both callbacks
						// dismiss it.
						showDialog();
						xWeibo.updateWithPic(this, text.getText().toString(), bitmap, WeiboEditor.readXweiboAccessToken(CommonShareActivity.this), new OAuth_Callback() {
							
							@Override
							public void success(Object obj) {
								progressDialog.dismiss();
								showToast(getResources().getString(R.string.share_sinaweibo_success));
							}
							
							@Override
							public void failure(Object obj) {
								progressDialog.dismiss();
								showToast(getResources().getString(R.string.commonshare_weibo_share_fail));
							}
						});
					}
					break;
					
				case QWeibo.QQ: //发送腾讯微博
					if (WeiboEditor.isTimeOut(WeiboEditor.readQTime(CommonShareActivity.this), WeiboEditor.readQExpiresIn(CommonShareActivity.this))) {
						WeiboEditor.clearQWeibo(CommonShareActivity.this);
						checkOnlyOne(QWeibo.QQ);
						Intent intent = new Intent(CommonShareActivity.this, OAuth_Page.class);
						Bundle bundle = new Bundle();
						bundle.putInt(TYPE, QWeibo.QQ);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}else {
						showDialog();
						qWeibo.updateWithPic(this, text.getText().toString(), bitmap,WeiboEditor.readQweiboAccessToken(CommonShareActivity.this),WeiboEditor.readOpenid(CommonShareActivity.this), new OAuth_Callback() {
							
							@Override
							public void success(Object obj) {
								progressDialog.dismiss();
								showToast(getResources().getString(R.string.share_qqweibo_success));
							}
							
							@Override
							public void failure(Object obj) {
								progressDialog.dismiss();
								showToast(getResources().getString(R.string.commonshare_weibo_share_fail));
							}
						});
					}
					break;
					
				case RenRen.RENREN:
					if (WeiboEditor.isTimeOut(WeiboEditor.readRtime(CommonShareActivity.this), WeiboEditor.readRExpires(CommonShareActivity.this))) {
						// The refresh token is read before clearRaccount, since clearing the
						// account would lose it.
						String refresh_token = WeiboEditor.readRrefreshToken(CommonShareActivity.this);
						WeiboEditor.clearRaccount(CommonShareActivity.this);
						renren.getRefreshAccessToken(CommonShareActivity.this, refresh_token, new OAuth_Callback() {
							
							@Override
							public void success(Object obj) {
								config.clearAllConfig();
								showHeader();
								checkOnlyOne(RenRen.RENREN);
								hiddenBtn(RenRen.RENREN);
								initMsg(RenRen.RENREN);
							}
							
							@Override
							public void failure(Object obj) {
								showToast(getResources().getString(R.string.commonshare_weibo_fail));
							}
						});
					}else {
						showDialog();
						renren.uploadPic(WeiboEditor.readRAccessToken(this), text.getText().toString(), bitmap, new OAuth_Callback() {
							
							@Override
							public void success(Object obj) {
								progressDialog.dismiss();
								showToast(getResources().getString(R.string.share_renren_success));
							}
							
							@Override
							public void failure(Object obj) {
								progressDialog.dismiss();
								showToast(getResources().getString(R.string.commonshare_weibo_share_fail));
							}
						});
					}
					
					break;
					
				case Qzone.QZONE://空间发送
					// An expired Qzone token has no refresh step here: the account is cleared and
					// RenRen_OAuth_Page opens again with TYPE QZONE.
					if (WeiboEditor.isTimeOut(WeiboEditor.readqzoneTime(CommonShareActivity.this), WeiboEditor.readqzoneExpires(this))) {
						WeiboEditor.clearQzoneaccount(this);
						checkOnlyOne(Qzone.QZONE);
						Intent intent = new Intent(CommonShareActivity.this, RenRen_OAuth_Page.class);
						Bundle bundle = new Bundle();
						bundle.putInt(TYPE, Qzone.QZONE);
						intent.putExtras(bundle);
						startActivityForResult(intent, RenRen_OAuth_Page.requestCode);
					}else {
						showDialog();
						qzone.uploadPic(this, WeiboEditor.readqzoneAccessToken(CommonShareActivity.this), WeiboEditor.readqzoneOpenid(CommonShareActivity.this), share_text, bitmap, new OAuth_Callback() {
							
							@Override
							public void success(Object obj) {
								progressDialog.dismiss();
								showToast(getResources().getString(R.string.share_qzone_success));
							}
							
							@Override
							public void failure(Object obj) {
								progressDialog.dismiss();
								showToast(getResources().getString(R.string.commonshare_weibo_share_fail));
							}
						});
					}
					break;
					
				default:
					break;
				}
			}
		}
	}
	
	/** 显示进度条 **/
	private void showDialog() {
		// Indeterminate and not cancelable, so it stays until an upload callback dismisses it.
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.commconshare_weibo_dialog_title), 
				getResources().getString(R.string.commconshare_weibo_dialog_msg), true, false);
	}

	@Override
	public void onClick(View v) {
		// The click listeners sit on the layouts that wrap the friend and emotion buttons.
		switch (v.getId()) {
		case R.id.friend_layout:
			getFriends();
			break;

		case R.id.emotion_layout:
			getEmotion();
			break;
		}
	}
	
	
	/**
	 * Sina uses its own emotion set; QQ and QZONE share the QQ set and qGridListener. RENREN has
	 * no case, so nothing opens, matching hiddenBtn hiding the emotion row for it.
	 */
	private void getEmotion() {
		if (type == 0) {
			showToast(getResources().getString(R.string.gobind));
		}else {
			switch (type) {
			case XWeibo.SINA:
				initPopup();
				gridView.setAdapter(new EmotionsAdapter(this,Emotions.sina_images));
				gridView.setOnItemClickListener(xGridListener);
				break;
				
			case QWeibo.QQ:
				initPopup();
				gridView.setAdapter(new EmotionsAdapter(this,Emotions.qq_images));
				gridView.setOnItemClickListener(qGridListener);
				break;
				
			case Qzone.QZONE:
				initPopup();
				gridView.setAdapter(new EmotionsAdapter(this,Emotions.qq_images));
				gridView.setOnItemClickListener(qGridListener);
				break;

			default:
				break;
			}
		}
	}
	
	private PopupWindow mPopupWindow;
	/**
	 * Builds a new popup and grid on each call, 300 px high and focusable, anchored to the bottom
	 * of R.id.layout. gridView is replaced each time, so callers set the adapter and listener
	 * after this returns.
	 */
	private void initPopup() {
		View view = LayoutInflater.from(this).inflate(R.layout.emotions, null);
		gridView = (GridView) view.findViewById(R.id.emotions_grid);
		mPopupWindow = new PopupWindow(view, android.view.WindowManager.LayoutParams.FILL_PARENT, 300,
				true);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_emotion));
		mPopupWindow.showAtLocation((View) findViewById(R.id.layout), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Needs a network and a selected target; jumpToFriends then opens Friends only for SINA, QQ or
	 * RENREN.
	 */
	public void getFriends() { // 获取好友
		if (!network()) {
			showToast(getResources().getString(R.string.networkerror));
		}else {
			if (type == 0) {
				showToast(getResources().getString(R.string.gobind));
			}else {
				jumpToFriends();
			}
		}
		
	}
	
	/**
	 * QZONE and 0 match no case, so no screen opens for them.
	 */
	private void jumpToFriends(){
		Intent intent = new Intent(CommonShareActivity.this, Friends.class);
		Bundle bundle = new Bundle();
		switch (type) {
		case XWeibo.SINA:
			bundle.putInt(TYPE, XWeibo.SINA);
			intent.putExtras(bundle);
			startActivityForResult(intent, Friends.requestCode);
			break;

		case QWeibo.QQ:
			bundle.putInt(TYPE, QWeibo.QQ);
			intent.putExtras(bundle);
			startActivityForResult(intent, Friends.requestCode);
			break;
			
		case RenRen.RENREN:
			bundle.putInt(TYPE, RenRen.RENREN);
			intent.putExtras(bundle);
			startActivityForResult(intent, Friends.requestCode);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Inserts the chosen emotion name at the caret and puts the caret right after it. The grid
	 * position indexes Emotions.sina_emotions, so its order must match sina_images. With "abc",
	 * caret 1 and name "E", the text becomes "aEbc" with the caret at 2.
	 */
	private OnItemClickListener xGridListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// 获取光标所在位置
			int index = text.getSelectionStart();
			// 获取文字框内容
			String string = text.getText().toString();
			// 获取表情
			String name = Emotions.sina_emotions[position];
			text.setText(new StringBuilder(string.substring(0, index)).append(name).append(
					string.substring(index, string.length())).toString());
			text.setSelection(new StringBuilder(string.substring(0, index)).append(name).toString()
					.length());
		}
	};
	
	/**
	 * Same insertion as xGridListener, using Emotions.qq_emotions for both the QQ and the QZONE
	 * grids.
	 */
	private OnItemClickListener qGridListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// 获取光标所在位置
			int index = text.getSelectionStart();
			// 获取文字框内容
			String string = text.getText().toString();
			// 获取表情
			String name = Emotions.qq_emotions[position];
			text.setText(new StringBuilder(string.substring(0, index)).append(name).append(
					string.substring(index, string.length())).toString());
			text.setSelection(new StringBuilder(string.substring(0, index)).append(name).toString()
					.length());
		}
	};
	
	
	/**
	 * False when there is no active network or it reports not available.
	 */
	public boolean network(){
		ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		
		return networkInfo != null && networkInfo.isAvailable();
	}
	
	/**
	 * On return from another screen, the header is rebuilt and a target signed out in settings is
	 * unchecked; the message is reset only when coming back from settings.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		config.clearAllConfig();
		showHeader();
		isOnCheck();
		if (isGoSetting) {
			initMsg(type);
		}
		isGoSetting = false;
	}
	
	/**
	 * Unchecks the current target's view when its stored status is now false; type itself changes
	 * only if that view's listener runs.
	 */
	private void isOnCheck(){
		switch (type) {
		case XWeibo.SINA:
			if (!WeiboEditor.readXstatus(CommonShareActivity.this)) {
				sinaView.setChecked(false);
			}
			break;

		case QWeibo.QQ:
			if (!WeiboEditor.readQstatus(CommonShareActivity.this)) {
				qqView.setChecked(false);
			}
			break;
		case RenRen.RENREN:
			if (!WeiboEditor.readRstatus(CommonShareActivity.this)) {
				renView.setChecked(false);
			}
			break;
		case Qzone.QZONE:
			if (!WeiboEditor.readQzonestatus(CommonShareActivity.this)) {
				qzoneView.setChecked(false);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Shows a short custom toast, centred, built from the map_sign_dialog layout.
	 */
	private void showToast(String result) {
		View signView = View.inflate(this, R.layout.map_sign_dialog, null);
		Toast toast = new Toast(this);
		toast.setView(signView);
		TextView tv = (TextView) signView.findViewById(R.id.map_sign_result_text);
		tv.setText(result);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Shows the network toast, then a worker thread waits 2500 ms and asks the handler to uncheck
	 * the view for position. If the thread is interrupted, the view stays checked.
	 */
	private void networkErrorDialog(final int position) {
		showToast(getResources().getString(R.string.networkerror));
		new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                	Thread.sleep(2500);
					handler.sendEmptyMessage(position);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
        }).start();
	}
	
	/**
	 * SINA falls through to the QQ case, so both show the friend and emotion controls; RENREN
	 * shows friends only, QZONE emotions only, and other values leave the views as they are.
	 */
	private void hiddenBtn(int position){
		switch (position) {
		case XWeibo.SINA:
			

		case QWeibo.QQ:
			friendBtn.setVisibility(View.VISIBLE);
			emotionBtn.setVisibility(View.VISIBLE);
			friendslayout.setVisibility(View.VISIBLE);
			emotionlayout.setVisibility(View.VISIBLE);
			break;
			
		case RenRen.RENREN:
			friendBtn.setVisibility(View.VISIBLE);
			emotionBtn.setVisibility(View.INVISIBLE);
			friendslayout.setVisibility(View.VISIBLE);
			emotionlayout.setVisibility(View.INVISIBLE);
			break;
			
		case Qzone.QZONE:
			friendBtn.setVisibility(View.INVISIBLE);
			emotionBtn.setVisibility(View.VISIBLE);
			friendslayout.setVisibility(View.INVISIBLE);
			emotionlayout.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}
}
