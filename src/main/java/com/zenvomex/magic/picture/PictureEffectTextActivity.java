/*
 * Lets the user lay a styled text decoration over the picture being edited. onCreate builds a
 * PreviewLayer on a transparent LayerView and a bottom strip with one item per
 * PictureConfig.textbgs entry, holding its background, icons and text color. It also builds a
 * BackgroundLayer that holds the shared task bitmap. Tapping an item decodes that entry's large
 * image and adds a new TextLayer with its color, while done merges the layers, records the result
 * in history and edit data, and closes. After finishing, the layers and edit data go to
 * safeDestroyAllLayer.
 */
package com.zenvomex.magic.picture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;

import com.zenvomex.magic.HomeActivity;
import com.zenvomex.magic.R;
import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.base.PictureEditData;
import com.zenvomex.magic.base.PictureHistory;
import com.zenvomex.magic.common.BottomNavigationAdapter;
import com.zenvomex.magic.common.HorizontalListView;
import com.zenvomex.magic.common.NavigationBarItem;
import com.zenvomex.magic.common.Utils;
import com.zenvomex.magic.picture.core.BackgroundLayer;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.core.PictureConfig;
import com.zenvomex.magic.picture.core.PreviewLayer;
import com.zenvomex.magic.picture.core.TextLayer;

import java.util.ArrayList;

public class PictureEffectTextActivity extends BaseActivity {


	private HeaderConfig config;
	private HorizontalListView navListView;
	private BottomNavigationAdapter mAdapter;
	private ArrayList<NavigationBarItem> mDataList;
	private LayerView layerView;
	private PreviewLayer previewLayer;

	private PictureEditData picData;

	private MagicApplication application;

	private PictureHistory picHistory;

	private BackgroundLayer bgLayer;
	private AlertDialog dialog;

	private TextLayer textLayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_effect_text);

		config = getHeaderConfig();
		config.setHeaderStatus(true);
		// The header action ids are the drawable ids themselves, which the header listener matches
		// in its switch.
		config.addConfig(1,
				R.drawable.btn_cancle_selector);
		config.addConfig(6,
				R.drawable.btn_category_home_selector);
		config.addConfig(7,
				R.drawable.btn_done_selector);
		config.setHeaderListener(headerListener);
		setCommonHeader(R.id.common_header_view);

		layerView = (LayerView) findViewById(R.id.picture_special_efficiency_preview);
		layerView.setZOrderOnTop(true);
		layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);

		previewLayer = new PreviewLayer();
		layerView.addLayer(previewLayer);

		navListView = (HorizontalListView) findViewById(R.id.picture_special_bottom_nav_list);
		mAdapter = new BottomNavigationAdapter(this);
		mAdapter.setOnItemClickListener(itemClick);
		// Clicks arrive through the adapter's own listener here, unlike the frame screen, which
		// listens on the list view.
		mAdapter.setAutoSelectionSupport(true);
		mAdapter.setDefaultItemSelection(0);
		mDataList = new ArrayList<NavigationBarItem>();
		for (PictureConfig.TextBg e : PictureConfig.textbgs) {
			NavigationBarItem item = new NavigationBarItem();
			item.setBgResId(e.getTextBg());
			item.setImgResId(e.getTextSrc());
			// The click handler reads back only the big image id and the color from each item.
			item.setImgBigId(e.getTextBigSrc());
			item.setColor(e.getTextColor());
			mDataList.add(item);
		}
		mAdapter.setData(mDataList, false);
		navListView.setAdapter(mAdapter);

		application = (MagicApplication) getApplication();

		picData = application.getPictureEditData();
		picHistory = application.getPictureHistory();

		initUI();
		bgLayer = new BackgroundLayer();
		// The background is created after the strip and preview layer, and it is the layer passed
		// to mergeAllLayer when done is tapped.
		bgLayer.setLayerResource(picData.getTaskBitmap());
		layerView.setBackgroundLayer(bgLayer);

	}

	private BottomNavigationAdapter.OnItemClickListener itemClick = new BottomNavigationAdapter.OnItemClickListener() {

		@Override
		public void onItemClick(View view, int position) {
			int bId = mDataList.get(position).getImgBigId();
			int textcolor = mDataList.get(position).getColor();

			// Decoded anew on every click, even when the same item is tapped again.
			Bitmap bsrc = BitmapFactory.decodeResource(getResources(), bId);

			initLayer(bsrc, textcolor);

		}

	};

	private void initLayer(Bitmap src, int textColor) {
		// Each call builds a new TextLayer and adds it to the view, and the field keeps only the
		// latest one.
		textLayer = new TextLayer(this, picData, src, textColor);
		layerView.addLayer(textLayer);
	}

	/**
	 * 是否完成编辑工作
	 */
	private boolean isFinishWork = false;
	/**
	 * header listener
	 */
	private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {

		@Override
		public void onHeaderItemClick(View v, int actionId,
				CommonHeaderView header) {
			switch (actionId) {
			case R.drawable.btn_cancle_selector:
				finish();
				break;
			case R.drawable.btn_category_home_selector:
				popPageChangeAlert();
				break;
			case R.drawable.btn_done_selector:
				// Guard so that repeated done taps merge and save only once.
				if (!isFinishWork) {
					isFinishWork = true;

					// A null or recycled merge result is not saved, but the activity still closes.
					Bitmap result = layerView.mergeAllLayer(bgLayer);
					if (result != null && !result.isRecycled()) {
						// Save data history
						picHistory.addRecord(result);
						picData.updateEidtResultBitmap(result);
					}

					finish();
				}
				break;
			}
		}
	};

	private void initUI() {
		layerView = (LayerView) findViewById(R.id.picture_special_efficiency_preview);
		layerView.setZOrderOnTop(true);
		layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	/**
	 * 弹出切换编辑页面的确认框
	 */
	private void popPageChangeAlert() {
		// Created lazily once and reused on later home taps.
		if (dialog == null) {
			dialog = Utils.createPictureEditPageChangeDialog(this,
					dialogListener);
		}
		dialog.show();
	}

	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Only the positive button is handled: it goes to HomeActivity and closes this screen.
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				startActivity(HomeActivity.class);
				finish();
				break;
			}
		}
	};

	@Override
	public void finish() {
		// Layer teardown runs after super.finish, guarded in case onCreate never assigned the
		// view.
		super.finish();
		if (layerView != null) {
			layerView.safeDestroyAllLayer(picData);
		}

	}

}
