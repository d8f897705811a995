/*
 * Screen that loads the image named by the image_url extra through GlideUtils and shows the
 * resulting bitmap in iv_image.
 */
package com.syvovik.huiban.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import cn.hzw.graffiti.glide.GlideUtils;

/**
 * Shows the image at the URL of the "image_url" extra.
 */
public class ImagePreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        ImageView imageView = findViewById(R.id.iv_image);
        // The method reference hands the decoded bitmap straight to the view.
        GlideUtils.loadImageView(getApplicationContext(), getIntent().getStringExtra("image_url"), imageView::setImageBitmap);
    }
}
