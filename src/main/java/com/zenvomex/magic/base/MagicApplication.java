/*
 * Does process-wide setup when the application starts: it calls the crash handler's init and the
 * picture config init with this context. It also exposes the PictureEditData and PictureHistory
 * singletons, and onTerminate forwards to PictureEditData.onApplicationFinish.
 */
package com.zenvomex.magic.base;

import android.app.Application;

import com.zenvomex.magic.picture.core.PictureConfig;

public class MagicApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// global crash handler 
		CrashHandler.getInstance().init(this);
		
		// picture magic config init
		PictureConfig.initConfig(this);
	}
	
	public PictureEditData getPictureEditData () {
		return PictureEditData.getInstance();
	}
	
	public PictureHistory getPictureHistory() {
		return PictureHistory.getInstance();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		PictureEditData.getInstance().onApplicationFinish();
	}
}
