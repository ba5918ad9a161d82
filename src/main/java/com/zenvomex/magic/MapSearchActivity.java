/*
 * Drives a three-step drill-down list of cities, then the districts of the picked city, then the
 * shops of the picked district, and returns the picked shop to the caller. One ListView and one
 * AreaAdapter serve all three steps. The field level records which step is on screen and is shared
 * by the response handler, the click handler and the back handler. Each step starts a request
 * through ConnectionUtils with the same receiver, which advances level, parses the JSON into
 * cityList, districtList or shopList, and hands that list to the adapter. Back moves level down
 * and shows again the list already held for that step, with no new request.
 */
package com.zenvomex.magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.common.ConnectionHelper;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.map.ShopDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 地图搜索联级列表
 */
public class MapSearchActivity extends BaseActivity {

	private HeaderConfig config;

	private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {

		@Override
		public void onHeaderItemClick(View headerView, int action,
				CommonHeaderView header) {
			// The action value is the drawable id registered with addConfig in onCreate, so each
			// case must match one of those ids.
			switch (action) {
			case R.drawable.btn_back_selector:
				// 后退按钮
				onBackPressed();
				break;
			case R.drawable.btn_map_home_selector:
				// 首页
				startActivity(HomeActivity.class);
				break;
			}
		}
	};

	private ListView resultList;

	private ProgressBar loadProgress;
	private List<Object> cityList;
	private List<Object> districtList;
	private List<Object> shopList;
	/**
	 * Step on screen: -1 before the first response, 0 for cities, 1 for districts, 2 for shops.
	 * Only a non-null response advances it, so a failed request leaves the screen on its current
	 * step.
	 */
	int level = -1;

	private ConnectionHelper.RequestStateReceiver mReceiver = new ConnectionHelper.RequestStateReceiver() {

		@Override
		public void onRequestResult(String data) {
			if (data != null) {

				// Each reply moves one step forward. The city reply turns -1 into 0, a district
				// reply after a city tap makes 1, and a shop reply makes 2. After Back from 2 to
				// 1, the next shop reply brings it to 2 again.
				level++;
				if (level == 0 || level == 1) {

					// Parsing must finish first, because addData notifies the adapter about the
					// list that parsing has just refilled.
					parseDistrictData(data, level);
					addData(level);
				} else {
					parseShopData(data);
					addData(level);
				}

			} else {

				// A null response is shown as a network error, and level and the current list stay
				// as they were.
				parseDataError();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_search);

		loadProgress = (ProgressBar) findViewById(R.id.map_search_result_progressbar);
		resultList = (ListView) findViewById(R.id.map_search_result_list);
		// The adapter starts with no list, so it shows 0 rows until the city reply arrives.
		resultList.setAdapter(new AreaAdapter(this));
		resultList.setOnItemClickListener(listItemClick);

		config = getHeaderConfig();
		config.setHeaderStatus(true);
		config.addConfig(1,
				R.drawable.btn_back_selector);
		config.addConfig(7,
				R.drawable.btn_map_home_selector);
		config.setHeaderListener(headerListener);
		setCommonHeader(R.id.common_header_view);
		getCityName();
	}

	private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The position indexes straight into the list for the current step, because the
			// adapter's getItem returns null.
			switch (level) {
			case 0:
				Area city = (Area) cityList.get(position);
				int cityId = city.id;
				getDistrictName(cityId);
				break;
			case 1:
				Area district = (Area) districtList.get(position);
				int disId = district.id;
				getShopName(disId);
				break;
			case 2:
				// On the shop step, a tap returns the chosen ShopDetail to the calling activity
				// under "shop" and closes this screen.
				Intent intent = new Intent(MapSearchActivity.this,
						MagicMapActivity.class);
				intent.putExtra("shop", (ShopDetail) shopList.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;

			}

		}
	};

	private void getCityName() {

		// Each request shows the progress bar, and addData or parseDataError hides it again.
		loadProgress.setVisibility(View.VISIBLE);
		ConnectionUtils.getCitiesData(this, this.mReceiver);
	}

	private void getDistrictName(int cityId) {
		loadProgress.setVisibility(View.VISIBLE);
		ConnectionUtils.getDistrictData(this, cityId, this.mReceiver);
	}

	private void getShopName(int districtId) {
		loadProgress.setVisibility(View.VISIBLE);
		ConnectionUtils.getShopsByDistrict(this, districtId, this.mReceiver);
	}

