/*
 * Holds what a header needs: a map from slot number to action value, show flags for the header and
 * the search box, and the click listener. CommonHeaderView reads it in setupHeader and in onClick.
 */
package com.zenvomex.magic.base;

import com.zenvomex.magic.base.CommonHeaderView.CommonHeaderListener;

import java.util.HashMap;

public class HeaderConfig {
	// 通信栏各位置的配置：位置索引 -> 点击动作
	private HashMap<Integer, Integer> placeConfig;

	// 需求是否显示顶部通信栏
	private boolean needShowHeader;

	// 通信栏点击事件响应监听器
	private CommonHeaderListener mHeaderListener;

	// 是否需要显示搜索框
	private boolean needShowSearch;

	/**
	 * 指定UI中顶部通信栏响应监听器
	 * @param hl
	 */
	public void setHeaderListener(CommonHeaderListener hl) {
		mHeaderListener = hl;
	}

	public CommonHeaderListener getHeaderListener() {
		return mHeaderListener;
	}

	/**
	 * Returns the field itself, so changes made through it affect this config; it is null until
	 * addConfig is first called.
	 */
	public HashMap<Integer, Integer> getSettings() {
		return placeConfig;
	}

	/**
	 * For example, with {1: back} stored, key 1 returns the back value, while key 2 gets null from
	 * the map and returns 0; any key also returns 0 when no map exists.
	 */
	public int getConfigValue(int key) {
		Integer i = 0;
		
		if (placeConfig != null && placeConfig.size() > 0) {
			i = placeConfig.get(key);
		}
		
		return i != null ? i : 0;
	}

	/**
	 * 添加至通信栏配置
	 * 
	 * @param placeIndex
	 *            : value range 1 - 7
	 * @param action
	 *            : will return when header item clicked
	 */
	public void addConfig(int placeIndex, int action) {
		if (placeConfig == null) {
			placeConfig = new HashMap<Integer, Integer>();
		}

		// A repeated placeIndex replaces the earlier action.
		placeConfig.put(placeIndex, action);
	}

	/**
	 * 清空所有通信栏配置
	 */
	public void clearAllConfig() {
		// Resets the slots and the search flag but leaves the header flag and the listener
		// unchanged.
		if (placeConfig != null) {
			placeConfig.clear();
		}

		needShowSearch = false;
	}

	public boolean isNeedShowSearch() {
		return needShowSearch;
	}

	/**
	 * 显式或隐藏搜索框
	 * @param needShow
	 */
	public void setSearchBoxStatus(boolean needShow) {
		needShowSearch = needShow;
	}

	/**
	 * 显式或隐藏顶部通信栏
	 * @param needShow
	 */
	public void setHeaderStatus(boolean needShow) {
		needShowHeader = needShow;
	}

	/**
	 * 是否显示顶部通信栏
	 * @return
	 */
	public boolean isNeedShowHeader() {
		return needShowHeader;
	}
}
