/*
 * A horizontal header bar with seven image-button slots and an optional search box, laid out from
 * a template and driven by a HeaderConfig. For each slot, setupHeader takes the action value the
 * config stores under that slot number, uses it as the drawable resource id for the icon, and
 * stores it as the button's tag. onClick passes that tag to the config's listener. A value of 0
 * leaves the slot hidden and unclickable. Loaded drawables are cached by resource id behind soft
 * references.
 */
package com.zenvomex.magic.base;

import android.content.Context;
import android.content.res.Resources.NotFoundException;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvomex.magic.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 控件顶部的通用工具栏
 */
public class CommonHeaderView extends LinearLayout implements OnClickListener {
	private Context mContext;
	/**
	 * Each action constant is a drawable resource id, so one value both selects a slot's icon and
	 * identifies the click reported to the listener.
	 */
	public static final int CANCEL = R.drawable.btn_cancle_selector;
	public static final int DONE = R.drawable.btn_done_selector;
	public static final int SHARE = R.drawable.btn_share_selector;
	public static final int SAVE = R.drawable.btn_save_selector;
	public static final int SETTINGS = R.drawable.btn_setting_selector;
	public static final int PIC_BACKWARD = R.drawable.btn_pic_back_selector;

	// 商品货架
	public static final int BACKWARD = R.drawable.btn_back_selector;
	public static final int PRODUCTS_HOME = R.drawable.btn_products_home_selector;
	public static final int SORT_TIME = R.drawable.btn_product_time_selector;
	public static final int SORT_LOVE = R.drawable.btn_product_love_selector;
	public static final int FRIENDS_REFRESH = R.drawable.btn_product_refresh_selector;
	public static final int MAP_HOME = R.drawable.btn_map_home_selector;
	public static final int CATEGORY = R.drawable.btn_product_category;
	public static final int PAGE_COUNTS = R.drawable.btn_product_page_selector;

	// 新手指引
	public static final int NEW_GUIDE = R.drawable.btn_new_guide;

	// 地图
	public static final int SEARCH = R.drawable.map_search_selector;
	public static final int CATEGORY_HOME = R.drawable.btn_category_home_selector;
	public static final int CATEGORY_REFRESH = R.drawable.btn_category_refresh_selector;

	// 滤镜
	public static final int SAVE_OR_SHARE = R.drawable.btn_save_or_share_selector;

	// 详情
	public static final int FORWARD = R.drawable.btn_forward_selector;

	/**
	 * Soft references let the garbage collector drop cached drawables under memory pressure;
	 * obtainDrawable then reloads them.
	 */
	private HashMap<Integer, SoftReference<Drawable>> drawables = new HashMap<Integer, SoftReference<Drawable>>();
	private ArrayList<ImageView> btns = new ArrayList<ImageView>();
	// 位置
	private ImageView btn1, btn2, btn3, btn4, btn5, btn6, btn7;
	// 搜索控件
	private LinearLayout searchBox;
	// 搜索内容编辑框
	private EditText searchContentEdit;

	/**
	 * Kept so onClick can reach the listener of the most recently applied config.
	 */
	private HeaderConfig currentConfig;

	public interface CommonHeaderListener {
		public void onHeaderItemClick(View v, int tag,
				CommonHeaderView commonHeader);

	}

	public CommonHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		// Inflating with attachToRoot set to true makes the template's views children of this
		// layout, which the findViewById calls in initWidget rely on.
		LayoutInflater.from(context).inflate(R.layout.templet_common_header, this, true);

		setOrientation(HORIZONTAL);

