/*
 * Stand-in for com.selectpic.library (a private image picker library, not that library): shows the
 * image and, when the user is done, crops it to its centred square, writes that to a new file and
 * returns the file under REQUEST_CROP (69) in "outputPath", whatever code the caller passes.
 */
package com.selectpic.library.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCropActivity extends Activity {
    public static final int REQUEST_CROP = 69;
    public static final String OUTPUT_PATH = "outputPath";

    private Bitmap image;

    public static void startCrop(Activity activity, String path, int sourceCode) {
        Intent intent = new Intent(activity, ImageCropActivity.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView view = new ImageView(this);
        view.setImageBitmap(image);
        layout.addView(view);
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> crop());
        layout.addView(done);
        setContentView(layout);
    }

    private void crop() {
        if (image == null) {
            Toast.makeText(this, "图片无法打开", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        int side = Math.min(image.getWidth(), image.getHeight());
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
        File out = new File(getExternalCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            Toast.makeText(this, "裁剪失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(OUTPUT_PATH, out.getAbsolutePath()));
        finish();
    }
}
