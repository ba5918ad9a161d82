/*
 * Applies one chosen effect to the task bitmap and previews the result before saving it. The
 * effects come in three categories, and each one gets its own horizontal list, built on first use
 * and swapped into the bottom bar. Tapping an item sends the original bitmap and the effect to
 * EffectPump. The callback replaces resultBitmap, recycling the previous result, and redraws the
 * preview layer. The adapters draw their thumbnails from getPreviewData, which shares one scaled
 * copy of the original. Done hands resultBitmap to history and the edit data, and finish()
 * recycles whatever result and thumbnail are still held.
 */
package com.zenvomex.magic.picture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenvomex.magic.HomeActivity;
import com.zenvomex.magic.R;
import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.base.PictureEditData;
import com.zenvomex.magic.common.BottomNavigationAdapter;
import com.zenvomex.magic.common.EffectAdapter;
import com.zenvomex.magic.common.HorizontalListView;
import com.zenvomex.magic.common.Utils;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.core.PictureUtils;
import com.zenvomex.magic.picture.core.PreviewLayer;
import com.zenvomex.magic.picture.effect.EffectPump;
import com.zenvomex.magic.picture.effect.Effects;
import com.zenvomex.magic.picture.effect.IEffect;

import java.util.ArrayList;

/**
 * 特效编辑
 */
public class PictureEffectFilterActivity extends BaseActivity implements View.OnClickListener, EffectAdapter.EffectPreviewData {

    private Button changJingBtn;
    private Button yiShuBtn;
    private Button fuGuBtn;

    private LayerView layerView;

    private EffectPump effectPump;

    private MagicApplication application;

    private FrameLayout bottomBar;
    /**
     * The list now in the bottom bar. The item listener compares it with each list to decide which
     * data list a tapped position indexes into.
     */
    private View curBottomView;
    private HorizontalListView changJingLV;
    private HorizontalListView yiShuLV;
    private HorizontalListView fuGuLV;

    private EffectAdapter mChangJingAdapter;
    private ArrayList<IEffect> mChangJingData;

    private EffectAdapter mYiShuAdapter;
    private ArrayList<IEffect> mYiShuData;
    private EffectAdapter mFuGuAdapter;
    private ArrayList<IEffect> mFuGuData;
    /**
     * The adapter holding the latest selection. It is cleared when a different category is used,
     * so only one list shows a selected item.
     */
    private EffectAdapter selectedEffectAdapter;


    private PreviewLayer previewLayer;

    /**
     * Every effect is applied to this bitmap, not to the previous result, so choosing a second
     * effect replaces the first instead of stacking on it.
     */
    private Bitmap originalBitmap;

