package com.syvovik.huiban.penlibrary.tsd;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Builds the path of the current stroke in bitmap pixels: pen units of a 5600 x 7920 page (7920 x
 * 5600 when the bitmap is landscape) scaled to the bitmap's width and height.
 */
public class StreamingController {
    private final float scaleX;
    private final float scaleY;
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint();
    private boolean isFirst = true;

    public StreamingController(int width, int height) {
        if (width > height) {// A4横向
            scaleX = width / 7920.0F;
            scaleY = height / 5600.0F;
        } else {
            scaleX = width / 5600.0F;
            scaleY = height / 7920.0F;
        }
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(2);
    }

    /**
     * 落笔：开始新的一笔
     */
    public void penDown() {
        mPath.reset();
        isFirst = true;
    }

    /**
     * 笔坐标：连到这一点
     */
    public void addCoordinate(int nX, int nY, int nForce, String pageAddress) {
        float x = nX * scaleX;
        float y = nY * scaleY;
        if (isFirst) {
            mPath.moveTo(x, y);
            isFirst = false;
        } else {
            mPath.lineTo(x, y);
        }
    }

    /**
     * 抬笔：这一笔结束，路径保留到下次落笔
     */
    public void penUp() {
        isFirst = true;
    }

    public Path getPath() {
        return mPath;
    }

    public Paint getPaint() {
        return mPaint;
    }
}
