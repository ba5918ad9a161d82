/*
 * Hosts the central picture-editing screen. A LayerView shows the task bitmap from the
 * application-wide PictureEditData through a single FrameBackgroundLayer. Bottom buttons either
 * open a tool screen directly or pop up one of two small menus of further tools. When launched
 * with a "uri" extra, a BitmapLoader thread decodes the image into PictureEditData behind a
 * non-cancelable progress dialog, and the handler then either refreshes the preview or finishes
 * the activity. Header buttons step through PictureHistory, open sharing, or ask for confirmation
 * before leaving for the home or camera screen.
 */
package com.zenvomex.magic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.base.PictureEditData;
import com.zenvomex.magic.base.PictureHistory;
import com.zenvomex.magic.common.Utils;
import com.zenvomex.magic.picture.PictureEditBeautifyActivity;
import com.zenvomex.magic.picture.PictureEditClipActivity;
import com.zenvomex.magic.picture.PictureEditRotateActivity;
import com.zenvomex.magic.picture.PictureEffectFilterActivity;
import com.zenvomex.magic.picture.PictureEffectFrameActivity;
import com.zenvomex.magic.picture.PictureEffectPreviewActivity;
import com.zenvomex.magic.picture.PictureEffectTextActivity;
import com.zenvomex.magic.picture.PictureTrialAssemblyActivity;
import com.zenvomex.magic.picture.core.FrameBackgroundLayer;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.share.CommonShareActivity;

public class PictureProcessingActivity extends BaseActivity implements View.OnClickListener {

	private LayerView layerView;
	private FrameBackgroundLayer bgLayer;

	private ImageButton edit;
	private ImageButton trialAssembly;
	private ImageButton specialEffect;
	private ImageButton preview;
	private PopupWindow window_left;
	private PopupWindow window_right;
	private ImageButton pro_clip;
	private ImageButton pro_rotate;
	private ImageButton pro_beauty;
	private ImageButton pro_text;
	private ImageButton pro_filter;
	private ImageButton pro_frame;
	private float density;

	private PictureEditData pictureData;
	private PictureHistory history;

	private HeaderConfig config;
	private MagicApplication application;
	/**
	 * Dispatches on the drawable id that was registered for each header slot in onCreate, so a
	 * changed drawable in addConfig must be changed here as well.
	 */
	private CommonHeaderView.CommonHeaderListener commonHeaderListener = new CommonHeaderView.CommonHeaderListener() {
		@Override
		public void onHeaderItemClick(View view, int drawableId, CommonHeaderView header) {
			switch (drawableId) {
			case R.drawable.btn_save_or_share_selector:
				startActivity(CommonShareActivity.class);
				break;
			case R.drawable.btn_category_home_selector:
				popPageChangeAlert(target_page_home);
				break;
			case R.drawable.btn_cancle_selector:
				needRefreshEffectView = true;
				popPageChangeAlert(target_page_camera);
				break;
			case R.drawable.btn_pic_back_selector:
				backward();
				break;
			case R.drawable.btn_forward_selector:
				forward();
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Set to true by every button click and by the cancel header button, and only set back to
	 * false in onCreate, so once any tool has been opened, every later onResume redraws the
	 * preview.
	 */
	private boolean needRefreshEffectView;
	private AlertDialog dialog;
	/**
	 * Holds the destination chosen in popPageChangeAlert; dialogListener reads it only when the
	 * positive button is pressed, so it must be set before the shared dialog is shown.
	 */
	private int targetPageId;
	private final int target_page_home = 1;
	private final int target_page_camera = 2;
	/**
	 * Kept so that the progress dialog's dismiss listener can tell a running load to discard its
	 * result.
	 */
	private BitmapLoader bitmapLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magic_picture_processing);

		initWidgets();

		needRefreshEffectView = false;
		config = getHeaderConfig();
		config.setHeaderStatus(true);
		config.addConfig(1, R.drawable.btn_cancle_selector);
		config.addConfig(2, R.drawable.btn_pic_back_selector);
		config.addConfig(5, R.drawable.btn_forward_selector);
		config.addConfig(6, R.drawable.btn_category_home_selector);
		config.addConfig(7, R.drawable.btn_save_or_share_selector);
		config.setHeaderListener(commonHeaderListener);
		setCommonHeader(R.id.common_header_view);
		application = (MagicApplication) getApplication();
		pictureData = application.getPictureEditData();
		history = application.getPictureHistory();

		// A Uri extra makes loading asynchronous: returning here skips fillPreview, which would
		// otherwise draw whatever bitmap PictureEditData held before the new image is decoded; the
		// handler calls it once the load succeeds.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Parcelable p = bundle.getParcelable("uri");
			if (p instanceof Uri) {
				startLoadBitmap((Uri) p);
				return;
			}
		}

		fillPreview();

	}

