/*
 * Receives the bitmap that GlideUtils.loadImageView has finished loading.
 */
package cn.hzw.graffiti.glide;

import android.graphics.Bitmap;

public interface IGlideBitmapCallBack {
    void callBack(Bitmap bitmap);
}
