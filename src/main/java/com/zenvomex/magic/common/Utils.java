/*
 * Static helpers shared by the screens: converting dip to pixels, loading remote images into
 * ImageViews through AQuery with a placeholder bitmap, resolving a content Uri to a file path, and
 * building two AlertDialogs. Image loading first checks AQuery's cache. Only on a miss does it get
 * the placeholder from a small soft-reference cache keyed by resource id and start the download.
 * The dialog builders return dialogs that are not yet shown, and the caller shows them.
 */
package com.zenvomex.magic.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenvomex.magic.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 描述: 通用工具类<br>
 */
public class Utils {

	/**
	 * Message text size (scaled pixels) and color for the edit-page dialog.
	 */
	private static final int dialog_msg_Size = 20;
	private static final int dialog_msg_color = Color.WHITE;

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 15 dip at density 1.5 is 22.5
		// + 0.5 = 23 px.
		return (int)(dipValue * scale + 0.5f);
	}

	/**
	 * 载入网络图片，等待时显示默认图片
	 * 
	 * @param img
	 * @param url
	 * @param defAQueryBitSize 可以缩小图片，减少带宽、内存、提高用户体验
	 * @return
	 */
	public static boolean loadImage(ImageView img, String url, int defAQueryBitSize) {
		// Uses the app's default picture as the placeholder.
		return loadImage(img, url, defAQueryBitSize, R.drawable.magic_default);
	}

	/**
	 * 载入网络图片；url为空时，图片会被设置为等待图，若等待图资源id为0，则图片会被设置为null
	 * 
	 * @param img
	 * @param url
	 * @param defAQueryBitSize
	 * @param waitingFace 滞后显示的图片id
	 * @return img不为null时返回true
	 */
	public static boolean loadImage(ImageView img, String url, int defAQueryBitSize, int waitingFace) {

		boolean result = false;
		if (img != null) {
			if (url != null && url.length() > 0) {
				AQuery aq = new AQuery(img);

				// A hit in AQuery's cache is set at once, with no placeholder step.
				Bitmap bt = aq.getCachedImage(url, defAQueryBitSize);

				if (bt == null) {
					Bitmap waitingFaceBt = null;
					// A waitingFace of 0 means no placeholder, so AQuery gets a null preset
					// bitmap.
					if (waitingFace != 0) {
						waitingFaceBt = getWaitingFaceBitmap(img.getContext(), waitingFace);
					}
					// Memory and file caching are both on. The waiting bitmap is shown until the
					// download completes. AQuery 0.25.9 starts with no cache policy and needs one here.
					aq.policy(com.androidquery.util.Constants.CACHE_DEFAULT).image(url, true, true, defAQueryBitSize, 0, waitingFaceBt, -1);
				}
				else {
					img.setImageBitmap(bt);
				}
			}
			else {
				// A null or empty url shows waitingFace, or clears the view when waitingFace is 0.
				fillOrClearImageView(img, waitingFace);
			}
			// True whenever img is non-null, whether the image was shown, queued or cleared; it
			// does not report download success.
			result = true;
		}
		return result;
	}

	/**
	 * 填充View为指定资源id或者清除view内容
	 * @param img
	 * @param resId 当resId为0时，img将被清空
	 */
	private static void fillOrClearImageView(ImageView img, int resId) {
		if (img != null) {
			if (resId == 0) {
				img.setImageBitmap(null);
			}
			else {
				img.setImageResource(resId);
			}
		}
	}
	
	/** 等待图缓存，避免大量创建同一张等待图 */
	private static HashMap<Integer, SoftReference<Bitmap>> bitmaps = new HashMap<Integer, SoftReference<Bitmap>>();
	
	private static Bitmap getWaitingFaceBitmap(Context context, int waitingFace) {
		// Soft references let the system reclaim placeholder bitmaps under memory pressure; a
		// cleared entry is decoded again and replaced.
		SoftReference<Bitmap> refer = bitmaps.get(waitingFace);
		if (refer == null || refer.get() == null) {
			Bitmap bt = BitmapFactory.decodeResource(context.getResources(), waitingFace);
			refer = new SoftReference<Bitmap>(bt);
			bitmaps.put(waitingFace, refer);
		}
		return refer.get();
	}

	/**
	 * 由uri获取指定Uri的图片路径<br>
	 * @param context
	 * @param uriOfImage 图片content uri
	 * @return 若查询不到数据，则函数将返回null
	 */
	public static String getImagePathFromUri(Context context, Uri uriOfImage) {

		String imagePath = null;
		if (context != null && uriOfImage != null) {
			ContentResolver cr = context.getContentResolver();
			// All columns are requested, but only DATA is read below.
			Cursor cursor = cr.query(uriOfImage, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The path comes only from the DATA column of the first row, where there is one.
					int i = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (i >= 0)
						imagePath = cursor.getString(i);
				}
				// The cursor is closed whether or not a row was found.
				cursor.close();
			}
		}
		return imagePath;
	}

	/**
	 * @param context
	 * @param okListener
	 * 
	 * @return 若context为null，则返回值为null,反之不会<br>
	 */
	public static AlertDialog createPictureEditPageChangeDialog(Context context, DialogInterface.OnClickListener okListener) {

		AlertDialog dialog = null;
		if (context != null) {
			TextView msg = new TextView(context);
			msg.setTextSize(dialog_msg_Size);
			msg.setTextColor(dialog_msg_color);
			msg.setPadding(0, 0, 4, 6);
			msg.setGravity(Gravity.CENTER_HORIZONTAL);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			msg.setText(R.string.confirm_cancle_current_edit);
			// Both buttons share okListener, so it must tell them apart by its which argument
			// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
			builder.setPositiveButton(R.string.confirm, okListener);
			builder.setNegativeButton(R.string.cancel, okListener);
			builder.setView(msg);
			dialog = builder.create();
		}

		return dialog;
	}
	
	/**
	 * 创建加载进度对话框
	 * @param context
	 * @return
	 */
	public static Dialog createProgressDialog(Context context) {
        // context must be non-null; unlike the dialog builder above, this method uses it without a
        // check.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        
        b.setTitle(context.getString(R.string.is_doing));
        
        LinearLayout layout = new LinearLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp);
        
        // An indeterminate spinner, centered in a full-width row under the title.
        ProgressBar progressBar = new ProgressBar(context);
        layout.addView(progressBar);
        layout.setGravity(Gravity.CENTER);
        b.setView(layout );
        return b.create();
        
    }
}
