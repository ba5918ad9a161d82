/*
 * Lets the user put a decorative frame over the picture being edited. onCreate stacks a background
 * layer, which holds the shared task bitmap, under a frame layer in a LayerView. It also fills a
 * bottom strip with one item per PictureConfig.frames entry, and each item carries its Frame as
 * its tag. Tapping an item decodes that frame's image into the frame layer. The header's done
 * button merges the layers, stores the result in the application's history and edit data, then
 * closes, while the home button asks for confirmation before going to HomeActivity.
 */
package com.zenvomex.magic.picture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.zenvomex.magic.HomeActivity;
import com.zenvomex.magic.R;
import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.common.BottomNavigationAdapter;
import com.zenvomex.magic.common.HorizontalListView;
import com.zenvomex.magic.common.NavigationBarItem;
import com.zenvomex.magic.common.Utils;
import com.zenvomex.magic.picture.core.FrameBackgroundLayer;
import com.zenvomex.magic.picture.core.FrameLayer;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.core.PictureConfig;

import java.util.ArrayList;

public class PictureEffectFrameActivity extends BaseActivity {

	private HeaderConfig config;
	private HorizontalListView navListView;
	private BottomNavigationAdapter mAdapter;
	private ArrayList<NavigationBarItem> mDataList;
	private LayerView layerView;

	/**
	 * Frame now shown, compared by reference so that tapping the same item again skips a second
	 * decode; it is null until the first pick.
	 */
	private PictureConfig.Frame curFrame;
	
	private FrameLayer frameLayer;
	private FrameBackgroundLayer bgLayer;
	private Bitmap originalBitmap;
	private MagicApplication application;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_effect_frame);

		config = getHeaderConfig();
		config.setHeaderStatus(true);
		// The header listener switches on these same drawable ids, so each id registered here is
		// also the action its button reports.
		config.addConfig(1,
				R.drawable.btn_cancle_selector);
		config.addConfig(6,
				R.drawable.btn_category_home_selector);
		config.addConfig(7,
				R.drawable.btn_done_selector);
		config.setHeaderListener(headerListener);
		setCommonHeader(R.id.common_header_view);

		layerView = (LayerView) findViewById(R.id.picture_frame_preview);
		// Puts the surface above the window with a transparent format, so areas the layers leave
		// unpainted show the layout behind them.
		layerView.setZOrderOnTop(true);
		layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		
		bgLayer = new FrameBackgroundLayer();
		frameLayer = new FrameLayer();
		//把背景层捆绑到frameLayer层
		bgLayer.bundleFrameLayer(frameLayer);
		
		layerView.setBackgroundLayer(bgLayer);
		layerView.addLayer(frameLayer);

		navListView = (HorizontalListView) findViewById(R.id.picture_frame_bottom_nav_list);
		navListView.setOnItemClickListener(onItemClickListener);
		mAdapter = new BottomNavigationAdapter(this);
		mDataList = new ArrayList<NavigationBarItem>();
		for (PictureConfig.Frame f : PictureConfig.frames) {
			NavigationBarItem item = new NavigationBarItem();
			item.setImgResId(f.getDelegateImgResId());
			item.setTitle(getString(f.getFrameNameId()));
			item.setTag(f);
			mDataList.add(item);
		}
		mAdapter.setData(mDataList, false);
		navListView.setAdapter(mAdapter);
		
		application = (MagicApplication) getApplication();
		originalBitmap = application.getPictureEditData().getTaskBitmap();
		// The background layer shows the shared task bitmap fetched from the application's edit
		// data.
		bgLayer.setLayerResource(originalBitmap);
		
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
				// One-shot guard, so that a second tap on done before the activity is gone does
				// not merge and record the picture twice.
				if (!isFinishWork) {
					isFinishWork = true;
					
					// The merge is requested with frameLayer as its argument; a null or recycled
					// result is skipped, and the activity still finishes without saving.
					Bitmap b = layerView.mergeAllLayer(frameLayer);
					if(b != null && !b.isRecycled()) {
						application.getPictureHistory().addRecord(b);
						application.getPictureEditData().updateEidtResultBitmap(b);
					}
					finish();
					
				}
				break;
			}
		}
	};

	/**
	 * Adapter onItemClick
	 */
	private HorizontalListView.OnItemClickListener onItemClickListener = new HorizontalListView.OnItemClickListener() {

		@Override
		public void onItemClick(View view, ListAdapter adapter, int position) {

			// The bounds and tag checks turn a stray position, or an item whose tag is not a
			// Frame, into a no-op.
			if (mDataList != null && position < mDataList.size()) {
				NavigationBarItem item = mDataList.get(position);
				if (item.getTag() instanceof PictureConfig.Frame) {
					PictureConfig.Frame f = (PictureConfig.Frame) item.getTag();
					if (f != curFrame) {
						// Decodes a fresh bitmap from the frame's resource on each new pick, then
						// invalidates so the preview redraws with it.
						frameLayer.setLayerResource(BitmapFactory.decodeResource(getResources(),
								f.getFrameResId()), true);
						layerView.invalidate();
						curFrame = f;
					}
				}
			}
		}
	};

	/**
	 * 弹出切换编辑页面的确认框
	 */
	private void popPageChangeAlert() {
		// The dialog is built once on first use and reused on later home taps.
		if (dialog == null) {
			dialog = Utils.createPictureEditPageChangeDialog(this, dialogListener);
		}
		dialog.show();
	}
	
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			// Only the positive button acts: it opens HomeActivity and closes this screen, and
			// other buttons do nothing here.
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();
				startActivity(HomeActivity.class);
				finish();
				break;
			}
		}
	};

}
