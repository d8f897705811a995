/*
 * Renders pen-stroke events onto an offscreen bitmap shown in a TouchImageView. Each call to draw
 * feeds a down, move or up event to the StreamingController under mSyncObject, then drawBitmap
 * paints the controller's current path onto the bitmap and invalidates only the area it covers.
 * When move events report a different page address than the last known one, the bitmap is replaced
 * with a fresh one so the new page starts blank. getBitmap copies a clamped region out of the
 * bitmap, and changeDrawDot rescales raw pen coordinates to the bitmap size.
 */
package com.belvoto.huiban.penlibrary.tsd;

import android.annotation.SuppressLint;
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

import com.belvoto.huiban.penlibrary.db.bean.TstudyDotInfo;

public class TstudyDrawView {


    private static final String TAG = "DrawUtil";

    private Bitmap mBitmap;
    private TouchImageView mImageView;
    private StreamingController mStreamingController;

    private String writeString;
    /**
     * Defaults only; the constructor always overwrites both with the size it is given.
     */
    private int mWidth = 1240;
    private int mHeight = 1754;
    private static Context mContext;


    /**
     * 同步对象，当前页码
     */
    private Object mSyncObject = new Object();
    /**
     * Sentinel meaning no page has been seen yet, so the first page address received never
     * triggers a clear.
     */
    private String mPageAddress = "0.0.0.0";

    /**
     * The bitmap is created at the given size and filled white; the StreamingController is sized
     * to match so its path coordinates land on the same pixel grid.
     */
    public TstudyDrawView(Context context, int width, int height) {
        mContext = context;
        this.mWidth = width;
        this.mHeight = height;
        mImageView = new TouchImageView(mContext);
        mImageView.getDrawingCache(true);
        mImageView.setImageBitmap(mBitmap);
        mStreamingController = new StreamingController(mWidth, mHeight);
        mBitmap = Bitmap.createBitmap(mWidth, mHeight,
                Bitmap.Config.ARGB_8888);
        mBitmap.eraseColor(mContext.getResources().getColor(
                android.R.color.white));
    }

