/*
 * Holds an off-screen ARGB bitmap, with a canvas and stroke paint that callers draw lines onto.
 * onDraw shows that bitmap over a white background, and getBitmap can cut out a clipped part of
 * it. initDraw must run before any drawing, because it creates the paint and canvas, and
 * DrawDestroy sets them back to null.
 */
package com.syvovik.huiban.penlibrary.tql;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;

/**
 * Description: 画板管理类
 */
public class DrawView extends View {
    /**
     * Keeps the last colour passed to setVcolor; the paint itself starts black in initDraw.
     */
    private int blcolor = Color.RED; // 设置默认画笔颜色为红色
    private int bwidth = 3; // 画笔宽度定义
    private Context mcontext;

    /**
     * These are public so stroke code can draw straight onto canvas with paint; both are null
     * after DrawDestroy until initDraw runs again.
     */
    public Paint paint;
    public Canvas canvas;
    public Bitmap bitmap;
    private int mov_x;
    private int mov_y;

    /**
     * 功能描述：初始化
     */
    public DrawView(Context context , int width , int height) {
        super(context);
        mcontext = context;
        initDraw(width , height);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Paint bitmapPaint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // Fills white only behind the bitmap just drawn (destination-over), so its strokes stay
        // visible.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
    }

    /**
     * 功能描述：初始化画笔、画布、bitmap
     */
    public void initDraw(int width,int height) {
        paint = null;
        canvas = null;
        paint = new Paint(Paint.DITHER_FLAG);  // 设置画笔
        // The bitmap is created only once, so calling initDraw again keeps earlier strokes but
        // resets the paint to black with its default width.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(getContext().getResources().getColor(android.R.color.white));
        }
        canvas = new Canvas();
        canvas.setBitmap(bitmap); // 设置画笔中画布的背景bitmap
        paint.setColor(Color.BLACK); // 设置画笔颜色，黑色
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true); // 设置抗锯齿
        paint.setDither(true);
        invalidate(); // 重绘view
    }

    /**
     * 功能描述：设置颜色及画笔宽度
     */

    public void setVcolor(int color) {
        blcolor = color;
        paint.setColor(blcolor);
    }

    public void setVwidth(int wBl) {

        // 设置画笔宽度
        bwidth = wBl;
        paint.setStrokeWidth(bwidth); // 设置画笔宽度

    }

    /**
     * 功能描述：销毁画布、画笔、bitmap
     */
    public void DrawDestroy() {
        // Recycling frees the pixels, and setting the field to null lets a later initDraw create a
        // fresh white bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();// 销毁bitmap
            bitmap = null;
        }
        paint = null;
        canvas = null;

    }

    @SuppressLint("NewApi")
    public Bitmap getBitmap(final int x, final int y, int width, int height) {
        // Negative origins are clamped to zero and the size is cut to fit: for a 1240-wide bitmap,
        // x 1200 with width 100 yields width 40. If no width or height is left, the result is
        // null.
        int startX = x >0 ? x :0;
        int startY = y>0 ? y : 0;
        if (startX+width> bitmap.getWidth()){
            width = bitmap.getWidth()-startX;
        }
        if (startY+height >bitmap.getHeight()){
            height = bitmap.getHeight()-startY;
        }
        if (width<=0){
            return null;
        }
        if (height<= 0){
            return null;
        }
        Bitmap sbitmap = Bitmap.createBitmap(bitmap, startX, startY, width, height,  null, false);
        sbitmap.setConfig(Bitmap.Config.ARGB_8888);
        return sbitmap;
    }
}
