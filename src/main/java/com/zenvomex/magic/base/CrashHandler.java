/*
 * Process-wide handler for uncaught exceptions. init installs the single shared instance as the
 * default handler and remembers the handler it replaced. On a crash it logs the app version,
 * device model and SDK level with the stack trace, then passes the crash on to that earlier
 * handler so the usual ending still follows. init must run before any crash so that mContext is
 * set.
 */
package com.zenvomex.magic.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

/**
 * 全局异常捕获：记录崩溃信息后交给原来的默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * Installs itself once; a second call only updates the context, so it never chains to itself.
	 */
	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, collectDeviceInfo() + "\n" + Log.getStackTraceString(ex));
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private String collectDeviceInfo() {
		// Stays null, and is logged as "null", when the package info cannot be read; the exception
		// is swallowed so that logging the crash still goes ahead.
		String version = null;
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			version = pi.versionName + " (" + pi.versionCode + ")";
		} catch (Exception e) {
		}
		return "version=" + version + " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT;
	}
}
