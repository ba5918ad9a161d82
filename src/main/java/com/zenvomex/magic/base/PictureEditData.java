/*
 * Holds the picture being edited as two process-wide bitmaps: an original and an optional result
 * that, once set, is the working image. setOriginalBitmap clears the history and scales the new
 * original so neither side exceeds 640. It gives the original an alpha channel, stores it as the
 * first PictureHistory record and drops any earlier result. A separate preview bitmap, with its
 * own recycle flag, is shown ahead of the working image. The scaling and alpha helpers reuse one
 * lazily created Matrix, Canvas and Paint across calls.
 */
package com.zenvomex.magic.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zenvomex.magic.picture.core.Layer;
import com.zenvomex.magic.picture.core.LayerParent;

public class PictureEditData implements LayerParent.LayerSafeCleaner {

    private static PictureEditData instance;
    /**
     * Both bitmaps are static so that the static safetyRecycle can refuse to recycle them.
     */
    private static Bitmap mOriginalBitmap;//原始（用户选择）大图
    private static Bitmap mResultBitmap;
    private Bitmap tempPreviewBitmap;
    private Matrix tempMatrix;
    private Canvas tempCanvas;
    private Paint tempDefPaint;

    /**
     * True only while the current preview was set with autoRecycle; tryRecyclePreviewBitmap resets
     * it after recycling.
     */
    private boolean mAutoRecycle = false;
    private PictureHistory mHistory;

    private PictureEditData(){
        // This picture's records go through this shared PictureHistory instance.
        mHistory = PictureHistory.getInstance();
    }

    /**
     * 初始化图片处理相关功能类
     */
    protected static PictureEditData getInstance(){
        if(instance == null)
            instance = new PictureEditData();

        return instance;
    }

    /**
     *
     *设置原始图片,bitmap要求必须为有效的bitmap
     *
     */
    public void setOriginalBitmap(Bitmap bitmap){

        // The old original is not recycled when the same object is passed again, since that would
        // recycle the new input.
        if(mOriginalBitmap != null && mOriginalBitmap != bitmap && !mOriginalBitmap.isRecycled()){
            recycleBitmap(mOriginalBitmap);
            mOriginalBitmap = null;
        }

        // Clearing first makes the new original record index 0, the stop point for undo.
        mHistory.clearAllRecord();

        if(bitmap != null && !bitmap.isRecycled()){
            Bitmap tempB = null;
            mOriginalBitmap = bitmap;
            // Example: 1280x960 gives scale 640/1280 = 0.5, so 640x480; the caller's bitmap is
            // then recycled and must not be used afterwards.
            tempB = checkBitmapSize(mOriginalBitmap,640);
            if(tempB!=null && tempB != mOriginalBitmap){
                recycleBitmap(mOriginalBitmap);
                mOriginalBitmap = tempB;
            }

            if(!mOriginalBitmap.hasAlpha()){
                tempB = addAlpha(mOriginalBitmap);
                if(tempB != mOriginalBitmap){
                    recycleBitmap(mOriginalBitmap);
                    mOriginalBitmap = tempB;
                }
            }

            // A null or recycled input leaves the original null and the history empty.
            mHistory.addRecord(mOriginalBitmap);
        }

        // A new original always drops the previous result, so getTaskBitmap falls back to the
        // original. A result that became the new original is kept.
        if(mResultBitmap != mOriginalBitmap)
            recycleBitmap(mResultBitmap);
        mResultBitmap = null;
    }

    /**
     *
     * 获取原始图
     * @return 原始图像
     */
    public Bitmap getOriginalBitmap() {
        return mOriginalBitmap;
    }

    /**
     *
     * 获得当前操作图
     * @return  当前操作图
     */
    public Bitmap getTaskBitmap(){
        Bitmap bitmap;
        if(mResultBitmap == null)
            bitmap = mOriginalBitmap;
        else
            bitmap = mResultBitmap;

        return bitmap;
    }

