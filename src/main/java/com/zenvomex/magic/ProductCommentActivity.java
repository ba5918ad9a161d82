/*
 * Lets the user post one comment on a product whose id arrives in the "goodsId" extra. The edit
 * box starts with a hint string that is cleared on touch. The header's done button checks the text
 * and sends it through ConnectionUtils, and mReceiver reads the server's resultCode and passes it
 * to commentResult. commentResult shows a custom centered toast; on success it records the post
 * and closes, and onBackPressed returns RESULT_OK only after such a success.
 */
package com.zenvomex.magic;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.common.ConnectionHelper;
import com.zenvomex.magic.common.ConnectionUtils;

import org.json.JSONObject;

/**
 * @Title:商品评论页面
 * @Description: 发表商品评论
 * 
 */
public class ProductCommentActivity extends BaseActivity {
	/**
	 * Stays 0 when the activity is started without extras.
	 */
	private int id;
	private EditText text;
	private HeaderConfig config;
	/**
	 * SUCCESS matches the server's success code 0. A server code equal to 10 or 20 would show the
	 * local "already sent" or "empty" message.
	 */
	private int SUCCESS = 0, ERROR = 1, NOSEND = 10, NONULL = 20;
	/**
	 * Only set by a successful post, and read by onBackPressed to choose the activity result.
	 */
	private boolean send_State;
	/**
	 * Counts successful posts; any value above zero makes the done button report NOSEND instead of
	 * sending.
	 */
	int count = 0;
	private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {

		@Override
		public void onHeaderItemClick(View view, int drawableId,
				CommonHeaderView header) {
			String msg;
			String send_msg;
			switch (drawableId) {
			case R.drawable.btn_back_selector:
				onBackPressed();
				break;
			// 进入主页
			case R.drawable.btn_category_home_selector:
				startActivity(HomeActivity.class);
				break;
			case R.drawable.btn_done_selector:
				// The hint text counts as empty: it is cleared and reported as NONULL.
				// Whitespace-only text is also NONULL; otherwise the trimmed text is what gets
				// sent.
				if (count == 0) {// 评论只能发表一次
					msg = text.getText().toString();// 获取评论信息
					if (msg.equals(getResources()
							.getString(R.string.comment_msg))) {
						text.setText("");
						commentResult(NONULL);
					} else if((send_msg = msg.trim()).length()==0){
						commentResult(NONULL);
					}else {
						// 发送评论内容到后台
						ConnectionUtils
								.sendCommentsData(ProductCommentActivity.this,
										id, send_msg, mReceiver);
					}
				} else {// 评论只能发表一次
					commentResult(NOSEND);
				}
				break;

			default:
				break;
			}
		}
	};

	// 请求结果
	private ConnectionHelper.RequestStateReceiver mReceiver = new ConnectionHelper.RequestStateReceiver() {
		public void onRequestResult(String result) {
			// A null reply, a missing "result" object or a non-integer resultCode all become
			// ERROR, and any code the constants do not match falls through to the error message as
			// well.
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject jo = json.getJSONObject("result");
					// 评论结果0为成功
					commentResult(jo.getInt("resultCode"));
				} catch (Exception e) {
					commentResult(ERROR);
				}
			} else {
				commentResult(ERROR);
			}
		}
	};

	// 根据结果显示信息
	private void commentResult(int result) {
		// 自定义显示内容
		View signView = View.inflate(this, R.layout.map_sign_dialog, null);
		// 显示
		Toast toast = new Toast(this);
		toast.setView(signView);
		TextView tv = (TextView) signView
				.findViewById(R.id.map_sign_result_text);
		// 给自定义toast显示控件赋值
		if (result == SUCCESS) {
			count++;
			send_State = true;
			tv.setText(getResources().getString(R.string.comment_sucess));
			// Ends the activity with RESULT_OK; the toast is still set up and shown after
			// finishing has been requested.
			onBackPressed();
		} else if (result == NOSEND) {
			tv.setText(getResources().getString(R.string.hassend));
			// Puts the hint back so that the box shows no leftover text after a repeated attempt.
			text.setText(getResources().getString(R.string.comment_msg));
		} else if (result == NONULL) {
			tv.setText(getResources().getString(R.string.nonull));
		} else {
			// The typed comment stays, so it can be sent again.
			tv.setText(getResources().getString(R.string.comment_error));
		}

		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_comment);
		// 获取上个页面传的商品id
		if (getIntent().getExtras() != null) {
			id = getIntent().getExtras().getInt("goodsId");
		}
		// 头部视图的点击事件
		config = getHeaderConfig();
		config.setHeaderStatus(true);
		config.addConfig(1, R.drawable.btn_back_selector);
		config.addConfig(6,
				R.drawable.btn_category_home_selector);
		config.addConfig(7,
				R.drawable.btn_done_selector);
		config.setHeaderListener(headerListener);
		setCommonHeader(R.id.common_header_view);
		// 发表评论的编辑框
		text = (EditText) findViewById(R.id.product_comment_edittext);
		text.setText(getResources().getString(R.string.comment_msg));
		text.setSelection(text.length());// 将光标移至文字的末尾
		// 触摸之后清空提示文字
		text.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (text.getText().toString().equals(getResources().getString(R.string.comment_msg))) {
					text.setText("");
				}
				return false;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The result tells the caller whether a comment was actually posted, whichever way the
		// user leaves.
		if (send_State == true) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

}
