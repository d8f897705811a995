/*
 * Paints pen dot events onto an off-screen bitmap that backs a TouchImageView. draw routes each
 * TstudyDotInfo by its state to the StreamingController while holding mSyncObject. drawBitmap then
 * paints the controller's current path onto the bitmap and invalidates only the path's bounds. A
 * change of page address in move events swaps in a fresh bitmap through drawClear. changeDrawDot
 * scales raw pen coordinates to the page, and getBitmap copies out a clamped region.
 */
package com.syvovik.huiban.penlibrary.tsd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.syvovik.huiban.penlibrary.db.bean.TstudyDotInfo;

/**
 * 点阵画布， 根据数据参数进行画
 */
public class TstudyDrawView {
    /**
     * The context goes into a static field, so each new instance replaces it for all instances.
     * The page size fixes the bitmap size and the scale used by changeDrawDot.
     */
    public TstudyDrawView(Context context, int nPageWidth, int nPageHeight) {
        this.mContext = context;
        this.mWidth = nPageWidth;
        this.mHeight = nPageHeight;
        mImageView = new TouchImageView(mContext);
        mImageView.getDrawingCache(true);
        mImageView.setImageBitmap(mBitmap);
        mStreamingController = new StreamingController(mWidth, mHeight);
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mBitmap.eraseColor(mContext.getResources().getColor(android.R.color.white));
    }

    /**
     * 清除
     */
    public void clear() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * 画点
     */
    public void draw(TstudyDotInfo mDotInfo) {
        // Whatever the state, drawBitmap runs at the end, so an unknown state still repaints.
        // Moves with a zero or negative X, Y or force are not added to the path, but they still
        // take part in the page check.
        Log.e("拓思德测试", "开始画");
        switch (mDotInfo.state) {
            case TstudyDotInfo.PEN_DOWN:// 笔尖按下
                writeString = "down";
                synchronized (mSyncObject) {
                    Log.e("拓思德测试", "down");
                    mStreamingController.penDown();
                }
                break;
            case TstudyDotInfo.PEN_MOVE:// 笔坐标
                writeString = "move";
                synchronized (mSyncObject) {
                    Log.e("拓思德测试", "move");
                    if (mDotInfo.nX > 0 && mDotInfo.nY > 0 && mDotInfo.nForce > 0) {
                        Log.e("拓思德测试", "move_11111");
                        mStreamingController.addCoordinate(mDotInfo.nX, mDotInfo.nY, mDotInfo.nForce, mDotInfo.pageAddress);
                    }
                }
                if (!TextUtils.isEmpty(mDotInfo.pageAddress)) {
                    // 换页时清空画布
                    if (!"0.0.0.0".equals(mPageAddress) && !mPageAddress.equals(mDotInfo.pageAddress)) {
                        Log.e("拓思德测试", "move_22222");
                        drawClear();
                    }
                    mPageAddress = mDotInfo.pageAddress;
                }
                break;
            case TstudyDotInfo.PEN_UP:// 笔尖抬起
                writeString = " up ";
                Log.e("拓思德测试", "up");
                synchronized (mSyncObject) {
                    mStreamingController.penUp();
                }
                break;
            default:
                writeString = " up ";
                break;
        }
        drawBitmap();
        Log.d(TAG, "onCoordDraw: " + writeString);
    }

    /**
     * Converts a dot's raw coordinates to bitmap pixels for draw types 1 and 2, and returns them
     * unchanged for any other type. For a portrait 1240x1754 page, scaleX is 1240/5600 ≈ 0.221 and
     * scaleY is 1754/7920 ≈ 0.221, so a raw point (2800, 3960) maps to about (620, 877).
     */
    public float[] changeDrawDot(TstudyDotInfo mDotInfo, int mDrawType) {
        float nX = mDotInfo.nX;
        float nY = mDotInfo.nY;

        float[] dot = {nX, nY};
        if (mDrawType == 1 || mDrawType == 2) {

            float scaleX;
            float scaleY;
            if (mWidth > mHeight) {// A4横向
                scaleX = mWidth / 7920.0F;
                scaleY = mHeight / 5600.0F;
            } else {
                scaleX = mWidth / 5600.0F;
                scaleY = mHeight / 7920.0F;
            }
            dot[0] = nX * scaleX;
            dot[1] = nY * scaleY;
        }
        return dot;
    }

    private static final String TAG = "DrawUtil";
    private String writeString;

    /**
     * 內存画： 画完为null
     */
    private Bitmap mBitmap;
    /**
     * 最后得到的界面显示的页面
     */
    private TouchImageView mImageView;
    /**
     * 轻触里面的画点方式
     */
    private StreamingController mStreamingController;

    private int mWidth = 1240;
    private int mHeight = 1754;

    /**
     * Guards every call into mStreamingController, in draw and in drawBitmap, so path updates and
     * path reads do not overlap.
     */
    private Object mSyncObject = new Object();
    private static Context mContext;

    private synchronized void drawClear() {
        Log.e(TAG, "drawClear");
        if (mBitmap != null) {
            Log.e(TAG, "drawClear11111");
            mBitmap.recycle();
            mBitmap = null;
        }

        System.gc();

        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        synchronized (TouchImageView.class) {
            mImageView.setImageBitmap(mBitmap);
            mImageView.invalidate();
        }
    }

    /**
     * The lock order is this instance, then mSyncObject. draw takes mSyncObject alone and releases
     * it before calling here or drawClear. When the bitmap is null, as after clear, nothing is
     * drawn.
     */
    private synchronized void drawBitmap() {
        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        }
        synchronized (mSyncObject) {
            Path path = mStreamingController.getPath();
            Paint paint = mStreamingController.getPaint();
            if (mBitmap != null) {
                Canvas mCanvas = new Canvas(mBitmap);
                mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                mCanvas.drawPath(path, paint);
                RectF mRectf = new RectF();
                path.computeBounds(mRectf, true);
                Rect rect = new Rect((int) mRectf.left, (int) mRectf.top, (int) mRectf.right, (int) mRectf.bottom);
                mImageView.invalidate(rect);
            }
        }
    }

    private String mPageAddress = "0.0.0.0";

    /**
     * Negative left and top are raised to zero, and width and height are cut to fit the bitmap.
     * With a 1240-wide bitmap, left 1000 and width 400 give width 240, while left 1300 gives width
     * -60 and a null result.
     */
    public Bitmap getBitmap(int left, int top, int width, int height) {
        if (left <= 0) {
            left = 0;
        }
        if (top <= 0) {
            top = 0;
        }
        if (left + width > mBitmap.getWidth()) {
            width = mBitmap.getWidth() - left;
        }
        if (top + height > mBitmap.getHeight()) {
            height = mBitmap.getHeight() - top;
        }

        if (width <= 0) {
            return null;
        }
        if (height <= 0) {
            return null;
        }

        Bitmap save = Bitmap.createBitmap(mBitmap, left, top, width, height, null, false);
        save.setConfig(Bitmap.Config.ARGB_8888);
        return save;
    }


}
