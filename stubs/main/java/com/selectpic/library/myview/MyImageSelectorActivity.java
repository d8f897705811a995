/*
 * Stand-in for com.selectpic.library (a private image picker library, not that library): lists the
 * images of the device's media store, newest first, lets the user tick up to the maximum and
 * returns the ticked paths under REQUEST_IMAGE (66) in "outputList". IBack hears when it closes.
 */
package com.selectpic.library.myview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.selectpic.library.IBack;

import java.io.File;
import java.util.ArrayList;

public class MyImageSelectorActivity extends Activity {
    public static final int REQUEST_IMAGE = 66;
    public static final String EXTRA_RESULT = "outputList";
    public static final int MODE_MULTIPLE = 1;
    public static final int MODE_SINGLE = 2;
    private static IBack iBack;

    private final ArrayList<String> selected = new ArrayList<>();
    private int max;

    public static void start(Activity activity, int maxSelectNum, int mode, boolean enableCamera,
                             boolean enablePreview, boolean enableCrop, IBack back) {
        iBack = back;
        Intent intent = new Intent(activity, MyImageSelectorActivity.class);
        intent.putExtra("maxSelectNum", mode == MODE_SINGLE ? 1 : maxSelectNum);
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        max = getIntent().getIntExtra("maxSelectNum", 9);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String path : images()) {
            CheckBox item = new CheckBox(this);
            item.setText(new File(path).getName());
            item.setOnCheckedChangeListener((box, checked) -> {
                if (!checked) {
                    selected.remove(path);
                } else if (selected.size() < max) {
                    selected.add(path);
                } else {
                    box.setChecked(false);
                    Toast.makeText(this, "最多选择" + max + "张", Toast.LENGTH_SHORT).show();
                }
            });
            list.addView(item);
        }
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, selected));
            finish();
        });
        list.addView(done);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private ArrayList<String> images() {
        ArrayList<String> paths = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iBack != null) {
            iBack.exit();
        }
    }
}