	/**
	 * Points the adapter at the list for the given step. The adapter keeps the list reference, so
	 * a later clear and refill during parsing changes what it shows. For a level outside 0 to 2 no
	 * list changes, but the progress bar is still hidden.
	 */
	private void addData(int level) {
		AreaAdapter adapter = (AreaAdapter) resultList.getAdapter();
		switch (level) {
		case 0:
			adapter.setData(cityList, 0);
			break;
		case 1:
			adapter.setData(districtList, 1);
			break;
		case 2:
			adapter.setData(shopList, 2);
			break;
		}
		loadProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Keeps one list per step and clears its old entries before parsing. A reply with a nonzero
	 * resultCode or bad JSON therefore leaves that list empty, or holding only the entries read
	 * before the error, while the screen still moves to that step.
	 */
	private void parseDistrictData(String data, int level) {

		if (level == 0) {
			if (cityList == null) {
				cityList = new ArrayList<Object>();
			} else {
				cityList.clear();
			}
		} else {

			if (districtList == null) {
				districtList = new ArrayList<Object>();
			} else {
				districtList.clear();
			}
		}

		try {
			JSONObject json = new JSONObject(data);
			JSONObject jsonRet = json.getJSONObject("result");
			int resultCode = jsonRet.getInt("resultCode");

			// Only resultCode 0 fills the list, and "data" is read only in that case.
			if (resultCode == 0) {

				JSONObject dataJson = json.getJSONObject("data");
				JSONArray list = new JSONArray();
				if (level == 0) {
					list = dataJson.getJSONArray("city_list");
				} else {
					list = dataJson.getJSONArray("district_list");
				}
				int count = list.length();

				for (int i = 0; i < count; i++) {

					JSONObject disjson = list.getJSONObject(i);
					Area area = new Area();
					area.id = disjson.getInt("id");
					area.name = disjson.getString("name");
					if (level == 0) {
						cityList.add(area);
					} else {
						districtList.add(area);
					}
				}

			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Uses the same clear-then-parse pattern as parseDistrictData, reading eight fields per shop.
	 * A missing field throws, which ends the loop with the shops parsed so far.
	 */
	private void parseShopData(String data) {

		if (shopList == null) {
			shopList = new ArrayList<Object>();
		} else {
			shopList.clear();
		}
		try {
			JSONObject json = new JSONObject(data);
			JSONObject jsonRet = json.getJSONObject("result");
			int resultCode = jsonRet.getInt("resultCode");

			if (resultCode == 0) {

				JSONObject dataJson = json.getJSONObject("data");
				JSONArray list = new JSONArray();
				list = dataJson.getJSONArray("shop_list");
				int count = list.length();

				for (int i = 0; i < count; i++) {

					JSONObject shopjson = list.getJSONObject(i);
					ShopDetail shop = new ShopDetail();
					shop.setId(shopjson.getInt("id"));
					shop.setName(shopjson.getString("name"));
					shop.setDesc(shopjson.getString("desc"));
					shop.setTel(shopjson.getString("tel"));
					shop.setAddress(shopjson.getString("address"));
					shop.setCarline(shopjson.getString("car_line"));
					shop.setLongitude(shopjson.getDouble("longitude"));
					shop.setLatitude(shopjson.getDouble("latitude"));
					shopList.add(shop);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {

		// At -1 (nothing loaded yet) and at 0 the screen closes. At 1 or 2 it steps back one level
		// and shows the kept list again, for example from shops (2) back to districts (1).
		switch (level) {
		case -1:
		case 0:
			finish();
			break;
		case 1:
			level = 0;
			addData(level);
			break;
		case 2:
			level = 1;
			addData(level);
			break;
		}

	}

	/**
	 * Shows the network error text in the custom centered toast and hides the progress bar.
	 */
	private void parseDataError() {
		View signView = View.inflate(this, R.layout.map_sign_dialog, null);
		Toast toast = new Toast(this);
		toast.setView(signView);
		TextView tv = (TextView) signView
				.findViewById(R.id.map_sign_result_text);
		tv.setText(getResources().getString(R.string.network_error));
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		loadProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows Area names for steps 0 and 1 and ShopDetail names for step 2. The choice follows the
	 * level passed to setData, not the element type.
	 */
	private class AreaAdapter extends BaseAdapter {

		private Context mContext;
		private List<Object> areaList;
		private int level;

		public AreaAdapter(Context context) {
			this.mContext = context;
		}

		public void setData(List<Object> areaList, int level) {
			this.areaList = areaList;
			this.level = level;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (areaList == null) ? 0 : areaList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Ignores a null observer instead of passing it on to BaseAdapter.
		 */
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// Reuses a recycled row and its cached TextView through the ViewHolder tag, and
			// inflates a new row only when none is given.
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.map_search_result_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tv = (TextView) convertView
						.findViewById(R.id.map_search_result_item_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (level == 0 || level == 1) {

				Area area = (Area) areaList.get(position);
				viewHolder.tv.setText(area.name);
			} else {
				ShopDetail shop = (ShopDetail) areaList.get(position);
				viewHolder.tv.setText(shop.getName());
			}

			return convertView;
		}
	}

	class ViewHolder {

		TextView tv;
	}

	/**
	 * City or district entry: the server id is used for the next request, and the name is
	 * displayed.
	 */
	private class Area {

		int id;
		String name;
	}

}