    private AlertDialog dialog;
    /*自定义标头*/
    private HeaderConfig config;
    /**
     * Set by the first done tap so the result is recorded only once.
     */
    private boolean isFinishWork = false;
    private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {
        @Override
        public void onHeaderItemClick(View v, int actionId, CommonHeaderView header) {
            switch (actionId) {
                case R.drawable.btn_cancle_selector:
                    finish();
                    break;
                case R.drawable.btn_category_home_selector:
                    popPageChangeAlert();
                    break;
                case R.drawable.btn_done_selector:
                    if (!isFinishWork) {
                        isFinishWork = true;
                        // If no effect was applied, resultBitmap is null and nothing is recorded;
                        // the page just closes.
                        if (resultBitmap != null && !resultBitmap.isRecycled()) {
                            application.getPictureHistory().addRecord(resultBitmap);
                            application.getPictureEditData().updateEidtResultBitmap(resultBitmap);
                            // 结果已交给编辑数据，finish时不再回收
                            resultBitmap = null;
                        }
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ignores positions beyond the active list's data, but still moves the selection to that
     * list's adapter.
     */
    private BottomNavigationAdapter.OnItemClickListener onItemClickListener = new BottomNavigationAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (curBottomView == changJingLV) {
                if (mChangJingData != null&&position<mChangJingData.size()) {
                    loadEffect(mChangJingData.get(position));
                }
                changeSelectionAdapter(mChangJingAdapter);
            } else if (curBottomView == yiShuLV) {
                if (mYiShuData != null&&position<mYiShuData.size()) {
                    loadEffect(mYiShuData.get(position));
                }
                changeSelectionAdapter(mYiShuAdapter);
            } else if (curBottomView == fuGuLV) {
                if (mFuGuData != null&&position<mFuGuData.size()) {
                    loadEffect(mFuGuData.get(position));
                }
                changeSelectionAdapter(mFuGuAdapter);
            }
        }
    };

    private void loadEffect(IEffect effect) {
        // The callback receives the result; this method does not wait for it.
        effectPump.loadEffect(effectPumpCallback, originalBitmap, effect);
    }

    /**
     * The latest effect output shown in the preview; null until the first effect result arrives.
     */
    private Bitmap resultBitmap;
    private EffectPump.EffectCallback effectPumpCallback = new EffectPump.EffectCallback() {
        @Override
        public void onEffectResult(Bitmap result) {
            // Example: after the first effect, resultBitmap goes from null to result A and nothing
            // is recycled. After a second effect, A is recycled and replaced by B. A result that
            // is the original bitmap itself is never recycled here.
            if (resultBitmap != originalBitmap && resultBitmap != null && !resultBitmap.isRecycled()) {
                //当前结果不是原图，将原来结果回收
                resultBitmap.recycle();
            }
            resultBitmap = result;//将新的效果设置为结果
            // The preview layer is given the new result before A's replacement is drawn, so it
            // never draws the recycled bitmap.
            previewLayer.setLayerResource(resultBitmap);//将结果设置给预览图层
            previewLayer.invalidate();//重绘
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_effect_filter);
        /* 设置Header标题 */
        config = getHeaderConfig();
        config.setHeaderStatus(true);
        config.addConfig(1, R.drawable.btn_cancle_selector);
        config.addConfig(6, R.drawable.btn_category_home_selector);
        config.addConfig(7, R.drawable.btn_done_selector);
        config.setHeaderListener(headerListener);
        setCommonHeader(R.id.common_header_view);

        // The surface sits above the window with a transparent format, so pixels the preview layer
        // leaves empty show the views behind it.
        layerView = ((LayerView) findViewById(R.id.picture_special_efficiency_preview));
        layerView.setZOrderOnTop(true);
        layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        //初始预览图层
        previewLayer = new PreviewLayer();
        layerView.addLayer(previewLayer);

        bottomBar = (FrameLayout) findViewById(R.id.picture_effect_bottom_bar);
        changJingBtn = (Button) findViewById(R.id.picture_effect_changjing);
        yiShuBtn = (Button) findViewById(R.id.picture_effect_yishu);
        fuGuBtn = (Button) findViewById(R.id.picture_effect_fugu);

        changJingBtn.setOnClickListener(this);
        yiShuBtn.setOnClickListener(this);
        fuGuBtn.setOnClickListener(this);

        // The effect engine is obtained through getInstance instead of being created per activity.
        effectPump = EffectPump.getInstance(this);
        application = (MagicApplication) getApplication();
        // The preview first shows the untouched task bitmap.
        originalBitmap = application.getPictureEditData().getTaskBitmap();
        previewLayer.setLayerResource(originalBitmap);
        // Opens the scene category on start. This comes after originalBitmap is set because the
        // adapter gets this activity as its preview source, and getPreviewData scales
        // originalBitmap.
        onClick(changJingBtn);
    }

    private void popPageChangeAlert() {
        if (dialog == null) {
            dialog = Utils.createPictureEditPageChangeDialog(this, dialogListener);
        }
        dialog.show();
    }

    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                startActivity(HomeActivity.class);
                finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picture_effect_changjing:
                makeNavSelected(changJingBtn);
                showEffectChangejing();
                break;
            case R.id.picture_effect_yishu:
                makeNavSelected(yiShuBtn);
                showEffectYishu();
                break;
            case R.id.picture_effect_fugu:
                makeNavSelected(fuGuBtn);
                showEffectFugu();
                break;
        }
    }

