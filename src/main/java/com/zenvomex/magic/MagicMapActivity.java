/*
 * Shows a Google map of the device's position, the shop picked in a search screen and the shops
 * around the current view, with a popup bubble for a tapped marker. A location fix arrives either
 * at onCurrentLocation or as message 100 on mHandler, and pointMyPosition then places the "me"
 * marker, zooms to level 16 and requests nearby shops. Each shop request goes through
 * getShopsByRadius to ConnectionUtils; the reply reaches mReceiver, is parsed into aroundShops and
 * is drawn by pointAroundShopPosition, and panning or zooming the map repeats the request. Three
 * PointItemizedOverlay fields, tagged with kind 0, 1 or 2, are each removed and rebuilt rather
 * than added to, and taps come back through jumpToDetailView with that kind. A shop chosen in
 * MapSearchActivity returns in onActivityResult and gets its own marker.
 */
package com.zenvomex.magic;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.common.ConnectionHelper;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.map.CurrentLocationManager;
import com.zenvomex.magic.map.MagicMapView;
import com.zenvomex.magic.map.PointItemizedOverlay;
import com.zenvomex.magic.map.ShopDetail;
import com.zenvomex.magic.map.ShopDistance;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicMapActivity extends MapActivity implements CurrentLocationManager.LocationCallBack,
		PointItemizedOverlay.ShowDetail {
	
	/**
	 * Custom map view whose change listener, set in onCreate, drives the shop refetch when the map
	 * is moved or zoomed.
	 */
	private MagicMapView mapView;

	/**
	 * The map's live overlay list, so adding or removing an overlay here changes what the map
	 * draws.
	 */
	private List<Overlay> mapOverlays;

	/**
	 * Markers for shops around the view, tagged kind 2; marker i stands for aroundShops.get(i).
	 */
	private PointItemizedOverlay shopOverlay;
	
	/**
	 * Single marker for the shop returned by the search screen, tagged kind 1.
	 */
	private PointItemizedOverlay shopCenter;
	
	/**
	 * Single marker for the device's position, tagged kind 0.
	 */
	private PointItemizedOverlay myOverlay;

	private MapController mapController;

	private CurrentLocationManager manager;
	/**
	 * Last device position; while null, shop bubbles show the addr_error text instead of a
	 * distance.
	 */
	private GeoPoint myPoint;
	private View popView;
	private ImageView errorView;
	/**
	 * Shops from the latest reply, emptied and refilled by parseShopDetail.
	 */
	private List<ShopDistance> aroundShops;
	
	/**
	 * Shop chosen in MapSearchActivity; null until one comes back.
	 */
	private ShopDetail searchShop;
	
	//文字弹出框的坐标设置
	private int layout_x = 0;
	/**
	 * Bubble offset from a marker's point; pointMyPosition resets both from the "me" drawable.
	 */
	private int layout_y = -30;
	
	/**
	 * Request code for MapSearchActivity, checked again in onActivityResult.
	 */
	private int request_code = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magic_map);
		
		mapView = (MagicMapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		mapOverlays = mapView.getOverlays();
		
		// 获取定位信息
		CurrentLocationManager.init(this, this, mHandler);
		manager = CurrentLocationManager.getInstance();
		manager.getCurrentBestProvider();
		// Both the onCurrentLocation callback and message 100 on mHandler lead to pointMyPosition.
		manager.getMyLocation();

		errorView = (ImageView) findViewById(R.id.map_view_error);  
		header = (CommonHeaderView) findViewById(R.id.common_header_view);
		header.setupHeader(getHeaderConfig());
		
		initPopView();
		
		mapView.setOnChangeListener(new MagicMapView.OnChangeListener() {

			@Override
			public void onChange(MapView view, int newZoom, int oldZoom,
					GeoPoint newCenter, GeoPoint oldCenter) {
				// Center-to-corner distance of the new view, used as both pan threshold and
				// request radius.
				double radius = getRadius();
				
				// Distance between old and new centers; E6 values are microdegrees, so dividing by
				// 1e6 gives degrees, e.g. 31230400 becomes 31.2304.
				double delt = manager.gps2m(newCenter.getLatitudeE6()/1000000.0,newCenter.getLongitudeE6()/1000000.0,oldCenter.getLatitudeE6()/1000000.0,oldCenter.getLongitudeE6()/1000000.0);
				
				// Refetch when the zoom changed by at least one level or the center moved farther
				// than the visible radius, so small pans keep the current markers.
				if(Math.abs(newZoom - oldZoom)>=1||delt>radius){
					// At 8000000 or more, a far zoomed-out view, no request is sent and the old
					// markers stay.
					if(radius<8000000){
						getShopsByRadius(newCenter.getLongitudeE6()/1000000.0, newCenter.getLatitudeE6()/1000000.0, radius);
					}
				}
			}
		});
	}

	/**
	 * The null check makes a second call a no-op, so only one bubble view is ever added to the
	 * map.
	 */
	private void initPopView(){
		if (popView == null)
        {
            popView = getLayoutInflater().inflate(R.layout.map_pop_view, null);
            
            mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
            		MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));

            /* hide the bubble */
            popView.setVisibility(View.GONE);
        }
	}
	
	/**
	 * MapActivity requires this; no route is drawn here.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCurrentLocation(GeoPoint location) {
		pointMyPosition(location);
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}
	
	/**
	 * Stores the position, shows the map over the error image, replaces the "me" overlay, zooms to
	 * level 16 on the point and requests shops for the visible radius.
	 */
	private void pointMyPosition(GeoPoint point){
		myPoint = point;
		
		/* 显示mapview */
		mapView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		
		// 把位置覆盖物画到地图上
		Drawable d = getResources().getDrawable(R.drawable.map_point_me);
		// Offset from the marker drawable: x from its bounds center, y as minus its height, e.g. a
		// 40-pixel-high icon gives -40, lifting the bubble above the icon.
		layout_x = d.getBounds().centerX();
		layout_y = -d.getIntrinsicHeight();
		
		// Removing the old overlay first keeps a single "me" marker across repeated fixes.
		if(myOverlay!=null){
			mapOverlays.remove(myOverlay);
			myOverlay = null;
		}
		
		OverlayItem myitem = new OverlayItem(point,getResources().getString(R.string.app_name), getResources()
				.getString(R.string.my_location));
		// 0: 我的位置
		myOverlay = new PointItemizedOverlay(d, this,this,0);
		
		myOverlay.addOverlay(myitem);
		mapOverlays.add(myOverlay);

		// 地图中心点移动到当前位置点
		mapController.setZoom(16);
		mapController.animateTo(point);

		// Truncated to int for the request; same 8000000 limit as the change listener.
		int radius = (int) getRadius();
		if (radius < 8000000) {
			getShopsByRadius(point.getLongitudeE6() / 1000000.0,
					point.getLatitudeE6() / 1000000.0, radius);
		}
	}
	
	/**
	 * 定位失败，提示错误
	 */
	public void getPositionError() {
		// Swaps the map for the error image and shows a dialog whose one button only dismisses it;
		// onActivityResult undoes the swap when a searched shop comes back.
		errorView.setVisibility(View.VISIBLE);
		mapView.setVisibility(View.INVISIBLE);
		
		View layout = View.inflate(this, R.layout.map_location_error, null);
		final Dialog dialog = new Dialog(this,R.style.dialog_alert);
		dialog.setContentView(layout);
		layout.findViewById(R.id.map_error_dialog_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * overlayKind is the tag 0, 1 or 2 given when the overlay was built, and index is the item's
	 * position in that overlay.
	 */
	@Override
	public void jumpToDetailView(int index,OverlayItem newFocus,int overlayKind) {
		switch(overlayKind){
		//点“我的位置”图标
		case 0:
			MapView.LayoutParams params = (MapView.LayoutParams) popView.getLayoutParams();
			Bitmap pop_bg=BitmapFactory.decodeResource(getResources(), R.drawable.map_pop_bg);  
			
			// Bubble x is layout_x plus half the background image width, e.g. 0 + 200/2 = 100.
			params.x = layout_x+pop_bg.getWidth()/2;
			params.y = layout_y;
			GeoPoint point = newFocus.getPoint();
			params.point = point;
			mapController.animateTo(point);
			
			TextView tv_title = (TextView) popView.findViewById(R.id.map_pop_title);
			tv_title.setText(newFocus.getTitle());
			TextView tv = (TextView) popView.findViewById(R.id.map_pop_distance);
			tv.setText(newFocus.getSnippet());
			// The "me" bubble shows the item's title and snippet, the app name and my_location
			// text, with no detail button.
			findViewById(R.id.map_pop_showdetail).setVisibility(View.GONE);
		
			popView.setVisibility(View.VISIBLE);
			mapView.updateViewLayout(popView, params);
			
			break;
		//点搜索返回的店铺图标
		case 1:
			popViewShow(newFocus,searchShop);
			break;
		//点周边的店铺图标
		case 2:
			// index matches aroundShops because pointAroundShopPosition adds one marker per kept
			// list entry, in list order.
			ShopDistance dis = aroundShops.get(index);
			ShopDetail shop = dis.getDetail();
			popViewShow(newFocus,shop);
			break;
		}
	}
	
	@Override
	public void unshow() {
		// Hides the bubble if it is showing; a callback from PointItemizedOverlay.ShowDetail.
		if(popView.getVisibility()==View.VISIBLE)
			popView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Fills and shows the bubble for a shop marker: short name, distance from the device and a
	 * button that opens MapSearchResultActivity; a null item does nothing.
	 */
	private void popViewShow(OverlayItem newFocus,final ShopDetail shop){
		if(newFocus!=null){
			MapView.LayoutParams params = (MapView.LayoutParams) popView.getLayoutParams();
			Bitmap pop_bg=BitmapFactory.decodeResource(getResources(), R.drawable.map_pop_bg);  
			
			params.x = layout_x+pop_bg.getWidth()/2;
			params.y = layout_y;
			final GeoPoint point = newFocus.getPoint();
			params.point = point;
			mapController.animateTo(point);
			
			TextView tv_title = (TextView) popView.findViewById(R.id.map_pop_title);
			String title = shop.getName();
			// Names over 10 characters are cut to 10 plus "...", so a 14-character name shows as
			// 13 characters.
			if(title.length()>10){
				title = title.substring(0, 10);
				title = title+"...";
			}
			tv_title.setText(title);
			TextView tv = (TextView) popView.findViewById(R.id.map_pop_distance);
			if(myPoint==null){
				tv.setText(getResources().getString(R.string.addr_error));
			}
			else{
				// gps2m's result is divided by 1000 and truncated to whole kilometers for the
				// label, e.g. 2750 becomes 2.
				int dis = (int)(manager.gps2m(myPoint.getLatitudeE6()/1000000.0,myPoint.getLongitudeE6()/1000000.0,point.getLatitudeE6()/1000000.0,point.getLongitudeE6()/1000000.0)/1000.0);
				tv.setText(getResources().getString(R.string.distance)+dis+getResources().getString(R.string.kilometer));
			}
			Button showDetailButton = (Button) popView.findViewById(R.id.map_pop_showdetail);
			showDetailButton.setVisibility(View.VISIBLE);
			
			showDetailButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Distance passed to the result screen without the kilometer division; 10000
					// stands in when the device position is unknown.
					int mydis=0;
					if(myPoint==null){
						mydis = 10000;
					}
					else
						mydis = (int)(manager.gps2m(myPoint.getLatitudeE6()/1000000.0,myPoint.getLongitudeE6()/1000000.0,point.getLatitudeE6()/1000000.0,point.getLongitudeE6()/1000000.0));
					Intent intent = new Intent(MagicMapActivity.this,
							MapSearchResultActivity.class);
					intent.putExtra("shopdetail", shop);
					intent.putExtra("mydis", mydis);
					// The device's own position goes with it, for the sign-in request.
					if(myPoint!=null){
						intent.putExtra("mylongitude", myPoint.getLongitudeE6()/1000000.0);
						intent.putExtra("mylatitude", myPoint.getLatitudeE6()/1000000.0);
					}
					MagicMapActivity.this.startActivity(intent);
					// The bubble is hidden once the result screen has been started.
					popView.setVisibility(View.INVISIBLE);
				}
			});
		
			popView.setVisibility(View.VISIBLE);
			mapView.updateViewLayout(popView, params);
		}
	}
	
	private void pointSearchShopPosition(){
		double longitude = searchShop.getLongitude();
		double latitude = searchShop.getLatitude();
		// Scaling by 1E6 and casting truncates toward zero, e.g. 116.3975 becomes 116397500
		// microdegrees.
		GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		
		Drawable d = getResources().getDrawable(R.drawable.map_point_shop_search);
		
		// Replaces the previous search marker, so only the latest searched shop is marked.
		if(shopCenter!=null){
			mapOverlays.remove(shopCenter);
			shopCenter = null;
		}
		// 1: 搜索返回的店铺
		shopCenter = new PointItemizedOverlay(d, this,this,1);
		
		OverlayItem shopitem = new OverlayItem(point,null, null);
		shopCenter.addOverlay(shopitem);
		mapOverlays.add(shopCenter);

		// 地图中心点移动到搜索店铺位置
		mapController.setZoom(16);
		mapController.animateTo(point);

		// Shops around the searched shop are then requested, and pointAroundShopPosition later
		// drops the one at the same coordinates.
		int radius = (int) getRadius();
		if (radius < 8000000) {
			getShopsByRadius(longitude,latitude, radius);
		}
	}
	
	private void pointAroundShopPosition(){
		// With a null or empty list, no around-shop overlay is added.
		// The previous around-shop overlay leaves the map first, so one reply's markers never
		// stay beside another's.
		if(shopOverlay!=null){
			mapOverlays.remove(shopOverlay);
			shopOverlay = null;
		}
		if(aroundShops==null||aroundShops.size()==0)
			return;
		Drawable d = getResources().getDrawable(R.drawable.map_point_shop);
		// 2: 周边的店铺
		shopOverlay = new PointItemizedOverlay(d, this,this,2);
		
		for(int i=0;i<aroundShops.size();i++){
			ShopDistance dis = aroundShops.get(i);
			ShopDetail shop = dis.getDetail();
			double longitude = shop.getLongitude();
			double latitude = shop.getLatitude();
			// A shop at exactly the searched shop's coordinates is dropped from the list, so that
			// spot shows only the search marker and marker indexes still match aroundShops.
			if(searchShop!=null&&longitude==searchShop.getLongitude()&&latitude==searchShop.getLatitude()){
				// i-- makes the loop revisit slot i, which now holds the next shop, so none is
				// skipped.
				aroundShops.remove(i--);
				continue;
			}
			GeoPoint point = new GeoPoint((int) (latitude*1E6),(int) (longitude*1E6));
			OverlayItem shopitem = new OverlayItem(point,null, null);
			shopOverlay.addOverlay(shopitem);
		}
		
		mapController.setZoom(mapView.getZoomLevel());
		mapOverlays.add(shopOverlay);
	}
	
	/**
	 * Distance from the map center to the map point under pixel (widthPixels, 0), the screen's
	 * top right corner. This is the radius sent with shop requests.
	 */
	private double getRadius() {
		// The width comes from the display's metrics, not from mapView's own width.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		GeoPoint centerPoint = mapView.getMapCenter();
		GeoPoint cornerPoint = mapView.getProjection().fromPixels(dm.widthPixels, 0);
		return manager.gps2m(centerPoint.getLatitudeE6() / 1000000.0,
				centerPoint.getLongitudeE6() / 1000000.0,
				cornerPoint.getLatitudeE6() / 1000000.0,
				cornerPoint.getLongitudeE6() / 1000000.0);
	}
	
	private void getShopsByRadius(double longitude, double latitude, double radius){
		// Old shop markers and any open bubble go before the request, so a null or failed reply
		// leaves no stale shop markers.
		if(shopOverlay!=null){
			mapOverlays.remove(shopOverlay);
			shopOverlay = null;
			if(popView.getVisibility()==View.VISIBLE)
				popView.setVisibility(View.INVISIBLE);
		}
		// Radius is truncated to int; the reply arrives at mReceiver.
		ConnectionUtils.getShopsData(this, longitude, latitude, (int)radius, mReceiver);
	}
	
	private void parseShopDetail(String result){
		// The list is reused and emptied, so old entries never mix with the new reply's indexes.
		if(aroundShops==null){
			aroundShops = new ArrayList<ShopDistance>();
		}
		else{
			aroundShops.clear();
		}
		
		try {
			JSONObject json = new JSONObject(result);
			// Expected shape: result.resultCode, then data.shop_list of objects each holding
			// distance and a shop with the fields read below.
			int resultCode = json.getJSONObject("result").getInt("resultCode");
			// Any non-zero resultCode leaves the list empty.
			if(resultCode==0){
				JSONArray list = json.getJSONObject("data").getJSONArray("shop_list");
				int count = list.length();
				for(int i=0;i<count;i++){
					JSONObject obj = list.getJSONObject(i);
					ShopDistance distance = new ShopDistance();
					distance.setDistance(obj.getInt("distance"));
					JSONObject shopjson = obj.getJSONObject("shop");
					ShopDetail shop = new ShopDetail();
					shop.setId(shopjson.getInt("id"));
					shop.setName(shopjson.getString("name"));
					shop.setDesc(shopjson.getString("desc"));
					shop.setTel(shopjson.getString("tel"));
					shop.setAddress(shopjson.getString("address"));
					shop.setCarline(shopjson.getString("car_line"));
					shop.setLongitude(shopjson.getDouble("longitude"));
					shop.setLatitude(shopjson.getDouble("latitude"));
					distance.setDetail(shop);
					aroundShops.add(distance);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Always runs, so an empty list just leaves the map with no around-shop overlay.
		pointAroundShopPosition();
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only message 100 is handled; a null point there means the location failed.
			switch (msg.what) {
			// 定位结果
			case 100:
				GeoPoint point = (GeoPoint) msg.obj;
				if (point != null) {
					pointMyPosition(point);
				}
				else {
					getPositionError();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private ConnectionHelper.RequestStateReceiver mReceiver = new ConnectionHelper.RequestStateReceiver() {

		@Override
		public void onRequestResult(String result) {
			// A null result is dropped, and the shop markers removed before the request stay
			// absent.
			if (result != null) {
				parseShopDetail(result);
			}
		}
	};
	
	private CommonHeaderView header;
	private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {

		@Override
		public void onHeaderItemClick(View v, int actionId,
				CommonHeaderView header) {
			switch (actionId) {

			// Back and home both just close this screen.
			case R.drawable.btn_back_selector:
				finish();
				break;
			case R.drawable.btn_category_home_selector:
				finish();
				break;
			case R.drawable.map_search_selector:
				Intent intent = new Intent(MagicMapActivity.this,MapSearchActivity.class);
				// The chosen shop comes back through onActivityResult with request_code.
				startActivityForResult(intent, request_code);
				break;
			}
		}
	};
	HeaderConfig config;

	public HeaderConfig getHeaderConfig() {
		// Built once and cached; the drawable ids passed here are the actionId values
		// headerListener switches on.
		if (config == null) {
			config = new HeaderConfig();
			config.setHeaderStatus(true);
			config.addConfig(1, R.drawable.btn_back_selector);
			config.addConfig(6, R.drawable.btn_category_home_selector);
			config.addConfig(7, R.drawable.map_search_selector);

			config.setHeaderListener(headerListener);
		}
		return config;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only the search screen's OK reply with a "shop" extra is handled; anything else leaves
	    // the map unchanged.
	    if (requestCode == request_code && resultCode == RESULT_OK && data != null) {
	        if(data.getSerializableExtra("shop") != null) {  
	        	// getPositionError leaves the map INVISIBLE under the error image, so show the map
	        	// again and hide the image before showing the searched shop.
	        	if(mapView.getVisibility()==View.INVISIBLE)
	        		mapView.setVisibility(View.VISIBLE);
	        	errorView.setVisibility(View.GONE);
	        	// Stored before pointSearchShopPosition, which reads it; pointAroundShopPosition
	        	// later compares against it to drop the duplicate shop.
	        	searchShop = (ShopDetail) data.getSerializableExtra("shop");
	        	pointSearchShopPosition();
	        }  
	    }
	}
}
