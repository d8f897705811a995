/*
 * Displays a bitmap scaled to fit and centred in the view, and records finger strokes as paths.
 * onSizeChanged builds a matrix from image to view and its inverse. onDraw uses the first matrix,
 * and touches are mapped through the second, so every path is stored in image pixels. Because of
 * this, getResult can draw the same paths onto a full-size copy without any scaling.
 */
package cn.hzw.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The image fitted into the view, with the strokes the finger draws on it; strokes are kept in the
 * image's own pixels, so the result has the image's size.
 */
public class GraffitiView extends View {

    /**
     * The source image; it is never drawn on, because getResult draws onto a copy.
     */
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One Path per touch, in image coordinates, in the order they were drawn.
     */
    private final List<Path> paths = new ArrayList<>();
    private final Matrix toView = new Matrix();
    private final Matrix toImage = new Matrix();
    /**
     * The stroke that move and up events extend; null until the first down event.
     */
    private Path current;

    public GraffitiView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Stroke width is in image pixels: the longer side divided by 150, with a minimum of 4;
        // for example, 3000x2000 gives 20 and 450x300 gives 4.
        paint.setStrokeWidth(Math.max(4, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 150f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fit scale: for a 1080x1920 view and a 3000x2000 image, min(0.36, 0.96) is 0.36, so the
        // image is shown at 1080x720.
        float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        toView.setScale(scale, scale);
        // Centres the scaled image; in the example it is shifted by 0 horizontally and by
        // (1920-720)/2 = 600 vertically.
        toView.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
        // toImage is used in onTouchEvent; it is only valid after the first size change.
        toView.invert(toImage);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the matrix from affecting any later drawing on this canvas.
        canvas.save();
        canvas.concat(toView);
        drawOn(canvas);
        canvas.restore();
    }

    private void drawOn(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        // Converts the touch from view pixels to image pixels, so stored strokes do not depend on
        // the view's size.
        toImage.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch-down starts a new path and adds it at once, so the stroke is visible
                // while it is being drawn.
                current = new Path();
                current.moveTo(point[0], point[1]);
                paths.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Guards against a move or up event that arrives before any down event.
                if (current != null) {
                    current.lineTo(point[0], point[1]);
                }
                break;
            default:
                // Other actions are not handled and are reported as unconsumed; returning true for
                // ACTION_DOWN is what makes the later move and up events arrive.
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * The image with the strokes drawn into it.
     */
    public Bitmap getResult() {
        // A mutable ARGB_8888 copy, because a Canvas can only draw on a mutable bitmap; no matrix
        // is applied since the paths are already in image pixels.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
        return result;
    }
}
