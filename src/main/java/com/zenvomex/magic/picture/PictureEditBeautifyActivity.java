/*
 * Beautify screen that applies whitening and buffing to the picture held in the application's
 * PictureEditData and can lay a blur layer over the result. Both effects run together through
 * compositeEffect on the unedited task bitmap, each using its own stored slider value. EffectPump
 * delivers the result to effectCallback, which swaps it into the background layer. A blur is
 * computed from that result, cached in blurBitmap and shown as a BlurLayer until a new result
 * makes it stale. Done merges all layers, records the bitmap in history and stores it in picData,
 * and finish recycles the held bitmaps.
 */
package com.zenvomex.magic.picture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.zenvomex.magic.HomeActivity;
import com.zenvomex.magic.R;
import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.base.PictureEditData;
import com.zenvomex.magic.base.PictureHistory;
import com.zenvomex.magic.common.Utils;
import com.zenvomex.magic.picture.core.BackgroundLayer;
import com.zenvomex.magic.picture.core.BlurLayer;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.effect.BaseEffect;
import com.zenvomex.magic.picture.effect.BlurEffect;
import com.zenvomex.magic.picture.effect.BuffingEffect;
import com.zenvomex.magic.picture.effect.EffectPump;
import com.zenvomex.magic.picture.effect.IEffect;
import com.zenvomex.magic.picture.effect.WhiteningEffect;

