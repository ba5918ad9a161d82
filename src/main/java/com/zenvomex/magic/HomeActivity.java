/*
 * Shows the home layout and routes each tap onward: an area of the aperture view opens the camera,
 * products or map screen, and the internet button hands the configured mobile-site address to
 * whichever app handles a VIEW intent. The listener field below is assigned when the instance is
 * built, before onCreate runs, so it is already set when it is registered with the aperture view.
 */
package com.zenvomex.magic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.common.ApertureView;
import com.zenvomex.magic.common.ConnectionUtils;

/**
 * 首页：相机、商品货架、地图三个区域的入口，以及手机网站
 */
public class HomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		ApertureView areaView = (ApertureView) findViewById(R.id.home_area_click_view);
		areaView.setAreaClickListener(areaClickListener);

		findViewById(R.id.magic_internet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An implicit intent: the system chooses the app that opens the address, and this
				// screen stays underneath it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConnectionUtils.wap_url)));
			}
		});
	}

	/**
	 * Home is not finished here: the home buttons of the products and map screens only finish
	 * themselves and so return to it.
	 */
	private ApertureView.AreaOnClickListener areaClickListener = new ApertureView.AreaOnClickListener() {
		@Override
		public void onClick(View v, int areaType) {
			// An area value other than the three cases falls through the switch and opens nothing.
			switch (areaType) {
			case ApertureView.AREA_CAMERA:
				startActivity(new Intent(HomeActivity.this, CameraActivity.class));
				break;
			case ApertureView.AREA_PRODUCTS:
				startActivity(new Intent(HomeActivity.this, ProductsActivity.class));
				break;
			case ApertureView.AREA_MAP:
				startActivity(new Intent(HomeActivity.this, MagicMapActivity.class));
				break;
			}
		}
	};
}
