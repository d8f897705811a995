/*
 * Thin static wrappers over Glide that load a path or URL into an ImageView, either as a still
 * image or as a GIF, or load it as a bitmap that is handed to a callback.
 */
package cn.hzw.graffiti.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class GlideUtils {

    /**
     * The bitmap reaches callBack only after Glide has finished loading it, so a failed load never
     * calls it.
     */
    public static void loadImageView(Context context, String url, IGlideBitmapCallBack callBack){
        Glide.with(context)
                .asBitmap()//强制Glide返回一个Bitmap对象
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource,  Transition<? super Bitmap> transition) {
                        callBack.callBack(resource);
                    }
                });
    }

    public static void loadImage(Context context, String path, ImageView imageView) {
        Glide.with(context)
                .load(path)
                .into(imageView);

    }

    public static void loadGif(Context context, String path, ImageView imageView) {
        Glide.with(context)
                .asGif()
                .load(path)
                .into(imageView);

    }
}
