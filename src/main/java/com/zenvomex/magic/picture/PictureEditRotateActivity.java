/*
 * Rotates or flips the current task bitmap and saves the result as a new edit step. onCreate puts
 * the task bitmap into a rotate layer on the layer view. The four buttons each apply one transform
 * to that layer, which keeps the changes until the page closes. Done merges the layers into one
 * bitmap through mergeAllLayer, then records it in history and the edit data. Cancel closes
 * without saving, and home asks for confirmation before going to the home page.
 */
package com.zenvomex.magic.picture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenvomex.magic.HomeActivity;
import com.zenvomex.magic.R;
import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.base.PictureEditData;
import com.zenvomex.magic.base.PictureHistory;
import com.zenvomex.magic.common.Utils;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.core.RotateLayer;

/**
 * 旋转编辑
 */
public class PictureEditRotateActivity extends BaseActivity implements View.OnClickListener {
    /*自定义标头*/
    private HeaderConfig config;
    /**
     * Maps header buttons, identified by their drawable ids, to cancel, go-home-with-confirmation
     * and save actions.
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
                    // Stops repeated done taps from recording the merged bitmap more than once.
                    if (!isFinishWork) {
                        isFinishWork = true;
                        Bitmap b = null;
                        if (layerView != null) {
                            b = layerView.mergeAllLayer(rotateLayer);//获取处理完的结果位图
                        }
                        // A null or recycled merge result is not recorded, but the page still
                        // closes.
                        if (b != null && !b.isRecycled()) {
                            history.addRecord(b);
                            picData.updateEidtResultBitmap(b);//记录当前编辑结果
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

    private LayerView layerView;
    private RotateLayer rotateLayer;
    private ImageView anticlockwise;
    private ImageView clockwise;
    private ImageView flipVertical;
    private ImageView flipHorizontal;

    private AlertDialog dialog;
    private PictureEditData picData;//数据管理
    private PictureHistory history;//历史记录
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_edit_rotate);
        /* 设置Header标题 */
        config = getHeaderConfig();
        config.setHeaderStatus(true);
        config.addConfig(1, R.drawable.btn_cancle_selector);
        config.addConfig(6, R.drawable.btn_category_home_selector);
        config.addConfig(7, R.drawable.btn_done_selector);
        config.setHeaderListener(headerListener);
        setCommonHeader(R.id.common_header_view);
        application = (MagicApplication) getApplication();
        picData = application.getPictureEditData();
        history = application.getPictureHistory();
        initUI();
        // initUI must run first because the layer is added to layerView; the task bitmap is passed
        // to the layer without a null check.
        rotateLayer = new RotateLayer();
        rotateLayer.setLayerResource(picData.getTaskBitmap());//设置旋转内容图层
        layerView.addLayer(rotateLayer);//绘制效果
    }

    /**
     * The buttons are found as ImageButton, which is a subclass of the ImageView type the fields
     * hold.
     */
    private void initUI() {
        layerView = (LayerView) findViewById(R.id.picture_rotate_layer_view);
        layerView.setZOrderOnTop(true);
        layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        anticlockwise = (ImageButton) findViewById(R.id.picture_rotate_anticlockwise);
        clockwise = (ImageButton) findViewById(R.id.picture_rotate_clockwise);
        flipVertical = (ImageButton) findViewById(R.id.picture_rotate_flip_vertical);
        flipHorizontal = (ImageButton) findViewById(R.id.picture_rotate_flip_horizontal);
        anticlockwise.setOnClickListener(this);
        clockwise.setOnClickListener(this);
        flipVertical.setOnClickListener(this);
        flipHorizontal.setOnClickListener(this);
    }

    /**
     * Each tap changes only the rotate layer; nothing is saved until done merges the layers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picture_rotate_anticlockwise://逆时针旋转
                rotateLayer.anticlockwiseRotate();
                break;
            case R.id.picture_rotate_clockwise://顺时针旋转
                rotateLayer.clockwiseRotate();
                break;
            case R.id.picture_rotate_flip_vertical://垂直翻转
                rotateLayer.flipVertical();
                break;
            case R.id.picture_rotate_flip_horizontal://水平翻转
                rotateLayer.flipHorizontal();
                break;
        }
    }

    /**
     * The dialog is built on first use and reused on later home taps.
     */
    private void popPageChangeAlert() {
        if (dialog == null) {
            dialog = Utils.createPictureEditPageChangeDialog(this, dialogListener);
        }
        dialog.show();
    }

    /**
     * Only the positive button dismisses the dialog, opens the home page and closes this one;
     * other buttons are not handled here.
     */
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
     * Set by the first done tap; read only by the header listener.
     */
    private boolean isFinishWork = false;
}