    public Bitmap getTaskBitmapWithAlpha(){
        // A bitmap without alpha is replaced by an ARGB_8888 copy stored as the result. A previous
        // result is recycled only after it has been copied, and an original source stays intact
        // because the result was null.
        Bitmap bitmap = getTaskBitmap();

        if(bitmap!=null && !bitmap.hasAlpha())
        {
            bitmap = addAlpha(bitmap);
            updateEidtResultBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     *
     * 更新结果图片
     * @param resultBitmap
     */
    public void updateEidtResultBitmap(Bitmap resultBitmap){
        // The new bitmap must not be the current result, because the old result is recycled before
        // the field is replaced.
        recycleBitmap(mResultBitmap);
        mResultBitmap = resultBitmap;
    }

    /**
     * 获取编辑过程中结果图
     * @return
     */
    public Bitmap getCurrentResultBitmap(){
        if(mResultBitmap == null)
            return mOriginalBitmap;
        else
            return mResultBitmap;
    }

    /**
     *
     * 返回图像预览时使用的结果图片
     * 返回编辑时的最后结果图
     * @return
     */
    public Bitmap getPreviewBitmap(){
        // A missing or recycled preview falls back to the working image, result first, then
        // original.
        if(tempPreviewBitmap == null || tempPreviewBitmap.isRecycled()){
            recycleBitmap(tempPreviewBitmap);
            tempPreviewBitmap = null;
            return getCurrentResultBitmap();
        }
        else
            return tempPreviewBitmap;
    }

    /**
     * Only a preview set with autoRecycle true is recycled here; otherwise the caller keeps
     * ownership.
     */
    public void tryRecyclePreviewBitmap(){
        if(mAutoRecycle){
            recycleBitmap(tempPreviewBitmap);
            tempPreviewBitmap = null;
            mAutoRecycle = false;
        }
    }
    /**
     *
     * 设置图像预览图
     * @param previewBitmap 要设置的预览图
     * @param autoRecycle 是否自动回收
     */
    public void setPreviewBitmap(Bitmap previewBitmap, boolean autoRecycle){
        // Frees the old preview only if it was marked for auto recycling, then records the new
        // ownership flag.
        tryRecyclePreviewBitmap();
        tempPreviewBitmap = previewBitmap;
        mAutoRecycle = autoRecycle;
    }
    /**
     *
     * 准备预览后的图片，返回编辑之后的图片
     * @return
     */
    public Bitmap getShareData() {
        return getCurrentResultBitmap();
    }


    /**
     *
     * 回收指定Bitmap
     * @param b
     */
    public void recycleBitmap(Bitmap b) {
        if (b!=null && !b.isRecycled()) {
            b.recycle();
        }
    }

    private Matrix getTempMatrix(){
        if(tempMatrix == null)
            tempMatrix = new Matrix();

        return tempMatrix;
    }

    private Canvas getTempCanvas(){
        if(tempCanvas == null)
            tempCanvas = new Canvas();

        return tempCanvas;
    }

    private Paint getTempPaint(){
        if(tempDefPaint == null)
            tempDefPaint = new Paint();

        return tempDefPaint;
    }


    /**
     *
     * 把非alpha的图片转换成alpha图片
     * @param bitmap 要转换的图片
     * @return 转换后的alpha通道图片
     */
    public Bitmap addAlpha(Bitmap bitmap){
        if(bitmap != null && !bitmap.isRecycled() && !bitmap.hasAlpha()){
            // The copy keeps the size and is drawn at the origin with a default Paint; the source
            // is not recycled here, so callers do that.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = getTempCanvas();
            Paint paint = getTempPaint();

            // The shared canvas keeps pointing at the latest output until the next call.
            canvas.setBitmap(output);
            canvas.drawBitmap(bitmap, 0, 0,paint);

            return output;
        }
        return bitmap;

    }


    /**
     *
     * 检查处理尺寸是否过大，如果过大则按比例缩放到max_size以内
     * 如果不大于该值，则返回原图片
     *
     * @param source
     *
     * @return
     */
    Bitmap checkBitmapSize(Bitmap source, int max_size){
        int src_w = source.getWidth();
        int src_h = source.getHeight();

        // Example: 480x1200 with max 640 takes the height branch, scale 640/1200 ≈ 0.533, giving
        // about 256x640.
        if(src_w > max_size || src_h > max_size){
            float scale;
            if(src_w > src_h){
                scale = max_size/(float)src_w;
            }
            else {
                scale = max_size/(float)src_h;
            }
            // Returns a new bitmap and leaves the source unrecycled.
            source = scaleBitmap(source, scale, scale);
        }

        return source;
    }


    private Bitmap scaleBitmap(Bitmap source,float sx, float sy){
        // A zero or negative factor returns the source unchanged.
        if(sx <= 0 || sy <=0)
            return source;

        int src_w = source.getWidth();
        int src_h = source.getHeight();
        Matrix matrix = getTempMatrix();
        matrix.reset();

        matrix.postScale(sx,sy);

        // The filter flag true smooths the scaled pixels.
        return Bitmap.createBitmap(source, 0, 0, src_w, src_h, matrix, true);
    }

    public static boolean safetyRecycle(Bitmap b){
        boolean recycled = false;
        // Returns true only when it actually recycled; the current original and result are never
        // touched, so layers sharing them keep them.
        if(b!=null && !b.isRecycled() && b != mOriginalBitmap && b != mResultBitmap){
            b.recycle();
            recycled = true;
        }

        return recycled;
    }

    /**
     * Frees only the original and result; the preview and history files are left.
     */
    protected void onApplicationFinish(){
        if(mOriginalBitmap!=null && !mOriginalBitmap.isRecycled()){
            mOriginalBitmap.recycle();
            mOriginalBitmap = null;
        }

        if(mResultBitmap!=null && !mResultBitmap.isRecycled()){
            mResultBitmap.recycle();
            mResultBitmap = null;
        }
    }

    @Override
    public boolean destroyLayer(Layer layer) {
        // A null layer returns false, otherwise the outcome of safetyRecycle on its bitmap.
        if(layer!=null){
            return safetyRecycle(layer.getLayerBitmap());
        }
        else
            return false;
    }
}
