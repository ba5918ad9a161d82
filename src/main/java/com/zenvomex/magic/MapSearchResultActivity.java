/*
 * Shows one shop's details and lets the user sign in at it. onCreate reads the shop, the user's
 * distance and the user's coordinates from the intent extras and fills the text views. The sign
 * button checks the distance and the count field before sending a request. The reply's resultCode,
 * or a locally chosen code, goes to signResult, which picks the toast text and counts successes.
 */
package com.zenvomex.magic;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.common.ConnectionHelper;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.map.ShopDetail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 详情界面
 */
public class MapSearchResultActivity extends BaseActivity {

	private HeaderConfig config;
	/**
	 * signResult compares the server's resultCode against these values as well. A server reply of
	 * 10 or 11 would therefore show the already-signed or too-far text.
	 */
	private int SIGN_SUCCESS = 0;
	private int SIGN_ERROR = 1;
	private int NOSEND = 10;
	// 超出签到距离
	private int CANNOTSIGN = 11;
	// 签到成功后计数，不再重复发送签到请求
	private int count = 0;
	private ShopDetail shop;
	/**
	 * Distance passed by the caller under "mydis", compared with 500 before any request is sent.
	 */
	private int myDis;
	private double myLongitude;
	private double myLatitude;

	private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {

		@Override
		public void onHeaderItemClick(View headerView, int action,
				CommonHeaderView header) {
			switch (action) {
			case R.drawable.btn_back_selector:
				// 后退按钮
				finish();
				break;
			case R.drawable.btn_category_home_selector:
				// 首页
				startActivity(HomeActivity.class);
				break;
			}
		}
	};

	private View.OnClickListener btnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.map_search_result_sign:

				// A request goes out only when myDis is under 500 and no sign-in has succeeded yet
				// on this screen. It sends the device's own position, so the server can check it.
				if (myDis < 500) {
					if (count == 0) {
						ConnectionUtils.sign(MapSearchResultActivity.this,
								shop.getId(), myLongitude,
								myLatitude, mReceiver);
					} else {
						signResult(NOSEND);
					}

				} else {
					signResult(CANNOTSIGN);
				}

				break;
			}
		}
	};

	/**
	 * Any failure to get or parse a reply is shown as SIGN_ERROR. Otherwise the server's
	 * resultCode is passed through unchanged.
	 */
	private ConnectionHelper.RequestStateReceiver mReceiver = new ConnectionHelper.RequestStateReceiver() {

		@Override
		public void onRequestResult(String data) {

			if (data != null) {

				JSONObject json;
				try {

					json = new JSONObject(data);
					JSONObject jsonRet = json.getJSONObject("result");
					int resultCode = jsonRet.getInt("resultCode");
					signResult(resultCode);

				} catch (JSONException e) {
					signResult(SIGN_ERROR);
					e.printStackTrace();
				}

			} else {
				
				signResult(SIGN_ERROR);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_search_result);

		config = getHeaderConfig();
		config.setHeaderStatus(true);
		config.addConfig(1,
				R.drawable.btn_back_selector);
		config.addConfig(7,
				R.drawable.btn_category_home_selector);
		config.setHeaderListener(headerListener);
		setCommonHeader(R.id.common_header_view);
		// 签到按钮
		Button signbtn = (Button) findViewById(R.id.map_search_result_sign);
		signbtn.setOnClickListener(btnClick);

		// The intent must carry extras with "shopdetail" and an Integer "mydis", because unboxing
		// a missing "mydis" throws. The coordinates default to 0 when absent.
		shop = (ShopDetail) this.getIntent().getExtras().get("shopdetail");
		myDis = (Integer) this.getIntent().getExtras()
				.get("mydis");
		myLongitude = getIntent().getDoubleExtra("mylongitude", 0);
		myLatitude = getIntent().getDoubleExtra("mylatitude", 0);

		TextView tv_name = (TextView) findViewById(R.id.map_search_result_name);
		tv_name.setText(shop.getName());
		TextView tv_des = (TextView) findViewById(R.id.map_search_result_des);
		tv_des.setText(shop.getDesc());
		TextView tv_tel = (TextView) findViewById(R.id.map_search_result_tel);
		// A label string from resources is put in front of each shop field.
		tv_tel.setText(getResources().getString(R.string.map_detail_tel)
				+ shop.getTel());
		TextView tv_addr = (TextView) findViewById(R.id.map_search_result_address);
		tv_addr.setText(getResources().getString(R.string.map_detail_addr)
				+ shop.getAddress());
		TextView tv_car = (TextView) findViewById(R.id.map_search_result_carline);
		tv_car.setText(getResources().getString(R.string.map_detail_car)
				+ shop.getCarline());

	}

	/**
	 * Only SIGN_SUCCESS increments count, which makes later taps show the hassign text without a
	 * request. Example: a first tap with myDis 120 sends a request, a reply with resultCode 0 sets
	 * count to 1, and the next tap shows hassign. Any code other than 0, 10 or 11 shows
	 * sign_error.
	 */
	private void signResult(int result) {
		View signView = View.inflate(this, R.layout.map_sign_dialog, null);
		Toast toast = new Toast(this);
		toast.setView(signView);
		TextView tv = (TextView) signView
				.findViewById(R.id.map_sign_result_text);
		if (result == SIGN_SUCCESS) {
			count++;
			tv.setText(getResources().getString(R.string.sign_success));
		} else if (result == NOSEND) {
			tv.setText(getResources().getString(R.string.hassign));
		} else if (result == CANNOTSIGN) {
			tv.setText(getResources().getString(R.string.cannotsign));
		} else {
			tv.setText(getResources().getString(R.string.sign_error));
		}
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
