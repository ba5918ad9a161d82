package com.zenvomex.magic.common;

import android.os.Environment;

import java.io.File;

public class CommonParam {

	public static final boolean DEBUG=false;
	
	//sdkcard path
	public static final String SDCard_Dir= Environment.getExternalStorageDirectory().getAbsolutePath();
	//magic dir
	public static final String MAGIC_DIR=SDCard_Dir+File.separator+"7magic";
	
	//magic camera dir
	public static final String MAGIC_CAMERA_DIR=MAGIC_DIR+File.separator+"camera";
	//magic cache dir
	public static final String MAGIC_CACHE_DIR=MAGIC_DIR+File.separator+"cache";
	
	/**
	 * Unlike the other paths, this one is mutable at runtime.
	 */
	public static String downloadpath=MAGIC_DIR+File.separator+"downloads";
	//magic temp dir
	public static final String MAGIC_TEMP_FILES_DIR=MAGIC_DIR+File.separator+".temps";
	//history data path
	public static final String MAGIC_HISTORY_DIR=MAGIC_TEMP_FILES_DIR+File.separator+"history";
	
	//new guide setting
	public static final String MAGIC_NEW_GUIDE="magic_new_guide";
	
	//share picture name
	public static String sharePicName="share.jpg";
	
	//flurry appid
	public static final String FLURRY_APK_ID="YOUR_FLURRY_API_KEY";
	
	public static final int picture_w_h_ratio = 0;
	public static final int picture_max_width = 480;
	public static final int picture_max_height = 640;
	
}
