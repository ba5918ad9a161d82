/*
 * Static helpers for image sharing. bitmap2file writes a bitmap as a full-quality JPEG under a
 * fixed name in CommonParam.downloadpath. It first creates the directory through createSDDir and
 * builds the path through createSDFile, then returns that path for upload. savePic instead inserts
 * a row into the shared media store, streams a half-quality JPEG into it and reports the outcome
 * by toast. Every storage step first checks that external storage is mounted; the remaining
 * methods are small standalone helpers.
 */
package com.zenvomex.magic.share;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zenvomex.magic.R;
import com.zenvomex.magic.common.CommonParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Enumeration;

public class ShareUtils {

	public static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	public static final String IMAGE_MIME_TYPE = "image/jpeg";

	// 创建文件;
	public static File createSDFile(String path) throws IOException {
		File file = null;
		// Returns null when storage is not mounted; the File is only a path object here and
		// nothing is created on disk.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			file = new File(CommonParam.downloadpath, path);
		}
		return file;
	}

	// 创建目录;
	public static File createSDDir() {
		File dir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(CommonParam.downloadpath);
			// The result of mkdirs is not checked, so the directory is returned whether it already
			// existed or was just created.
			dir.mkdirs();
		}
		return dir;
	}

	// 判断SD卡是否存在;
	public static boolean isSDExists() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 将bitmap转换成本地文件;
	 * 
	 * @param bitmap
	 * @return File path
	 */
	public static String bitmap2file(Bitmap bitmap) {
		File file = null;
		String path = null;
		if (isSDExists()) {
			FileOutputStream out = null;
			try {
				createSDDir();
				// Every call writes to the same CommonParam.sharePicName, so each new bitmap
				// replaces the previous file.
				file = createSDFile(CommonParam.sharePicName);
				out = new FileOutputStream(file);
				// Quality 100 keeps the shared copy at full JPEG quality, while savePic uses 50.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				if (!file.exists()) {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing usable was written.
				return null;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only when the write went through, so file is non-null here; when storage is
			// not mounted, path stays null.
			path = file.getPath();
		}
		return path;
	}

	public static void savePic(Activity mContext, Bitmap bitmap) {
		boolean saved = false;
		if (!ShareUtils.isSDExists()) {
			ShareUtils.showToast(mContext, mContext.getString(R.string.save_pic_no_sdcard));
		} else {
			ContentValues values = new ContentValues();
			// The current time in milliseconds becomes the display name, giving each saved picture
			// a timestamp name.
			values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis());
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, IMAGE_MIME_TYPE);

			Uri uri = mContext.getContentResolver().insert(STORAGE_URI, values);
			try {
				OutputStream os = mContext.getContentResolver().openOutputStream(uri);
				// compress returns false when encoding fails, and that case shows the same message
				// as a missing card.
				saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
				os.close();
				if (saved) {
					showToast(mContext, mContext.getResources().getString(R.string.save_pic_success));
				} else {
					showToast(mContext, mContext.getResources().getString(R.string.save_pic_no_sdcard));
				}

			} catch (Exception e) {
				e.printStackTrace();
				showToast(mContext, mContext.getResources().getString(R.string.save_pic_no_sdcard));
			}
		}
	}

	public static boolean isEmpty(String str) {
		// A string of only spaces counts as non-empty.
		return (str == null || str.equals("")) ? true : false;
	}

	public static String decode(String param) {
		if (param == null) {
			return "";
		}

		try {
			// Java guarantees UTF-8 support, so the RuntimeException wrap is not expected to fire;
			// a null input yields an empty string rather than an exception.
			return URLDecoder.decode(param, "UTF-8");

		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	public static void showToast(Activity context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback address in enumeration order, which may be
					// IPv4 or IPv6; null when no such address exists or enumeration throws.
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