    /**
     * Clears the other two category buttons so exactly one shows as selected.
     */
    private void makeNavSelected(View view) {
        if (view != changJingBtn && changJingBtn.isSelected()) {
            changJingBtn.setSelected(false);
        }
        if (view != yiShuBtn && yiShuBtn.isSelected()) {
            yiShuBtn.setSelected(false);
        }
        if (view != fuGuBtn && fuGuBtn.isSelected()) {
            fuGuBtn.setSelected(false);
        }
        view.setSelected(true);
    }

    /**
     * The list and adapter are built only on the first visit; returning to this category just
     * swaps the existing list back in, keeping its selection.
     */
    private void showEffectChangejing() {
        if (changJingLV == null) {
            changJingLV = createListView();
            mChangJingAdapter = new EffectAdapter(this, R.layout.templet_effect_item);
            mChangJingAdapter.setOnItemClickListener(onItemClickListener);
            mChangJingAdapter.setAutoSelectionSupport(true);
            mChangJingData = Effects.sceneEffects;
            mChangJingAdapter.setData(mChangJingData, this,false);
            changJingLV.setAdapter(mChangJingAdapter);
        }
        changeBottomBarView(changJingLV);
    }

    private void showEffectYishu() {
        if (yiShuLV == null) {
            yiShuLV = createListView();
            mYiShuAdapter = new EffectAdapter(this, R.layout.templet_effect_item);
            mYiShuAdapter.setOnItemClickListener(onItemClickListener);
            mYiShuAdapter.setAutoSelectionSupport(true);
            mYiShuData = Effects.artEffects;
            mYiShuAdapter.setData(mYiShuData, this,false);
            yiShuLV.setAdapter(mYiShuAdapter);
        }
        changeBottomBarView(yiShuLV);
    }

    private void showEffectFugu() {
        if (fuGuLV == null) {
            fuGuLV = createListView();
            mFuGuAdapter = new EffectAdapter(this, R.layout.templet_effect_item);
            mFuGuAdapter.setOnItemClickListener(onItemClickListener);
            mFuGuAdapter.setAutoSelectionSupport(true);
            mFuGuData = Effects.oldEffects;
            mFuGuAdapter.setData(mFuGuData, this,false);
            fuGuLV.setAdapter(mFuGuAdapter);
        }
        changeBottomBarView(fuGuLV);
    }

    /**
     * The list is inflated without a parent, so FrameLayout params are set explicitly: full width,
     * height fitted to the content.
     */
    private HorizontalListView createListView() {
        HorizontalListView lv = (HorizontalListView) LayoutInflater.from(this).inflate(R.layout.templet_horizontal_lv, null);
        lv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return lv;
    }

    /**
     * The bottom bar holds one list at a time; curBottomView records it for the item listener.
     */
    private void changeBottomBarView(View view) {
        bottomBar.removeAllViews();
        bottomBar.addView(view);
        curBottomView = view;
    }

    /**
     * Moving to another category's adapter clears the old adapter's selection; tapping within the
     * same adapter changes nothing here.
     */
    private void changeSelectionAdapter(EffectAdapter lastSelected) {
        if (selectedEffectAdapter != lastSelected) {
            if (selectedEffectAdapter != null) {
                selectedEffectAdapter.clearSelection();
            }
            selectedEffectAdapter = lastSelected;
        }
    }

    private Bitmap littleFace;
    @Override
    public Bitmap getPreviewData(int hopeWidth, int hopeHeight) {
        // One thumbnail is shared by every item in every category and is scaled only on the first
        // request or after it is recycled. Example: a first call for 100x100 scales the original,
        // and a later call for 80x80 returns that same 100x100 bitmap.
        if(littleFace==null||littleFace.isRecycled()){
            littleFace=PictureUtils.scaleBitmap(originalBitmap,hopeWidth,hopeHeight);
        }
        return littleFace;
    }

    @Override
    public void finish() {
        super.finish();
        PictureEditData.safetyRecycle(resultBitmap);
        PictureEditData.safetyRecycle(littleFace);
    }
}
