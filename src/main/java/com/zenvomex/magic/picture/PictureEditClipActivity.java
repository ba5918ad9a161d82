/*
 * Lets the user pick a region of the current task bitmap and keep only that region. The task
 * bitmap from the shared edit data goes into a background layer, and a clip layer is placed over
 * it on the layer view. The reset button re-runs the automatic clip area. The preview button cuts
 * the region into previewBitmap and swaps the view to a preview layer. isShowClipArea tracks which
 * of these two views is showing. Done records the clipped bitmap in history and the edit data,
 * then closes. If the task bitmap is null or recycled, no layers are built, the buttons do nothing
 * and done just closes.
 */
package com.zenvomex.magic.picture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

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
import com.zenvomex.magic.picture.core.ClipLayer;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.core.PreviewLayer;

/**
 * 图片编辑裁剪界面
 */
public class PictureEditClipActivity extends BaseActivity implements View.OnClickListener {
    /*自定义标头*/
    private HeaderConfig config;
    /**
     * Cancel closes without saving, home asks for confirmation first, and done stores the clipped
     * result.
     */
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
                    // Stops a second tap on done from adding the same result to history twice.
                    if (!isFinishWork) {
                        isFinishWork = true;
                        Bitmap b = null;
                        // A live preview is already the clipped region, so it is handed over as
                        // is. The field is cleared so finish() does not recycle the bitmap that
                        // history and the edit data now hold.
                        if (previewBitmap != null && !previewBitmap.isRecycled()) {
                            b = previewBitmap;
                            previewBitmap = null;
                        } else {
                            // With no usable preview, the region is clipped afresh from the
                            // current clip rectangle. clipLayer is null only when no task bitmap
                            // was loaded, and then nothing is saved.
                            Rect r = clipLayer == null ? null : clipLayer.getClipAreaRect();
                            if (r != null) {
                                b = bgLayer.clipBackgroundBitmap(r);
                            }
                        }
                        // Only a live bitmap is recorded; a null result still closes the page.
                        if (b != null && !b.isRecycled()) {
                            history.addRecord(b);
                            data.updateEidtResultBitmap(b);
                        }
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private MagicApplication application;

    /**
     * Shows either the background with the clip layer over it, or the preview layer alone.
     */
    private LayerView layerView;
    private BackgroundLayer bgLayer;
    private ClipLayer clipLayer;
    private PreviewLayer previewLayer;
    private ImageButton clipReset;
    private ImageButton clipPreview;

    private AlertDialog dialog;
    private PictureEditData data;
    private PictureHistory history;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_edit_clip);
        /* 设置Header标题 */
        config = getHeaderConfig();
        config.setHeaderStatus(true);
        config.addConfig(1, R.drawable.btn_cancle_selector);
        config.addConfig(6, R.drawable.btn_category_home_selector);
        config.addConfig(7, R.drawable.btn_done_selector);
        config.setHeaderListener(headerListener);
        setCommonHeader(R.id.common_header_view);
        application = (MagicApplication) getApplication();
        data = application.getPictureEditData();
        history = application.getPictureHistory();
        initUI();
        //根据上一步（画面编辑）获取操作的图片数据 初始图层
        Bitmap b = data.getTaskBitmap();
        // A missing or recycled task bitmap leaves every layer null, which onClick and done both
        // check for.
        if(b!=null&&!b.isRecycled()){
            initLayer(b);
        }
    }

    /**
     * The background gets its bitmap and is attached as the clip layer's content before
     * setupClipArea resets the area and puts the layers on the view.
     */
    private void initLayer(Bitmap b) {
        clipLayer = new ClipLayer(this);
        bgLayer = new BackgroundLayer();
        bgLayer.setLayerResource(b);
        clipLayer.setClipContentLayer(bgLayer);
        setupClipArea();//初始裁剪区域
    }

    private void initUI() {
        layerView = (LayerView) findViewById(R.id.picture_edit_layer_view);
        // The surface sits above the window with a transparent format, so pixels the layers leave
        // empty show the views behind it.
        layerView.setZOrderOnTop(true);
        layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        clipReset = (ImageButton) findViewById(R.id.picture_edit_clip_reset);
        clipPreview = (ImageButton) findViewById(R.id.picture_edit_clip_preview);
        clipReset.setOnClickListener(this);
        clipPreview.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without a usable bitmap from the previous step there are no layers to reset or preview.
        if (clipLayer == null)
            return;
        switch (v.getId()) {
            case R.id.picture_edit_clip_reset:
                setupClipArea();
                break;
            case R.id.picture_edit_clip_preview:
                // The previous preview is recycled before being replaced, so at most one preview
                // bitmap is held.
                recycle(previewBitmap);
                previewBitmap = bgLayer.clipBackgroundBitmap(clipLayer.getClipAreaRect());
                showPreview(previewBitmap);
                break;
        }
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
            if(which==DialogInterface.BUTTON_POSITIVE){
                dialog.dismiss();
                startActivity(HomeActivity.class);
                finish();
            }
        }
    };

    /**
     * True while the background and clip layers are on the view, false while the preview layer
     * replaces them; it starts false so the first setupClipArea call installs the clip view.
     */
    private boolean isShowClipArea = false;
    /**
     * 自动设置裁剪区域
     */
    private void setupClipArea() {
        // The area is always reset, but layers are swapped only when coming back from the preview.
        // A reset tapped while the clip view is showing changes only the area.
        clipLayer.resetClipAreaAuto();
        if(!isShowClipArea){
            layerView.removeLayer(previewLayer);
            layerView.setBackgroundLayer(bgLayer);
            layerView.addLayer(clipLayer);
            isShowClipArea=true;
            // The preview bitmap is recycled on leaving the preview; done then sees it recycled
            // and clips from the rectangle instead.
            recycle(previewBitmap);
        }
    }

    /**
     * 预览裁剪图片
     */
    private void showPreview(Bitmap b) {
        // A preview already showing takes the newly clipped bitmap. An invalid bitmap leaves the
        // clip view in place.
        if(b!=null&&!b.isRecycled()){
            // Created on the first preview and reused afterwards, each time with the newest
            // clipped bitmap.
            if(previewLayer==null)previewLayer=new PreviewLayer();
            previewLayer.setLayerResource(b);
            layerView.removeLayer(clipLayer);
            // The background is removed so only the clipped bitmap is drawn.
            layerView.setBackgroundLayer(null);
            layerView.addLayer(previewLayer);
            isShowClipArea=false;
        }
    }

    private Bitmap previewBitmap;
    private void recycle(Bitmap b){
        PictureEditData.safetyRecycle(b);
    }
    private boolean isFinishWork = false;
    /**
     * Recycles a preview left over after cancel or home; on done the field was already cleared.
     */
    @Override
    public void finish() {
        super.finish();
        PictureEditData.safetyRecycle(previewBitmap);
    }
}
