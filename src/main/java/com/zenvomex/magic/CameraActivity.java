/*
 * Shows a portrait camera screen that opens one camera, preferring the front-facing one. It sizes
 * the preview to the chosen preview aspect ratio and frames a centered square between two bands.
 * It also offers zoom, flash mode, camera switching and picking a picture from the album. A
 * capture goes from takePicture to mPicture, whose worker thread crops the JPEG to a centered
 * square and stores it in the application's picture edit data. It then posts message 99 so
 * mHandler opens PictureProcessingActivity on the main thread. mCamera and mParameters are shared
 * by setup, click handlers and lifecycle methods: onPause and onDestroy release the camera and
 * null it, and onResume reopens curId when it is null.
 */
package com.zenvomex.magic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.camera.CameraPreview;
import com.zenvomex.magic.push.ServiceManager;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;
import java.util.List;

public class CameraActivity extends BaseActivity {
    private LinearLayout layout_up, layout_center, layout_down;
    private RelativeLayout layout;
    private RelativeLayout bar_layout;
    /**
     * Stays -1 when no back-facing camera is found; otherwise holds the first back-facing id in
     * enumeration order.
     */
    private int defaultCameraId = -1;
    /**
     * Stays -1 when there is no front camera; when several exist, the last enumerated one is kept.
     */
    private int frontCameraId = -1;
    private Camera mCamera; // 声明相机
    private int mCameraCount;// 摄像头的数量
    private CameraPreview mPreview;// 预览显示的view
    /**
     * The id that openCamera was last asked to open; checkCameraChange toggles it, and onResume
     * reuses it after a release.
     */
    private int curId; // 当前相机id
    private Button btn_home, btn_switch, btn_light, btn_album, btn_capture;
    private SeekBar bar;
    /**
     * The chosen preview size in the camera's landscape terms, so pre_width is the long side;
     * setPreSize divides by pre_height to get the portrait frame height.
     */
    private float pre_width, pre_height;
    private LinearLayout lightView;
    /**
     * True while the album picker is open, so repeated taps launch it only once; cleared in
     * onActivityResult on success and in onResume.
     */
    private boolean isAlbum;
    /**
     * Must belong to the camera currently held in mCamera; openCamera fetches it again each time a
     * camera is opened.
     */
    private Parameters mParameters; // 相机参数
    private MagicApplication application;
    /**
     * Upper bound for the zoom seekbar and the plus button; it is set only when the camera reports
     * zoom support.
     */
    private int mZoomMax;
    /**
     * Written by the capture worker thread, and cleared by mHandler on the main thread after the
     * bitmap has been handed to the application.
     */
    private Bitmap bitmap;
    /**
     * Seekbar progress maps one to one onto zoom levels 0 to mZoomMax. Every change is pushed to
     * the camera at once, including changes caused by the plus and minus buttons through
     * setProgress.
     */
    private OnSeekBarChangeListener seekbarChange = new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            mParameters.setZoom(progress);
            mCamera.setParameters(mParameters);
        }
    };
    /**
     * Created with the activity on the main thread, so handleMessage runs there. Message 99 is
     * posted only by the capture thread after the cropped bitmap is stored, so starting the next
     * screen and hiding the progress overlay happen here rather than on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 99) {
                Intent intent = new Intent(CameraActivity.this,
                        PictureProcessingActivity.class);
                startActivity(intent);
                // Only this activity's reference is dropped; the bitmap stays reachable through
                // the application's picture edit data.
                bitmap = null;
                bar_layout.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, then initView, then initCamera, because initCamera and its
        // helpers already hide or configure btn_switch, btn_light and bar.
        setContentView(R.layout.magic_camera);
        SharedPreferences sharePreferences = getSharedPreferences(
                "magic_new_guide", Context.MODE_PRIVATE);
        // A missing key counts as true, so the guide opens on top of this screen; this activity
        // never writes the key back.
        boolean new_guide = sharePreferences.getBoolean(
                "new_guide", true);
        // 如果是第一次使用magic,则引导使用方法
        if (new_guide) {
            startActivity(new Intent(CameraActivity.this,
                    NewPlayGuideActivity.class));
        }
        // 读取界面上的控件，进行初始化
        initView();
        // 进行摄像头的初始化
        initCamera();
        // 推送初始化操作
        ServiceManager sManager = new ServiceManager(this);
        sManager.setNotificationIcon(R.drawable.ic_launcher);
        sManager.setDeviceId();
        sManager.register();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 数据统计初始化操作
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setReportLocation(false);
        // A session starts in each onStart and ends in onStop, so each visible period of the
        // screen counts as one analytics session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // end current session while onStop called
        FlurryAgent.onEndSession(this);
    }

    /**
     * Runs once from onCreate. With zero cameras only noCamera runs, and layout, the band views
     * and the zoom bar are never set up. Otherwise it picks curId, opens it, attaches
     * CameraPreview and sizes the frame. setPreSize depends on pre_width and pre_height, which
     * setCameraParameters fills only when the open succeeded.
     */
    @SuppressWarnings("deprecation")
    private void initCamera() {

        // 得到摄像头的个数
        mCameraCount = Camera.getNumberOfCameras();
        // 摄像头为0的话，没有相机，也不用初始化其他的操作了
        if (mCameraCount != 0) {
            // 摄像头为1，意味着没有前置摄像头，不显示前后切换的按钮
            if (mCameraCount == 1) {
                btn_switch.setVisibility(View.GONE);
            }
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // 摄像头的个数大于等于1个，寻找前置摄像头，寻找后置摄像头的id
            for (int i = 0; i < mCameraCount; i++) {
                // getCameraInfo()获取摄像头的信息
                Camera.getCameraInfo(i, cameraInfo);
                // 从此处我们获得了摄像头的信息，从中认为获得前后摄像头信息
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // Only the first back camera is kept. Example: id 0 back and id 1 front give
                    // defaultCameraId 0 and frontCameraId 1, and curId becomes 1 below.
                    if (this.defaultCameraId < 0) {
                        this.defaultCameraId = i;
                    }
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    this.frontCameraId = i;
                }
            }
            // 优先开启前置摄像头
            if (frontCameraId > -1) {
                // With only a back camera, curId is that camera's id. A device whose single camera
                // faces front leaves defaultCameraId at -1, but btn_switch is hidden in that case.
                curId = frontCameraId;
            } else {
                curId = defaultCameraId;
            }
            // 开始设置相机参数
            openCamera(curId);
            // 构造出一个预览的view
            mPreview = new CameraPreview(this, mCamera);

            // 得到预览之后将预览图设置进内容中
            layout = (RelativeLayout) findViewById(R.id.camera_preview);
            // The preview view is added even if the open failed; only startPreview is skipped
            // then.
            layout.addView(mPreview);
            // 开始预览
            if (mCamera != null)
                mCamera.startPreview();
            layout_up = (LinearLayout) findViewById(R.id.black_up);
            layout_center = (LinearLayout) findViewById(R.id.transparent_center);
            layout_down = (LinearLayout) findViewById(R.id.black_down);
            // 设置图片预览框的尺寸
            setPreSize();
            // 为进度条设置数据，如果无法设置，则不显示调焦控件
            boolean isZoom = mCamera != null && initializeZoom();
            // 设置进度条的相关尺寸
            if (!isZoom) {
                bar.setVisibility(View.GONE);
            } else {
                float width = getResources().getDisplayMetrics().widthPixels;
                float density = getResources().getDisplayMetrics().density;
                // Only on 1.5-density screens wider than 480 px, the bar is widened in proportion
                // to the screen. Example: a 540 px screen gives 266 × 1.5 × 540 / 480 = 448 px,
                // with 45 px margins on each side.
                if (density == 1.5 && width > 480) {
                    LayoutParams p = new LayoutParams((int) (266 * density
                            * (width / 480)), LayoutParams.WRAP_CONTENT);
                    p.leftMargin = (int) (30 * density);
                    p.rightMargin = (int) (30 * density);
                    bar.setLayoutParams(p);
                }
                bar.setMax(mZoomMax);
                bar.setOnSeekBarChangeListener(seekbarChange);
            }
        } else {
            noCamera();
        }

    }

    // 设置预览view的尺寸，按照预览图的宽高比例显示，避免变形
    private void setPreSize() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // 获得状态栏高度
        int statusBarHeight = frame.top;
        // This image is decoded only for its height, which is taken as the bottom control bar's
        // height when computing the space left for the preview.
        Bitmap b = BitmapFactory.decodeResource(getResources(),
                R.drawable.product_detail_bottom_bg);
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels
                - statusBarHeight - b.getHeight();
        float standard_width = width;
        float standard_height = (width * (pre_width / pre_height));
        LayoutParams p = new LayoutParams((int) (standard_width),
                (int) (standard_height));
        p.topMargin = (int) (height - standard_height) / 2;
        layout.setLayoutParams(p);
        LinearLayout.LayoutParams p_up = new LinearLayout.LayoutParams(
                (int) standard_width, (int) (standard_height - width) / 2);
        p_up.topMargin = (int) (height - standard_height) / 2;
        layout_up.setLayoutParams(p_up);
        layout_center.setLayoutParams(new LinearLayout.LayoutParams(
                (int) standard_width, (int) standard_width));
        layout_down.setLayoutParams(new LinearLayout.LayoutParams(
                (int) standard_width, (int) (standard_height - width) / 2));

    }

    private void noCamera() {
        // 没有任何摄像头的话，给出一个toast，然后所有摄像头相关按钮全部影藏，只剩下相册的操作
        View cView = View.inflate(this, R.layout.map_sign_dialog, null);
        // A custom layout view is used instead of makeText so the hint text appears inside that
        // layout, centered on screen.
        Toast toast = new Toast(this);
        toast.setView(cView);
        TextView tv = (TextView) cView.findViewById(R.id.map_sign_result_text);
        tv.setText(getResources().getString(R.string.plese_from_album));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        btn_switch.setVisibility(View.GONE);
        btn_light.setVisibility(View.GONE);
        btn_capture.setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    // 将界面上的控件读取出来，并进行初始化工作
    private void initView() {
        btn_home = (Button) findViewById(R.id.button_home);
        btn_home.setOnClickListener(btnClickListener);
        btn_switch = (Button) findViewById(R.id.button_switch);
        btn_switch.setOnClickListener(btnClickListener);
        btn_light = (Button) findViewById(R.id.button_light);
        btn_light.setOnClickListener(btnClickListener);
        btn_album = (Button) findViewById(R.id.button_show);
        btn_album.setOnClickListener(btnClickListener);
        btn_capture = (Button) findViewById(R.id.button_capture);
        btn_capture.setOnClickListener(btnClickListener);
        bar = (SeekBar) findViewById(R.id.seekbar_zoom);
        lightView = (LinearLayout) findViewById(R.id.button_light_layout);
        findViewById(R.id.button_light_open).setOnClickListener(
                btnClickListener);
        findViewById(R.id.button_light_close).setOnClickListener(
                btnClickListener);
        findViewById(R.id.button_light_auto).setOnClickListener(
                btnClickListener);
        findViewById(R.id.progress_add).setOnClickListener(btnClickListener);
        findViewById(R.id.progress_decre).setOnClickListener(btnClickListener);
        bar_layout = (RelativeLayout) findViewById(R.id.camera_progress);
    }

    // 设置相机参数，传入摄像头的id信息
    @SuppressWarnings("deprecation")
    private void openCamera(int id) {
        mCamera = getCameraInstance(id);
        if (mCamera == null)
            Toast.makeText(this, getResources().getString(R.string.camera_using)
                    , Toast.LENGTH_SHORT).show();
          else {
            mParameters = mCamera.getParameters();// 得到相机参数
            setCameraParameters();// 进行相机参数的设置
            setCameraOrientationPortrait();// 设置相机拍照旋转角度
        }

    }

    // 拍照旋转角度的调整工作
    private void setCameraOrientationPortrait() {
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) { // 进行sdk版本的判断，如果小于8则执行特定的语句
            setDisplayOrientation(mCamera, 90);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mParameters.set("orientation", "portrait");
                mParameters.set("rotation", 90);
            }

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mParameters.set("orientation", "landscape");
                mParameters.set("rotation", 90);
            }

        }
    }

    /**
     * The method is looked up by name at runtime, so this code still runs where the method is
     * absent. In that case getMethod throws, and that exception, like any from invoke, is
     * swallowed, leaving the display orientation unchanged.
     */
    private void setDisplayOrientation(Camera camera, int angle) {
        Method setDisplayOrientationMethod;
        try {
            setDisplayOrientationMethod = camera.getClass().getMethod(
                    "setDisplayOrientation", new Class[] { int.class });
            if (setDisplayOrientationMethod != null)
                setDisplayOrientationMethod.invoke(camera, new Object[] { angle });
        } catch (Exception e1) {
        }
    }

    // 根据相机支持的预览尺寸，选取与屏幕比例和高度最接近的尺寸
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w,
            int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        int targetHeight = h;
        if (sizes != null) {

            // Try to find an size match aspect ratio and size
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                    continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the
            // requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            return optimalSize;
        } else
            return null;
    }

    // 进行对相机参数的设置
    private void setCameraParameters() {
        List<Camera.Size> preSize = mParameters.getSupportedPreviewSizes();
        // Preview sizes are given landscape, so the portrait screen's sides are passed swapped.
        Camera.Size s = getOptimalPreviewSize(preSize,
                getResources().getDisplayMetrics().heightPixels,
                getResources().getDisplayMetrics().widthPixels);
        pre_width = s.width;
        pre_height = s.height;
        mParameters.setPreviewSize((int) pre_width, (int) pre_height);

        // 设置闪光灯的图片
        String mode = mParameters.getFlashMode();
        // A null flash mode means the camera reports none, so the button is hidden; INVISIBLE
        // keeps its place in the layout.
        if (mode == null) {// 判断不出来闪光灯的模式
            btn_light.setVisibility(View.INVISIBLE);
        } else {
            btn_light.setVisibility(View.VISIBLE);
            if (mode.equals("off"))
                btn_light.setBackgroundResource(R.drawable.camera_light_off);
            else if (mode.equals("on"))
                btn_light.setBackgroundResource(R.drawable.camera_light_on);
            else if (mode.equals("auto"))
                btn_light.setBackgroundResource(R.drawable.camera_light_auto);
            else {
                // Any other reported mode is replaced by off, so the button only ever shows off,
                // on or auto.
                btn_light.setBackgroundResource(R.drawable.camera_light_off);
                mParameters.setFlashMode("off");
            }
        }

        // JPEG rotation is fixed at 90 degrees for whichever camera is open. It reaches the camera
        // in the setParameters call below, together with the preview size and flash mode.
        mParameters.setRotation(90);
        mCamera.setParameters(mParameters);
    }

    /**
     * Every successful result is treated as an album pick whatever its requestCode, since request
     * 1 is the only one this activity starts. The chosen image's Uri is forwarded under the "uri"
     * extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 从相册里面选取照片初始化图片
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            Intent intent = new Intent();
            intent.putExtra("uri", uri);
            intent.setClass(this, PictureProcessingActivity.class);
            startActivity(intent);
            isAlbum = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 安全地获取Camera
     */
    public static Camera getCameraInstance(int cameraId) {
        Camera c = null;
        try {
            c = Camera.open(cameraId); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    // 初始化调焦控件
    private boolean initializeZoom() {
        // This reads the held camera's parameters, so it may run only after a successful
        // openCamera.
        if (!mParameters.isZoomSupported()) {
            return false;
        } else {
            mZoomMax = mParameters.getMaxZoom();
            return true;
        }
    }

    /**
     * Shows the progress overlay, then decodes and crops on a new thread so the main thread stays
     * responsive; only a usable bitmap leads to message 99. Starting PictureProcessingActivity
     * pauses this screen, which releases the camera. onResume later reopens it, restarts the
     * preview and makes the capture button clickable again.
     */
    private PictureCallback mPicture = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null) {
                bar_layout.setVisibility(View.VISIBLE);
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        bitmap = createImage(data);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            application = (MagicApplication) getApplication();
                            application.getPictureEditData().setOriginalBitmap(
                                    bitmap);
                            // 99 is the only message code mHandler reacts to.
                            Message msg = new Message();
                            msg.what = 99;
                            mHandler.sendMessage(msg);
                        }
                    }
                };
                thread.start();
            }
        }
    };

    /**
     * The held camera is stopped, detached from the preview and released before the other one is
     * opened, so only one camera is held at a time.
     */
    private void checkCameraChange() {
        if (mCameraCount == 1) {
            Toast.makeText(this, "检测到您的设备只有一个摄像头，无法进行切换",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (mCamera != null) {
                mCamera.stopPreview();
                mPreview.setCamera(null);
                mCamera.release();
                mCamera = null;
            }
            // Toggles between the two ids. Example: front 1 and back 0 turn a curId of 1 into 0,
            // and a curId of 0 back into 1.
            if (curId == frontCameraId) {
                curId = defaultCameraId;
            } else {
                curId = frontCameraId;
            }
            openCamera(curId);
            mPreview.switchCamera(mCamera);
            if (mCamera != null)
                mCamera.startPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after onCreate the camera is already open. After onPause it was
        // released and is reopened on the same id, with the layout recomputed. A device without
        // a camera has nothing to reopen.
        if (mCamera == null && mCameraCount != 0) {
            openCamera(curId);
            mPreview.switchCamera(mCamera);
            if (mCamera != null)
                mCamera.startPreview();
            setPreSize();
        }
        // Returning from the album picker or the processing screen makes the album and capture
        // buttons usable again.
        isAlbum = false;
        btn_capture.setClickable(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        // This repeats the onPause release for any camera still held; the null check skips it when
        // onPause already released it.
        super.onDestroy();
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private OnClickListener btnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.button_show:// 点击传入相册按钮
                // isAlbum blocks a second picker launch until it is cleared; the request code 1 is
                // not checked in onActivityResult.
                if (!isAlbum) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 1);
                    isAlbum = true;
                }
                break;
            case R.id.button_capture:// 点击拍摄按钮进行拍摄
                // A camera held by another app was never opened: there is nothing to shoot with.
                if (mCamera == null)
                    break;
                mCamera.takePicture(null, null, mPicture);
                // Disabled so that a second tap cannot call takePicture before this one completes;
                // onResume enables it again.
                btn_capture.setClickable(false);
                break;
            case R.id.button_home:
                startActivity(HomeActivity.class);
                CameraActivity.this.finish();
                break;
            case R.id.button_switch:
                // 点击进行前后摄像头的切换
                checkCameraChange();
                break;
            case R.id.button_light:// 显示闪光灯设置界面
                // The flash panel opens only while a camera is held. Each of its three buttons
                // writes a mode into mParameters, applies it at once and closes the panel.
                if (mCamera != null)
                    lightView.setVisibility(View.VISIBLE);
                break;
            case R.id.button_light_open:// 点击打开闪光灯
                mParameters.setFlashMode("on");
                mCamera.setParameters(mParameters);
                lightView.setVisibility(View.GONE);
                btn_light.setBackgroundResource(R.drawable.camera_light_on);
                break;
            case R.id.button_light_close:// 点击关闭闪光灯
                mParameters.setFlashMode("off");
                mCamera.setParameters(mParameters);
                lightView.setVisibility(View.GONE);
                btn_light.setBackgroundResource(R.drawable.camera_light_off);
                break;
            case R.id.button_light_auto:// 点击自动闪光灯
                mParameters.setFlashMode("auto");
                mCamera.setParameters(mParameters);
                lightView.setVisibility(View.GONE);
                btn_light.setBackgroundResource(R.drawable.camera_light_auto);
                break;
            // The minus and plus buttons move the bar one step within 0 to mZoomMax. setProgress
            // fires onProgressChanged, which applies the new zoom.
            case R.id.progress_decre:// 点击进度条减号按钮
                int progress_decre = bar.getProgress();
                if (progress_decre != 0) {
                    bar.setProgress(progress_decre - 1);
                    bar.invalidate();
                }
                break;
            case R.id.progress_add:// 点击进度条加号按钮
                int progress_add = bar.getProgress();
                if (progress_add != mZoomMax) {
                    bar.setProgress(progress_add + 1);
                    bar.invalidate();
                }
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity, and the home screen is started
        // afterwards.
        super.onBackPressed();
        startActivity(HomeActivity.class);
    }

    // 进行图片切割，从图片中间切出一张边长等于较短边的正方形图片（竖拍时即图片宽度）
    private Bitmap createImage(byte[] data) {
        Bitmap bitmap = null;
        if (data.length != 0) {
            Bitmap bit = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Example: a 1920×1080 JPEG gives side 1080 and a crop starting at x 420, y 0; an
            // empty array returns null without decoding.
            int side = Math.min(bit.getWidth(), bit.getHeight());
            bitmap = Bitmap.createBitmap(bit, (bit.getWidth() - side) / 2,
                    (bit.getHeight() - side) / 2, side, side);
        }
        return bitmap;
    }
}