public class PictureEditBeautifyActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * These three type values equal the button ids, so curOptionType can be compared with
	 * v.getId() and with the R.id cases in the slider listener.
	 */
	private final int Type_mei_bai = R.id.picture_beautify_whitening;
	private final int Type_mo_pi = R.id.picture_beautify_buffing;
	private final int Type_xu_hua = R.id.picture_beautify_blur;
	private Button original;
	private Button whitening;
	private Button buffing;
	private Button blur;
	private boolean isShowingOriginal = false;
	private BackgroundLayer bgLayerComposite;
	private Bitmap resultBitmap; // 存放上一次编辑的结果
	private int curOptionType;
	/**
	 * Set by every new effect result and cleared when a blur is computed, so entering blur mode
	 * recomputes only when the picture changed since the last blur.
	 */
	private boolean needResetBlurData = true;
	private EffectPump effectPump;
	/**
	 * Slider value kept per effect and restored when its button is chosen; both values are passed
	 * on each run.
	 */
	private int meiBaiProgress = 50;
	private int moPiProgress = 50;
	/**
	 * Set on the first Done tap so later taps return before merging again.
	 */
	private boolean isFinishWork = false;
	private AlertDialog dialog;
	private PictureEditData picData;

	private WhiteningEffect meibai = new WhiteningEffect();
	private BuffingEffect mopi = new BuffingEffect();
	/**
	 * Wraps the same instances whose hardness flushEffect sets, so a new value reaches the next
	 * composite run without rebuilding the wrapper.
	 */
	private EffectCollection compositeEffect = new EffectCollection(meibai, mopi);
	private PictureHistory history;
	/**
	 * Shows the new result, then closes the dialog opened by startLoadEffect.
	 */
	private EffectPump.EffectCallback effectCallback = new EffectPump.EffectCallback() {

		@Override
		public void onEffectResult(Bitmap result) {
			updatePicResult(result, true);
			finishProgress();
		}
	};


	// 先磨皮后美白
	private class EffectCollection extends BaseEffect {

		IEffect mMeibai;
		IEffect mMopi;

		public EffectCollection(IEffect meibai, IEffect mopi) {
			mMeibai = meibai;
			mMopi = mopi;

		}

		/**
		 * Each step's output is the next step's input; a null step is skipped, and with both steps
		 * null the input comes back unchanged.
		 */
		@Override
		public Bitmap process(Context context, Bitmap imageIn) {
			if (mMopi != null)
				imageIn = mMopi.process(context, imageIn);
			if (mMeibai != null)
				return mMeibai.process(context, imageIn);
			return imageIn;
		}
	}

	private Dialog progressDialog;

	private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {

		@Override
		public void onHeaderItemClick(View v, int actionId,
				CommonHeaderView commonHeaderView) {
			// actionId is the drawable registered for the header button in onCreate.
			switch (actionId) {
			case R.drawable.btn_cancle_selector:
				finish();
				break;
			case R.drawable.btn_category_home_selector:
				popPageChangeAlert();
				break;
			case R.drawable.btn_done_selector:

				if (isFinishWork) {
					return;
				}
				isFinishWork = true;

				// The background and any added layer, such as the blur, are merged into one
				// bitmap; only a live one is recorded and stored.
				Bitmap b = layerView.mergeAllLayer(bgLayerComposite);
				if (b != null && !b.isRecycled()) {
					history.addRecord(b);
					picData.updateEidtResultBitmap(b);
				}
				finish();
				break;
			}
		}
	};
	private SeekBar seekBar;
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Runs only when the thumb is released, so one drag starts one effect run. Example:
			// whitening selected at 70 with buffing left at 50 runs the composite as (70, 50). In
			// blur mode the slider is disabled and no case matches.
			int progress = seekBar.getProgress();
			switch (curOptionType) {
			case R.id.picture_beautify_whitening:
				meiBaiProgress = progress;
				flushEffect(meiBaiProgress, moPiProgress);
				break;
			case R.id.picture_beautify_buffing:
				moPiProgress = progress;
				flushEffect(meiBaiProgress, moPiProgress);
				break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	private BlurLayer blurLayer = new BlurLayer();
	private BlurEffect blurEffect = new BlurEffect(8);
	/**
	 * The effect starts again from the original task bitmap each time, so new values replace
	 * earlier ones rather than stacking on them.
	 */
	private void flushEffect(int meibaiHardness, int mopiHardness) {
		mopi.setHardness(mopiHardness);
		meibai.setHardness(meibaiHardness);
		startLoadEffect(compositeEffect);
	}

	/**
	 * A null result is ignored and the previous one kept; otherwise the previous result is
	 * recycled, the blur is marked stale and the new bitmap is shown.
	 */
	private void updatePicResult(Bitmap b, boolean recycleOld) {
		if (b != null) {
			needResetBlurData = true;
			PictureEditData.safetyRecycle(resultBitmap);
			resultBitmap = b;
			updateBgLayerData(b);
		}
	}

	private Bitmap getTaskData() {
		return picData.getTaskBitmapWithAlpha();
	}

	/**
	 * Compares by reference, so passing the bitmap already shown does no reset or redraw.
	 */
	private void updateBgLayerData(Bitmap b) {
		if (b != bgLayerComposite.getLayerBitmap()) {
			bgLayerComposite.setLayerResource(b);
			bgLayerComposite.invalidate();
		}
	}

	private void startLoadEffect(IEffect effect) {
		showProgress();
		// The effect is started only when the task bitmap exists and is not recycled.
		Bitmap b = getTaskData();
		if (b != null && !b.isRecycled())
			effectPump.loadEffect(effectCallback, b, effect);
	}

	private void popPageChangeAlert() {
		// Built on first use and reused afterwards.
		if (dialog == null) {
			dialog = Utils.createPictureEditPageChangeDialog(this, dialogListener);
		}
		dialog.show();
	}

	private Bitmap blurBitmap;
	private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the original button is handled; returning false leaves the event to the
			// button's own handling.
			if (v == original)
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showOriginal();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					dismissOriginal();
					break;
				}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_edit_beautify);
		// header
		HeaderConfig config = getHeaderConfig();
		// Header buttons are identified by their drawable ids, which headerListener switches on.
		config.setHeaderStatus(true);
		config.addConfig(1,
				R.drawable.btn_cancle_selector);

		config.addConfig(6,
				R.drawable.btn_category_home_selector);
		config.addConfig(7,
				R.drawable.btn_done_selector);
		config.setHeaderListener(headerListener);
		setCommonHeader(R.id.common_header_view);
		MagicApplication application = (MagicApplication) getApplication();
		picData = application.getPictureEditData();
		history = application.getPictureHistory();

		layerView = (LayerView) this.findViewById(R.id.picture_beautify_layer_view);
		// The layer surface is placed above the window and given a transparent pixel format, so
		// its transparent pixels let the window below show through.
		layerView.setZOrderOnTop(true);
		layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);

		seekBar = (SeekBar) findViewById(R.id.picture_beautify_seek_bar);
		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		original = (Button) findViewById(R.id.picture_beautify_original);
		whitening = (Button) findViewById(R.id.picture_beautify_whitening);
		buffing = (Button) findViewById(R.id.picture_beautify_buffing);
		blur = (Button) findViewById(R.id.picture_beautify_blur);

		original.setOnTouchListener(originalTouchListener);
		whitening.setOnClickListener(this);
		buffing.setOnClickListener(this);
		blur.setOnClickListener(this);

		bgLayerComposite = new BackgroundLayer();
		bgLayerComposite.setLayerResource(picData.getTaskBitmapWithAlpha());
		layerView.setBackgroundLayer(bgLayerComposite);

		effectPump = EffectPump.getInstance(this);
		// Opens on whitening and runs the composite once at the starting values, 50 and 50.
		curOptionType = Type_mei_bai;
		seekBar.setProgress(meiBaiProgress);
		makeNavSelected(whitening);
		flushEffect(meiBaiProgress, moPiProgress);

	}

	private void showOriginal() {
		// The flag pairs each press with one release and makes repeated calls no-ops. In blur mode
		// only the blur layer is removed, so the unblurred effect result shows; otherwise the
		// background is set to the unedited task bitmap.
		if (!isShowingOriginal) {

			if (curOptionType == Type_xu_hua) {
				removeBlurLayer();
			} else
				updateBgLayerData(picData.getTaskBitmapWithAlpha());

			isShowingOriginal = true;
		}
	}

	private void dismissOriginal() {
		// Restores what showOriginal hid: the blur layer with its existing bitmap, or resultBitmap
		// in the background.
		if (isShowingOriginal) {
			if (curOptionType == Type_xu_hua) {
				showBlurLayerUseExistingData();
			} else
				updateBgLayerData(resultBitmap);
			isShowingOriginal = false;
		}
	}

	@Override
	public void onClick(View v) {
		makeNavSelected(v);
		switch (v.getId()) {
		case R.id.picture_beautify_whitening:
			changeToMeiBai();
			break;
		case R.id.picture_beautify_buffing:
			changeToMopi();
			break;
		case R.id.picture_beautify_blur:
			// 切换到虚化编辑界面 通过弹出的一个悬浮框来设置是 矩形还是圆形
			// 弹出悬浮窗
			// The popup also closes on a tap outside it, so it is asked whether it still shows.
			if (xuhuaPop != null && xuhuaPop.isShowing())
				dismissXuhuaOptions();
			else
				showXuhuaOptions();
			// Runs on every blur tap, whether the popup opened or closed; it returns at once when
			// blur is already the mode.
			changeToXuhua();
			break;
		}
	}

	/**
	 * Switching away hides the blur layer but keeps blurBitmap for reuse.
	 */
	private void changeToMeiBai() {
		removeBlurLayer(); // 切换功能的时候移除blur 选项
		curOptionType = Type_mei_bai;
		seekBar.setProgress(meiBaiProgress);
		seekBar.setEnabled(true);
	}

	private void changeToMopi() {
		removeBlurLayer(); // 切换功能的时候移除blur 选项
		curOptionType = Type_mo_pi;
		seekBar.setProgress(moPiProgress);
		seekBar.setEnabled(true);
	}

	private void changeToXuhua() {
		if (curOptionType == Type_xu_hua) {
			return;
		}
		curOptionType = Type_xu_hua;
		// The slider is parked at 50 and disabled because blur takes no strength value here.
		seekBar.setProgress(50);
		seekBar.setEnabled(false);

		// 判断是否需要重新获取虚化的结果
		if (needResetBlurData) {
			showProgress();
			// Blurs the current effect result when one is alive, otherwise the unedited task
			// bitmap.
			if (resultBitmap != null && !resultBitmap.isRecycled())
				effectPump.loadEffect(xuhuaResultCallback, resultBitmap,blurEffect);
			else
				effectPump.loadEffect(xuhuaResultCallback, picData.getTaskBitmapWithAlpha(), blurEffect);
		} else
			showBlurLayerUseExistingData();
	}

	private void makeNavSelected(View view) {
		// Clears the selection on every other nav button, then selects the given view.
		if (view != whitening && whitening.isSelected())
			whitening.setSelected(false);
		if (view != buffing && buffing.isSelected())
			buffing.setSelected(false);
		if (view != blur && blur.isSelected())
			blur.setSelected(false);
		view.setSelected(true);
	}
	
	private EffectPump.EffectCallback xuhuaResultCallback = new EffectPump.EffectCallback() {
		
		@Override
		public void onEffectResult(Bitmap result) {
			// Clearing the flag lets later switches to blur reuse this bitmap; the previous blur
			// is recycled before being replaced.
			needResetBlurData=false;
			PictureEditData.safetyRecycle(blurBitmap);
			blurBitmap=result;
			finishProgress();
			showBlurLayer(blurBitmap);
		}
	};
	
	
	public void showProgress() {
		if (progressDialog == null) {
			progressDialog = Utils.createProgressDialog(this);
			// Not cancelable, so it stays until an effect callback dismisses it.
			progressDialog.setCancelable(false);
		}
		// Avoids a second show while a run is pending.
		if (!progressDialog.isShowing())
			progressDialog.show();
	}

	public void finishProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void finish() {
		// Runs for cancel, Done and going home alike, releasing the effect result and the cached
		// blur.
		super.finish();
		PictureEditData.safetyRecycle(resultBitmap);
		PictureEditData.safetyRecycle(blurBitmap);
	}

	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts: it opens HomeActivity and closes this screen.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				startActivity(HomeActivity.class);
				finish();
			}
		}
	};
	private View rootView;
	private LayerView layerView;
	private PopupWindow xuhuaPop;
	private ImageButton roundBlur;
	private ImageButton rectBlur;
	private ImageButton cancelBlur;
	private int popX;
	private int popY;

	private void showXuhuaOptions() {
		// The popup, its buttons and its position are created once; later calls only show it
		// again.
		if (xuhuaPop == null) {
			rootView = LayoutInflater.from(this).inflate(
					R.layout.templet_xuhua_pop,null);
			xuhuaPop = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			xuhuaPop.setTouchable(true);
			// Lets taps outside the popup reach it so it closes; the transparent background is set
			// alongside this.
			xuhuaPop.setOutsideTouchable(true);
			// Measured once so its width and height are known for positioning.
			rootView.measure(1, 1);
			xuhuaPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			roundBlur = (ImageButton) rootView.findViewById(R.id.templet_xuhua_round);
			rectBlur = (ImageButton) rootView.findViewById(R.id.templet_xuhua_rect);
			cancelBlur = (ImageButton) rootView.findViewById(R.id.templet_xuhua_cancle);
			roundBlur.setOnClickListener(popClickListener);
			rectBlur.setOnClickListener(popClickListener);
			cancelBlur.setOnClickListener(popClickListener);
			// 设置出现位置

			int mW = rootView.getMeasuredWidth();
			int mH = rootView.getMeasuredHeight();
			Rect r = new Rect();
			blur.getGlobalVisibleRect(r);
			// Centers the popup over the blur button with its bottom at the button's top. Example:
			// a button at left 200, top 900 and width 120 with an 80 by 100 popup gives popX 220
			// and popY 800.
			popX = r.left + (blur.getWidth() - mW) / 2;
			popY = r.top - mH;
		}
		if (!xuhuaPop.isShowing()) {
			xuhuaPop.showAtLocation(blur, Gravity.NO_GRAVITY, popX, popY);
		}
	}

	private void dismissXuhuaOptions() {
		if (xuhuaPop != null && xuhuaPop.isShowing())
			xuhuaPop.dismiss();
	}

	private View.OnClickListener popClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Rect and round make sure the blur layer is in the view, then pick its area shape;
			// cancel removes the layer. Any of the three closes the popup afterwards.
			switch (v.getId()) {
			case R.id.templet_xuhua_rect:
				if (checkBlurLayerIn()) {
					blurLayer.useRectArea();
				}
				break;
			case R.id.templet_xuhua_round:
				if (checkBlurLayerIn()) {
					blurLayer.useRoundArea();
				}
				break;
			case R.id.templet_xuhua_cancle:
				layerView.removeLayer(blurLayer);
				break;
			}
			dismissXuhuaOptions();
		}
	};

	
	/**
	 * Adds the blur layer when it has no parent; always returns true, so callers always go on to
	 * set the shape.
	 */
	private boolean checkBlurLayerIn() {
		if (blurLayer.getParent() == null){
			layerView.addLayer(blurLayer);
		}
		return true;
	}
	
	/**
	 * Sets the new blur bitmap, adds the layer only if absent so it is never added twice, then
	 * asks for a one-time preview.
	 */
	private void showBlurLayer(Bitmap blurBitmap){
		blurLayer.setLayerResource(blurBitmap);
		if(layerView.isContainLayer(blurLayer)==false)
			layerView.addLayer(blurLayer);
		blurLayer.showPreviewOnce();
	}
	
	/**
	 * Re-adds the layer without touching its bitmap, which still holds the last blur.
	 */
	private void showBlurLayerUseExistingData(){
		if(layerView.isContainLayer(blurLayer)==false)
			layerView.addLayer(blurLayer);
	}
	private void removeBlurLayer(){
		if(layerView.isContainLayer(blurLayer))
			layerView.removeLayer(blurLayer);
	}
	
}