    /**
     * Releases the bitmap and detaches it from the view; after this mBitmap is null, so drawBitmap
     * skips painting and getBitmap cannot be used.
     */
    public void clear() {
        if (mBitmap != null) {
            mImageView.setImageBitmap(null);
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Every event, including unknown states, ends in drawBitmap, so the view is refreshed after
     * each dot.
     */
    public void draw(TstudyDotInfo dotInfo) {
        Log.e("拓思德测试", "开始画");
        switch (dotInfo.state) {
            case TstudyDotInfo.PEN_DOWN:// 笔按下
                writeString = "down";
                synchronized (mSyncObject) {
                    Log.e("拓思德测试", "down");
                    mStreamingController.penDown();
                }
                break;
            case TstudyDotInfo.PEN_MOVE:// 笔移动
                writeString = "move";
                synchronized (mSyncObject) {
                    Log.e("拓思德测试", "move");
                    // Points with zero or negative x, y or force are not added to the path, but
                    // the page check below still runs for them.
                    if (dotInfo.nX > 0 && dotInfo.nY > 0 && dotInfo.nForce > 0) {
                        Log.e("拓思德测试", "move_11111");
                        mStreamingController.addCoordinate(dotInfo.nX,
                                dotInfo.nY, dotInfo.nForce, dotInfo.pageAddress);
                    }
                }
                if (!TextUtils.isEmpty(dotInfo.pageAddress)) {
                    // A clear happens only when a real previous page exists and differs from the
                    // incoming one; an empty incoming address leaves mPageAddress unchanged.
                    if (!"0.0.0.0".equals(mPageAddress)) {
                        if (!mPageAddress.equals(dotInfo.pageAddress)) {
                            Log.e("拓思德测试", "move_22222");
                            drawClear();
                        }
                    }
                    mPageAddress = dotInfo.pageAddress;
                }
                break;
            case TstudyDotInfo.PEN_UP:// 笔抬起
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
     * 为了判断类型（点读笔绘制）进行一次转码
     *
     * @param dotInfo
     * @param dotType 点的类型 确定转定坐标-----所对应的xy
     * @return x,y 转码后的坐标
     */
    public float[] changeDrawDot(TstudyDotInfo dotInfo, int dotType) {
        // Unknown dot types fall through to the default case and return the raw coordinates
        // unchanged.
        float[] result = {dotInfo.nX, dotInfo.nY};
        float xZoomRate = 1;
        float yZoomRate = 1;
        switch (dotType) {
            case 1:
                // The larger reference extent is paired with whichever side of the bitmap is
                // longer; for a 1240x1754 bitmap x scales by 1240/5600 ≈ 0.2214, so nX 2800
                // becomes 620.
                if (mWidth > mHeight) {
                    xZoomRate = mWidth / 7920f;
                    yZoomRate = mHeight / 5600f;
                } else {
                    xZoomRate = mWidth / 5600f;
                    yZoomRate = mHeight / 7920f;
                }

                result[0] = dotInfo.nX * xZoomRate;
                result[1] = dotInfo.nY * yZoomRate;
                break;
            case 2:
                if (mWidth > mHeight) {
                    xZoomRate = mWidth / 7920f;
                    yZoomRate = mHeight / 5600f;
                } else {
                    xZoomRate = mWidth / 5600f;
                    yZoomRate = mHeight / 7920f;
                }

                result[0] = dotInfo.nX * xZoomRate;
                result[1] = dotInfo.nY * yZoomRate;
                break;
            default:
                break;
        }

        return result;
    }


    /**
     * Replaces the bitmap with a new one of the same size and pushes it to the view; the view
     * update is locked on TouchImageView.class.
     */
    private synchronized void drawClear() {
        Log.e("DrawUtil", "drawClear");
        if (mBitmap != null) {
            Log.e("DrawUtil", "drawClear11111");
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
     * Locks this object first and mSyncObject second, so the path and paint are read while no
     * event is changing them.
     */
    private synchronized void drawBitmap() {
        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        }
        synchronized (mSyncObject) {
            Path path = mStreamingController.getPath();
            Paint paint = mStreamingController.getPaint();
            if (mBitmap != null) {
                Canvas canvas = new Canvas(mBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.drawPath(path, paint);
                RectF rectF = new RectF();
                // The path's bounds, truncated to whole pixels, limit the invalidated area so only
                // the stroke region is redrawn.
                path.computeBounds(rectF, true);
                Rect rect = new Rect((int) rectF.left, (int) rectF.top,
                        (int) rectF.right, (int) rectF.bottom);
                mImageView.invalidate(rect);
            }
        }
    }

    /**
     * X,Y，XLEN，YLEN
     *
     * @param dotX
     * @param dotY
     * @param dotWidth
     * @param dotHeight
     * @return
     */
    @SuppressLint("NewApi")
    public Bitmap getBitmap(int dotX, int dotY, int dotWidth, int dotHeight) {
        // Negative origins are clamped to 0, then width and height are cut back to the bitmap
        // edge; with a 1240-wide bitmap, dotX 1200 and dotWidth 100 become width 40. If nothing
        // remains, null is returned.
        if (dotX <= 0) {
            dotX = 0;
        }
        if (dotY <= 0) {
            dotY = 0;
        }
        if ((dotX + dotWidth) > mBitmap.getWidth()) {
            dotWidth = mBitmap.getWidth() - dotX;
        }
        if ((dotY + dotHeight) > mBitmap.getHeight()) {
            dotHeight = mBitmap.getHeight() - dotY;
        }
        if (dotWidth <= 0) {
            return null;
        }
        if (dotHeight <= 0) {
            return null;
        }
        // 最终的图片
        Bitmap resultBitMap = Bitmap.createBitmap(mBitmap, dotX, dotY,
                dotWidth, dotHeight, null, false);
        resultBitMap.setConfig(Bitmap.Config.ARGB_8888);
        return resultBitMap;
    }

}
