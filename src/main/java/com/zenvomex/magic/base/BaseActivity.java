/*
 * Gives activities a lazily created HeaderConfig and binds it to a CommonHeaderView found in the
 * layout. setCommonHeader and setConfig each reapply the config when both the view and the config
 * exist.
 */
package com.zenvomex.magic.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class BaseActivity extends Activity{
	// 顶部通信栏的信息
	private HeaderConfig headerConfig;

	// 顶部通信栏视图
	private CommonHeaderView commonHeaderView;

	/**
	 * 设置顶部通信栏 ，基于headerConfig
	 * @param viewId 必须要在XML文件中含有该View
	 */
	public CommonHeaderView setCommonHeader (int viewId) {
		View customHeaderView = findViewById(viewId);

		// If the id points at some other view type, the previously bound header, if any, is kept
		// and returned.
		if(customHeaderView instanceof CommonHeaderView) {
			commonHeaderView = (CommonHeaderView) customHeaderView;
		}

		if(commonHeaderView != null && headerConfig != null)
			commonHeaderView.setupHeader(headerConfig);

		return commonHeaderView;
	}

	public void setConfig(HeaderConfig config) {
		headerConfig = config;

		if(commonHeaderView != null)
			commonHeaderView.setupHeader(headerConfig);
	}

	public HeaderConfig getHeaderConfig() {
		if (headerConfig == null) {
			headerConfig = new HeaderConfig();
		}
		return headerConfig;
	}

	/**
	 * 显示新的Activity，并确保之前打开过的Activity已经被关闭
	 * @param cls
	 */
	public void startActivity(Class<? extends Activity> cls){
		Intent intent = new Intent(this, cls);
		
		// With CLEAR_TOP, an instance of cls already in the task is brought forward and the
		// activities above it are finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
	}
}