		initWidget();
	}

	private void initWidget() {
		searchBox = (LinearLayout) findViewById(R.id.common_header_search_box);
		searchContentEdit = (EditText) findViewById(R.id.common_header_search_edit_text);

		btn1 = (ImageView) findViewById(R.id.common_header_1);
		btn2 = (ImageView) findViewById(R.id.common_header_2);
		btn3 = (ImageView) findViewById(R.id.common_header_3);
		btn4 = (ImageView) findViewById(R.id.common_header_4);
		btn5 = (ImageView) findViewById(R.id.common_header_5);
		btn6 = (ImageView) findViewById(R.id.common_header_6);
		btn7 = (ImageView) findViewById(R.id.common_header_7);

		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);
		
		// Adding btn1 to btn7 in order fixes the mapping used by setupHeader and getItemByIndex:
		// list index i holds the button for slot i+1.
		btns.add(btn1);
		btns.add(btn2);
		btns.add(btn3);
		btns.add(btn4);
		btns.add(btn5);
		btns.add(btn6);
		btns.add(btn7);
	}

	/**
	 * For example, a config holding {1: back icon, 7: home icon} shows btn1 and btn7 and hides
	 * btn2 to btn6, since getConfigValue returns 0 for their keys. A null config hides the whole
	 * header, and the search text is cleared in every case.
	 */
	public void setupHeader(HeaderConfig config) {
		currentConfig = config;

		if (currentConfig != null) {
			if (currentConfig.isNeedShowHeader()) {
				showHeader();
			} else {
				dismissHeader();
			}

			if(config.getSettings() != null && config.getSettings().size() > 0) {
				for (int i = 0; i < btns.size(); i++) {
					ImageView v = btns.get(i);
					
					if (v != null) {
						setItemStatus(v, currentConfig.getConfigValue(i+1));
					}
				}
			} else {
				// With no settings, the buttons are only hidden; their icons and tags stay as they
				// were.
				clearAllButtonStatus();
			}
			
			if(currentConfig.isNeedShowSearch()) {
				showSearchBox();
			} else {
				dismissSearchBox();
			}
		} else {
			dismissHeader();
		}

		clearSearchContent();
	}

	/**
	 * 给按钮设置图标
	 * 
	 * @param btn
	 * @param bgResId
	 */
	private void setItemStatus(ImageView btn, int bgResId) {
		Drawable d = obtainDrawable(bgResId);
		
		btn.setImageDrawable(d);
		
		if(d != null) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}

		// The tag is set even when it is 0, which makes onClick ignore the button.
		btn.setTag(bgResId);
	}

	private void clearAllButtonStatus() {
		for (int i = 0; i < btns.size(); i++) {
			ImageView v = btns.get(i);
			
			if (v != null) {
				if(v.getVisibility() != View.GONE) {
					v.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 显示搜索框
	 */
	public void showSearchBox() {
		if (searchBox.getVisibility() != View.VISIBLE) {
			searchBox.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏搜索框
	 */
	public void dismissSearchBox() {
		if (searchBox.getVisibility() != View.GONE) {
			searchBox.setVisibility(View.GONE);
			
			// The text is cleared only when the box actually changes from shown to hidden.
			searchContentEdit.setText("");
		}
	}
	
	/**
	 * 获取搜索框内容
	 * @return
	 */
	public String getSearchContent() {
		return searchContentEdit.getText().toString();
	}
	
	/**
	 * 清空搜索内容
	 */
	public void clearSearchContent() {
		searchContentEdit.setText("");
	}
	
	/**
	 * 设置搜索内容
	 * @param searchContent
	 */
	public void setSearchContent(String searchContent) {
		searchContentEdit.setText(searchContent == null ? "" : searchContent);
	}

	/**
	 * 取消显示通信栏
	 */
	public void dismissHeader() {
		// Judged by the header's own visibility: isShown is false before it is attached.
		if( getVisibility() != GONE)
			setVisibility(GONE);
	}

	/**
	 * 显示通信栏
	 */
	public void showHeader() {
		// isShown is also false while any ancestor is hidden or the view is detached, so VISIBLE
		// may be set when it is already set.
		if( !isShown())
			setVisibility(VISIBLE);
	}

	private Drawable obtainDrawable(int resId) {
		Drawable d;
		
		// Resource id 0 marks an empty slot and yields null, which setItemStatus turns into GONE.
		if (resId == 0) {
			d = null;
		} else {
			SoftReference<Drawable> sr = drawables.get(resId);
			
			// sr.get() is checked because the map entry can remain after its reference has been
			// cleared.
			if (sr != null && sr.get() != null) {
				d = sr.get();
			} else {
				try {
					d = mContext.getResources().getDrawable(resId);
	
					if (d != null) {
						drawables.put(resId, new SoftReference<Drawable>(d));
					}
				} catch (NotFoundException e) {
					// A missing resource is logged and yields null, so the slot is hidden rather
					// than the call throwing.
					e.printStackTrace();
					d = null;
				}
			}
		}
		
		return d;
	}

	@Override
	public void onClick(View v) {
		if (currentConfig != null && currentConfig.getHeaderListener() != null) {
			int action = 0;
			
			// A button that never went through setItemStatus has no Integer tag, so action stays 0
			// and the click is dropped.
			if(v.getTag() instanceof Integer)
				action = (Integer) v.getTag();
			
			if(action != 0)
				currentConfig.getHeaderListener().onHeaderItemClick(v, action, this);
		}
	}
	
	/**
	 * 根据位置索引获取对应的按钮
	 * @param index : 从1开始
	 * @return
	 */
	public ImageView getItemByIndex(int index) {
		// For example, index 7 returns btns.get(6), while 0 or 8 returns null.
		return index >= 1 && index <= btns.size() ? btns.get(index - 1) : null; //容错处理
	}
}
