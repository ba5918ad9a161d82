/*
 * Shows a row of title buttons above one content area and swaps the content when a title is
 * clicked. Callers queue tabs with addTab, which only updates the list, then call commitAdd or
 * refreshTabs to rebuild the buttons and show one tab's view. Each button carries its Tab as its
 * tag, so onClick hands that Tab to showTabContent. showTabContent restyles the titles, replaces
 * the content, records currentTab and notifies the listener.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvomex.magic.R;

import java.util.ArrayList;

public class TabSwitchView extends LinearLayout implements View.OnClickListener {

	/** 显示当前Tab内容的容器组件 **/
	private LinearLayout tabContentBox;
	/** 显示Tabtab标题的容器组件 **/
	private LinearLayout tabsTitleBox;

	/** 存放所有Tab **/
	private ArrayList<Tab> tabs = new ArrayList<TabSwitchView.Tab>();

	/**
	 * Receives the newly shown tab each time showTabContent runs, including the tab picked by a
	 * refresh.
	 */
	public static interface TabSwitchListener {

		public void onTabChanged(Tab tab);
	}

	/** 添加当前显示tab的监听对象 **/
	private TabSwitchListener mTabSwitchListener;
	/** 当前激活tab **/
	private Tab currentTab;
	/** tab标题两侧的内边距 **/
	private int titlePadding;

	/**
	 * ARGB colors for unselected and selected title text; the size is passed to setTextSize, which
	 * reads it as scaled pixels.
	 */
	private final int title_text_color_normal = 0xff575757;
	private final int title_text_color_selected = 0xffeaeaea;
	private final int title_text_size = 18;

	public TabSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inflated template must contain the two LinearLayouts looked up below, otherwise both
		// boxes stay null and the first refresh fails.
		LayoutInflater.from(context).inflate(R.layout.templet_tab_switch, this, true);
		setOrientation(VERTICAL);
		tabsTitleBox = (LinearLayout)findViewById(R.id.templet_tab_switch_tabs_box);
		tabContentBox = (LinearLayout)findViewById(R.id.templet_tab_switch_tab_content_box);
	}

	/**
	 * 添加Tab 
	 * @param titleStr tab标题
	 * @param tabContentView tab对应内容
	 */
	public void addTab(String titleStr, View tabContentView) {
		// Tab is an inner class, so it is created here against this view instance.
		Tab tab = new Tab();
		tab.setTitle(titleStr);
		tab.setTabView(tabContentView);
		addTab(tab);
	}

	/**
	 * 添加 Tab对象 
	 * @param tab 
	 */
	public void addTab(Tab tab) {
		// Tab does not override equals, so contains compares identity: the same object is skipped,
		// but a second Tab with the same title and view is still added.
		if (tab != null && !tabs.contains(tab)) {
			tabs.add(tab);
		}
	}

	public void commitAdd() {
		refreshTabs();
	}

	/**
	 * 移除Tab 
	 * @param tab 
	 */
	public void removeTab(Tab tab) {
		// Only the list changes: the title button stays until the next refresh, and currentTab
		// still holds the removed tab if it was showing.
		tabs.remove(tab);
	}

	/**
	 * @return 当前显示的tab 
	 */
	public Tab getCurrentTab() {
		return currentTab;
	}

	/**
	 * 根据索引获取Tab
	 * @param index
	 * @return 
	 */
	public Tab getTab(int index) {
		// Indexes at or past the end give null instead of throwing.
		return index < tabs.size() ? tabs.get(index) : null;
	}

	/**
	 * 刷新Tab，这一过程包括检测Tab增减变化、变更当前Tab、更新Tab标题、更新Tab内容 
	 */
	public void refreshTabs() {
		refreshTabs(null);
	}

	/**
	 * 刷新Tab，指定刷新后显示的Tab
	 * @param commitToBeSelectedTab 指定刷新后显示的Tab，若为null，则显示第一个Tab的内容 
	 */
	public void refreshTabs(Tab commitToBeSelectedTab) {
		tabsTitleBox.removeAllViews();
		// With no tab given, the first tab is chosen. With an empty list, or a tab not in the
		// list, nothing is shown and the content box keeps its old view.
		commitToBeSelectedTab = commitToBeSelectedTab == null ? (tabs.size() > 0 ? tabs.get(0) : null) : commitToBeSelectedTab;
		for (Tab tab : tabs) {
			Button btn = obtainTitleView(tab.getTitle());
			btn.setTag(tab);
			if (btn != null) {
				tabsTitleBox.addView(btn);
				// The match is shown right after its own button is added, so syncTitleView
				// restyles only the buttons up to this one. Later buttons keep the normal color
				// and enabled state set by obtainTitleView.
				if (tab == commitToBeSelectedTab) {
					showTabContent(tab);
				}
			}
		}
	}

	/**
	 * 显示指定Tab
	 * @param tab 
	 */
	private void showTabContent(Tab tab) {
		if (tab != null) {
			syncTitleView(tab);
			tabContentBox.removeAllViews();
			tabContentBox.addView(tab.getTabView());
			currentTab = tab;
			dispatchTabChange(tab);
		}
	}

	/**
	 * 同步Tab标题状态
	 * @param tab 
	 */
	private void syncTitleView(Tab tab) {
		// Relies on button i belonging to tabs.get(i); an index of -1 leaves every button
		// unselected.
		int index = tabs.indexOf(tab);
		int count = tabsTitleBox.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = tabsTitleBox.getChildAt(i);
			if (child instanceof Button) {
				Button btn = (Button)child;

				if (i == index) {
					// A disabled button gets no clicks, so the current title cannot be clicked
					// again.
					btn.setEnabled(false);
					btn.setTextColor(title_text_color_selected);
				}
				else {
					btn.setEnabled(true);
					btn.setTextColor(title_text_color_normal);
				}
			}
		}
	}

	/**
	 * 获得描述Tab标题
	 * @param titleStr 标题文字
	 * @return
	 */
	private Button obtainTitleView(String titleStr) {
		Button btn = new Button(getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btn.setLayoutParams(lp);
		btn.setOnClickListener(this);
		btn.setTextColor(title_text_color_normal);
		btn.setBackgroundResource(R.drawable.btn_gray_selector);

		btn.setText(titleStr);
		btn.setPadding(getTitlePadding(), 0, getTitlePadding(), 0);
		btn.setTextSize(title_text_size);
		
		return btn;
		
	}
	
	/**
	 * @return  pixels
	 */
	private int getTitlePadding() {
		// Computed once on first use: 15 dip at density 2.0 gives 30 px, which is then reused.
		if (titlePadding <= 0) {
			titlePadding = Utils.dip2px(getContext(), 15f);
		}
		
		return titlePadding;
	}

	@Override
	public void onClick(View v) {
		// Only title buttons carry a Tab tag, so any other view passed here is ignored.
		if (v.getTag() instanceof Tab) {
			Tab tab = (Tab)v.getTag();
			showTabContent(tab);
		}

	}

	private void dispatchTabChange(Tab tab) {
		if (mTabSwitchListener != null) {
			// showTabContent has already set currentTab to this same tab before calling here.
			mTabSwitchListener.onTabChanged(currentTab);
		}
	}

	/** 
	 * 设置监听
	 * @param l
	 */
	public void setTabSwitchListener(TabSwitchListener l) {
		this.mTabSwitchListener = l;
	}
	
	/**
	 * 描述: 每一个Tab需要呈现的所有信息此类中<br>
	 */
	public class Tab {

		/** 标题 */
		private String title;
		/** 对应的内容 */
		private View tabView;

		protected String getTitle() {
			return title;
		}

		protected void setTitle(String title) {
			this.title = title;
		}

		protected View getTabView() {
			return tabView;
		}

		/**
		 * 设置 tab 对应的内容
		 * @param tabView 
		 */
		protected void setTabView(View tabView) {
			this.tabView = tabView;
		}
	}
}