	private void initWidgets() {
		layerView = (LayerView) findViewById(R.id.picture_original_preview);
		layerView.setZOrderOnTop(true);
		layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);

		// This is the only layer added here, and fillPreview swaps its bitmap in place.
		bgLayer = new FrameBackgroundLayer(false, true);
		bgLayer.setMinScaleCheck();
		layerView.addLayer(bgLayer);

		edit = (ImageButton) findViewById(R.id.picture_edit);
		trialAssembly = (ImageButton) findViewById(R.id.picture_trial_assembly);
		specialEffect = (ImageButton) findViewById(R.id.picture_special_efficiency);
		preview = (ImageButton) findViewById(R.id.picture_priview);

		edit.setOnClickListener(this);
		trialAssembly.setOnClickListener(this);
		specialEffect.setOnClickListener(this);
		preview.setOnClickListener(this);

		initPopWindow();
	}

	// 初始化窗口
	private void initPopWindow() {
		// Used in onClick to turn the dp offsets of the two menus into pixels; at density 2.0 the
		// left menu is placed 26 px from the left edge and 94 px from the bottom.
		density = getResources().getDisplayMetrics().density;
		View layout_edit = View.inflate(this, R.layout.magic_picture_processing_pop_left, null);
		View layout_special = View.inflate(this, R.layout.magic_picture_processing_pop_right, null);
		window_left = new PopupWindow(layout_edit, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// PopupWindow needs a background drawable for outside-touch dismissal to work, so a
		// transparent one is set.
		window_left.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window_left.setTouchable(true);
		window_left.setOutsideTouchable(true);
		window_right = new PopupWindow(layout_special, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window_right.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window_right.setTouchable(true);
		window_right.setOutsideTouchable(true);

		pro_clip = (ImageButton) layout_edit.findViewById(R.id.picture_pro_clip);
		pro_rotate = (ImageButton) layout_edit.findViewById(R.id.picture_pro_rotate);
		pro_beauty = (ImageButton) layout_edit.findViewById(R.id.picture_pro_beauty);

		pro_text = (ImageButton) layout_special.findViewById(R.id.picture_pro_text);
		pro_filter = (ImageButton) layout_special.findViewById(R.id.picture_pro_filter);
		pro_frame = (ImageButton) layout_special.findViewById(R.id.picture_pro_frame);

		pro_clip.setOnClickListener(this);
		pro_rotate.setOnClickListener(this);
		pro_beauty.setOnClickListener(this);

		pro_text.setOnClickListener(this);
		pro_filter.setOnClickListener(this);
		pro_frame.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes close whichever menu is open.
		if (window_left.isShowing()) {
			window_left.dismiss();
		}
		if (window_right.isShowing()) {
			window_right.dismiss();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needRefreshEffectView) {
			fillPreview();
		}

	}

	/**
	 * A null or recycled bitmap is replaced by null so the layer is never asked to draw a recycled
	 * bitmap.
	 */
	private void fillPreview() {
		Bitmap bmp = pictureData.getTaskBitmap();
		if (bmp != null && !bmp.isRecycled()) {
			bgLayer.setLayerResource(bmp);
		} else {
			bgLayer.setLayerResource(null);
		}

		bgLayer.invalidate();
	}

	@Override
	public void onClick(View view) {
		needRefreshEffectView = true;

		switch (view.getId()) {
		case R.id.picture_edit:
			// Both menus are anchored bottom-left, 47 dp up; the effects menu is shifted 170 dp
			// right so that it sits over its own button.
			window_left.showAtLocation(layerView, Gravity.LEFT | Gravity.BOTTOM, (int) (13 * density), (int) (47 * density));
			break;
		case R.id.picture_trial_assembly:
			startActivity(PictureTrialAssemblyActivity.class);
			if (window_left.isShowing()) {
				window_left.dismiss();
			}
			if (window_right.isShowing()) {
				window_right.dismiss();
			}
			break;
		case R.id.picture_special_efficiency:
			window_right.showAtLocation(layerView, Gravity.LEFT | Gravity.BOTTOM, (int) (170 * density), (int) (47 * density));
			break;
		case R.id.picture_priview:
			// Copies the current result into the preview slot before the preview screen starts, so
			// that it shows the latest edit.
			pictureData.setPreviewBitmap(pictureData.getCurrentResultBitmap(), false);
			startActivity(PictureEffectPreviewActivity.class);
			if (window_left.isShowing()) {
				window_left.dismiss();
			}
			if (window_right.isShowing()) {
				window_right.dismiss();
			}
			break;
		case R.id.picture_pro_clip:
			startActivity(PictureEditClipActivity.class); 
			window_left.dismiss();
			break;
		case R.id.picture_pro_rotate:
			startActivity(PictureEditRotateActivity.class);
			window_left.dismiss();
			break;
		case R.id.picture_pro_beauty:
			startActivity(PictureEditBeautifyActivity.class);
			window_left.dismiss();
			break;
		case R.id.picture_pro_text:
			startActivity(PictureEffectTextActivity.class);
			window_right.dismiss();
			break;
		case R.id.picture_pro_filter:
			startActivity(PictureEffectFilterActivity.class);
			window_right.dismiss();
			break;
		case R.id.picture_pro_frame:
			startActivity(PictureEffectFrameActivity.class);
			window_right.dismiss();
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {

		// Back behaves like the cancel header button: it asks for confirmation before switching to
		// the camera screen.
		popPageChangeAlert(target_page_camera);
		return;
	}

	private void backward() {
		// A null or recycled result means there is no step to go to, so neither the edit data nor
		// the preview is touched.
		Bitmap b = history.backward();
		if (b != null && !b.isRecycled()) {
			pictureData.updateEidtResultBitmap(b);
			fillPreview();
		}
	}

	private void forward() {
		Bitmap b = history.forward();
		if (b != null && !b.isRecycled()) {
			pictureData.updateEidtResultBitmap(b);
			fillPreview();
		}
	}

	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button navigates; any other button leaves the activity where it
			// is.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				if (targetPageId == target_page_home) {
					startActivity(HomeActivity.class);
					finish();
				} else if (targetPageId == target_page_camera) {
					startActivity(CameraActivity.class);
					finish();
				}
			}
		}
	};

	private void popPageChangeAlert(int targetPage) {
		targetPageId = targetPage;

		// The dialog is built once and reused, and targetPageId carries which page each showing
		// leads to.
		if (dialog == null) {
			dialog = Utils.createPictureEditPageChangeDialog(PictureProcessingActivity.this, dialogListener);
		}
		dialog.show();
	}

	Dialog progressDialog;

	/**
	 * True while the progress dialog is up for a load; a dismissal that happens while it is still
	 * true finishes the activity and cancels the loader.
	 */
	private boolean isProgressShow;

	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = Utils.createProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (isProgressShow) {
						finish();
						if (bitmapLoader != null) {
							bitmapLoader.cancelLoad();
						}
					}
				}
			});
		}

		if (!progressDialog.isShowing()) {
			progressDialog.show();
			isProgressShow = true;
		}

	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// The flag is cleared before dismiss so that the dismiss listener sees false and does
			// not finish the activity or cancel the loader.
			isProgressShow = false;
			progressDialog.dismiss();
		}
	}

	private void startLoadBitmap(Uri uri) {
		showProgress();
		bitmapLoader = new BitmapLoader(this, uri);
		bitmapLoader.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any state other than Load_ok ends the activity; in both cases dismissProgress clears
			// isProgressShow first, so the dismiss listener does not act again.
			if (msg.arg1 == BitmapLoader.Load_ok) {
				fillPreview();
			} else {
				finish();
			}
			dismissProgress();
		}
	};

	/**
	 * Decodes the picture at mUri on a worker thread, stores it in PictureEditData and reports the
	 * outcome to the handler in arg1.
	 */
	class BitmapLoader extends Thread {

		public static final int Load_ok = 2000;
		public static final int Load_failed = 4004;

		Uri mUri;

		Bitmap result = null;

		boolean cancelLoad = false;

		/**
		 * Starts at 2, which differs from Load_ok (2000), so every path that does not reach a
		 * successful store reports failure.
		 */
		int loadState = 2;

		Context context;

		BitmapLoader(Context context, Uri uri) {
			mUri = uri;
			this.context = context;
		}

		public void cancelLoad() {
			cancelLoad = true;
		}

		@Override
		public void run() {
			try {

				// A null path, a null decode result or a thrown exception all leave loadState
				// unchanged, and the handler then finishes the activity.
				String path = Utils.getImagePathFromUri(context, mUri);
				if (path != null) {
					result = BitmapFactory.decodeFile(path);

					if (result != null && !result.isRecycled()) {
						// Cancellation is checked only after decoding; a bitmap decoded after a
						// cancel is recycled rather than stored.
						if (cancelLoad) {
							result.recycle();
						} else {
							pictureData.setOriginalBitmap(result);
							loadState = Load_ok;
						}
					}

				}
			} catch (Exception e) {
			}

			// No message is sent after a cancel, because cancelLoad is only called from the
			// dismiss listener, which has already finished the activity.
			if (!cancelLoad) {
				Message msg = handler.obtainMessage();
				msg.arg1 = loadState;
				handler.sendMessage(msg);
			}
		}
	}

}
