/*
 * Shows a fixed list of seven product categories plus an "all goods" footer row, and hands the
 * picked category back to the activity that launched this one. onCreate sets up the shared header,
 * builds the in-memory list, attaches the footer and the adapter, and then waits for a tap. A tap
 * puts the category id into a result intent (0 for the footer) and finishes. headerListener
 * handles the back and home buttons.
 */
package com.zenvomex.magic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.CommonHeaderView.CommonHeaderListener;
import com.zenvomex.magic.base.HeaderConfig;

import java.util.ArrayList;
import java.util.List;

public class ProductsCategoryActivity extends BaseActivity {
	private HeaderConfig config;
	private ListView categoryList;
	private List<Category> dataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_category);

		// config header
		config = getHeaderConfig();
		config.setHeaderStatus(true);
		// Slot 1 gets the back icon and slot 7 the home icon. The drawable id passed here is also
		// the tag the header reports to headerListener, which is why its switch compares against
		// CommonHeaderView.BACKWARD and MAP_HOME, which hold these same drawable ids.
		config.addConfig(1, R.drawable.btn_back_selector);
		config.addConfig(7, R.drawable.btn_map_home_selector);
		config.setHeaderListener(headerListener);
		// The config is filled in before this call because setCommonHeader applies it only once,
		// when it binds the view; slots added afterwards would not be drawn.
		setCommonHeader(R.id.common_header_view);

		categoryList = (ListView) findViewById(R.id.product_category_list);

		initCategoryData();

		View footerView = View.inflate(this, R.layout.product_category_footer,
				null);

		TextView tv = (TextView) footerView
				.findViewById(R.id.product_category_footer_text);

		tv.setText(getResources().getString(R.string.all_goods));

		// The footer is added before setAdapter because on older platform versions ListView
		// rejects footers added after an adapter is set.
		categoryList.addFooterView(footerView);

		categoryList.setAdapter(new CategoryAdapter(this, dataList));

		categoryList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				int id;
				// The seven categories fill positions 0 to 6, so the footer row sits at position
				// 7; this test depends on dataList holding exactly seven entries.
				if (position == 7) {
					id = 0; // 上面的footer，没有ID，就用0代表全部
				} else {
					// No header row is added, so row positions equal dataList indices; for
					// example, position 2 yields the category whose id is 3.
					id = dataList.get(position).id;
				}

				// This intent is never started; it only carries the categoryId extra back through
				// setResult.
				Intent intent = new Intent(ProductsCategoryActivity.this,
						ProductsActivity.class);

				intent.putExtra("categoryId", id);

				setResult(RESULT_OK, intent);

				finish();
			}
		});

	}

	/**
	 * Builds seven categories with ids 1 to 7, each pairing a name, a drawable resource and a
	 * summary; list order is both the on-screen row order and the index the click handler uses.
	 */
	private void initCategoryData() {
		dataList = new ArrayList<Category>();

		Category category = null;

		category = new Category();
		category.id = 1;
		category.name = "【化妆品】";
		category.image = R.drawable.product_category_img_1;
		category.summary = "品质傲立群雄，针对各种肌肤年龄特别研发，让你拥有不一样的护肤体验，俏丽动人";
		dataList.add(category);

		category = new Category();
		category.id = 2;
		category.name = "【美妆工具】";
		category.image = R.drawable.product_category_img_2;
		category.summary = "轻巧便携，最平价奢华的美妆消费方式，抛去繁琐枯燥，化妆从此变得妙趣横生";
		dataList.add(category);

		category = new Category();
		category.id = 3;
		category.name = "【潮流美饰】";
		category.image = R.drawable.product_category_img_3;
		category.summary = "尖端风潮与浪漫奇迹的完美融合，每一个项链、耳环、手镯、发饰都是一个跳跃的精灵";
		dataList.add(category);

		category = new Category();
		category.id = 4;
		category.name = "【名流美包】";
		category.image = R.drawable.product_category_img_4;
		category.summary = "网罗各国当季最热包包，结合国内名流潮向，打破时尚国界，潮范不言而喻";
		dataList.add(category);

		category = new Category();
		category.id = 5;
		category.name = "【应季百货】";
		category.image = R.drawable.product_category_img_5;
		category.summary = "至IN至潮至炫的时尚标准，满足每一个需求，应季百货潮炫速递";
		dataList.add(category);

		category = new Category();
		category.id = 6;
		category.name = "【精品玩具】";
		category.image = R.drawable.product_category_img_6;
		category.summary = "摄取知名动漫、卡通的创意灵感，专业研发采编团队，限量制作专属系列精品玩具";
		dataList.add(category);

		category = new Category();
		category.id = 7;
		category.name = "【创意礼品】";
		category.image = R.drawable.product_category_img_7;
		category.summary = "融入独特设计理念，款式多样、创意奇特、包装新颖，他们就是你雀跃的能量";
		dataList.add(category);
	}

	/**
	 * Binds rows from the same list the activity built; the click handler indexes dataList
	 * directly and does not go through getItem or getItemId.
	 */
	private class CategoryAdapter extends BaseAdapter {

		private Context mContext;
		private List<Category> dataList;

		public CategoryAdapter(Context context, List<Category> list) {
			super();
			mContext = context;
			dataList = list;
		}

		@Override
		public int getCount() {
			return dataList.size();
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
		 * Recycles row views: a new row is inflated once and its three child views are cached in a
		 * ViewHolder tag, so rebinding a reused row skips findViewById.
		 */
		@Override
		public View getView(int index, View itemView, ViewGroup arg2) {
			ViewHolder holder = null;

			if (itemView == null) {
				itemView = View.inflate(mContext, R.layout.product_category_item, null);
				
				holder = new ViewHolder();
				
				holder.iv = (ImageView) itemView.findViewById(R.id.product_category_item_img);
				holder.tv_name = (TextView) itemView.findViewById(R.id.product_category_item_name);
				holder.tv_desc = (TextView) itemView.findViewById(R.id.product_category_item_desc);
				
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			
			Category category = dataList.get(index);
			
			holder.iv.setImageResource(category.image);
			holder.tv_name.setText(category.name);
			holder.tv_desc.setText(category.summary);
			
			return itemView;
		}
	}
	
	class ViewHolder {
		ImageView iv;
		TextView tv_name, tv_desc;
	}
	
	/**
	 * image holds a drawable resource id, and id is the value returned as categoryId.
	 */
	private class Category {
		int id, image;
		String name, summary;
	}

	// 通信栏点击事件监听器
	private CommonHeaderListener headerListener = new CommonHeaderListener() {
		// The field is initialised when the activity object is constructed, before onCreate runs,
		// so it is already set when onCreate hands it to the config; tag is the action value
		// stored for the tapped slot.
		@Override
		public void onHeaderItemClick(View v, int tag,
				CommonHeaderView commonHeader) {
			switch (tag) {
			case CommonHeaderView.BACKWARD:
				finish();
				break;
			// This goes through BaseActivity.startActivity(Class), which adds
			// FLAG_ACTIVITY_CLEAR_TOP to the intent.
			case CommonHeaderView.MAP_HOME:
				// 回到首页
				startActivity(HomeActivity.class);
				break;
			}
		}
	};
}
