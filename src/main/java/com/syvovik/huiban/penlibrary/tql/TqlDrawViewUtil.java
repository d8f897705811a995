/*
 * Turns TQL pen dot positions into pixel positions on a page bitmap and draws each stroke as
 * joined line segments on a DrawView. The last point is held in fields across draw calls, so one
 * instance serves every view, and strokes must arrive in order, starting with a pen-down.
 */
package com.syvovik.huiban.penlibrary.tql;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.midera.tqlpencomm.Dot;

import java.util.Map;

public class TqlDrawViewUtil {
    private static final String TAG= TqlDrawViewUtil.class.getSimpleName();
    //画笔起点和终点的坐标值
    private float g_x0, g_y0, g_x1, g_y1;

    //绘图相关变量:
    private double A5_WIDTH = 210.29;
    private double A5_HEIGHT = 297.15;
    private int BG_REAL_WIDTH = 1240;
    private int BG_REAL_HEIGHT = 1754;
    private Context context;

    public TqlDrawViewUtil(Context context) {
        this.context = context;
    }

    public float[] changeDrawDot(Dot dot, int bookSize) {
        float[] floatnum = new float[2];
        // The fractional parts fx and fy are in hundredths and are added to the whole x and y.
        float fx = (float) ((float) dot.fx / 100.0) + dot.x;
        float fy = (float) ((float) dot.fy / 100.0) + dot.y;
        // Types 1 and 2 share one page size and type 3 has its own; any other type keeps whatever
        // size was set last.
        switch (bookSize){

            case 1:
                A5_WIDTH = 210.29;
                A5_HEIGHT = 297.15;
                break;
            case 2:
                A5_WIDTH = 210.29;
                A5_HEIGHT = 297.15;
                break;
            case 3:
                A5_WIDTH = 210.68;
                A5_HEIGHT = 285.67;
                break;
        }
        BG_REAL_WIDTH = getXYByType(bookSize)[0];
        BG_REAL_HEIGHT = getXYByType(bookSize)[1];
        // If the map gives width 1240 for type 1, the scale is 1240 / (210.29 / 1.524), about
        // 8.99, so x 10.5 maps to about 94.4.
        fx = fx * BG_REAL_WIDTH / (float) (A5_WIDTH/1.524);
        fy = fy * BG_REAL_HEIGHT / (float) (A5_HEIGHT/1.524);
        floatnum[0] = fx;
        floatnum[1] = fy;

        return floatnum;
    }

    /**
     * 描述：描绘线性dot.
     */
    public void draw(DrawView drawView, int Width, Dot dot,int bookSize) {
        Log.e("测试数据","x:"+dot.x+"____y:"+dot.y);
        Dot.DotType pstyle = dot.type;
        float[] floatnum =changeDrawDot(dot,bookSize);
        float fx = floatnum[0];
        float fy = floatnum[1];

        Log.e("转换后测试数据","x:"+fx+"____y:"+fy);
        // A pen-down starts a new stroke at this point, so its own segment has zero length; later
        // dots draw from the previous point.
        if (pstyle == Dot.DotType.PEN_DOWN) {
            g_x0 = fx;
            g_y0 = fy;

            g_x1 = fx;
            g_y1 = fy;
        }
        if (pstyle == Dot.DotType.PEN_UP) {
            g_x1 = fx;
            g_y1 = fy;
        } else {
            g_x1 = fx;
            g_y1 = fy;
        }
        drawView.paint.setStrokeWidth(Width);
        drawView.canvas.drawLine(g_x0, g_y0, g_x1, g_y1, drawView.paint);
        drawView.invalidate();
        g_x0 = g_x1;
        g_y0 = g_y1;
    }

    public Bitmap getBitmap(DrawView drawView,int x,int y,int width,int height){
        return drawView.getBitmap(x,y,width,height);
    }

    public int[] getXYByType(int type){
        Map<Integer,int[]> mapXY = PenLibraryInit.getInstance().getPenInitUtils().getDrawXYMap();
        // The type must be present in the draw size map.
        return new int[]{mapXY.get(type)[0],mapXY.get(type)[1]};
    }

}
