/*
 * Opens an annotation screen for the image at a URL and saves the drawn result as a JPEG. start
 * stores the two callbacks in static fields and launches the activity with the URL as an extra.
 * onCreate loads the image through GlideUtils and only then adds a GraffitiView, so save reports
 * an error until the image has arrived. The static saving flag is shared by every instance and
 * blocks further saves until clearSaving is called or a new instance is created.
 */
package cn.hzw.graffiti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.syvovik.huiban.teacher.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import cn.hzw.graffiti.bean.EventErrorBean;
import cn.hzw.graffiti.callback.IErrorCallBack;
import cn.hzw.graffiti.callback.ISuccCallBack;
import cn.hzw.graffiti.glide.GlideUtils;

/**
 * Shows the image at a URL for the teacher to draw on; saving writes the drawn image to
 * HuiJiao/pizhu on external storage and hands its path to the success callback, or a message to
 * the error callback. One save runs at a time, until clearSaving clears it.
 */
public class GraffitiActivity extends Activity {

    /**
     * Name of the Intent extra that start writes and onCreate reads back as the image URL.
     */
    public static final String KEY_IMAGE_URL = "key_image_url";
    /**
     * Static because start runs before the activity exists; each call to start replaces the
     * callbacks of the previous one.
     */
    private static ISuccCallBack succCallBack;
    private static IErrorCallBack errorCallBack;
    /**
     * Static, so it covers every instance; save sets it and only clearSaving or a new onCreate
     * clears it.
     */
    private static boolean saving;
    private GraffitiView graffitiView;

    /**
     * The callbacks must be stored before startActivity, because save reads them from these static
     * fields later.
     */
    public static void start(Activity activity, String imageUrl, ISuccCallBack succ, IErrorCallBack error) {
        succCallBack = succ;
        errorCallBack = error;
        Intent intent = new Intent(activity, GraffitiActivity.class);
        intent.putExtra(KEY_IMAGE_URL, imageUrl);
        activity.startActivity(intent);
    }

    /**
     * Lets the next save run.
     */
    public static void clearSaving() {
        saving = false;
    }

    /**
     * Returns false when the system gives no ConnectivityManager or there is no active network,
     * and otherwise returns whether that network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graffiti);
        // Resets a flag that an earlier instance may have left set, so the first save on this
        // screen can run.
        saving = false;
        // Registers for EventErrorBean posts; onDestroy unregisters, so the bus never keeps a
        // reference to a finished activity.
        EventBus.getDefault().register(this);
        final FrameLayout container = findViewById(R.id.graffiti_container);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        // The view is created only in the Glide callback, so graffitiView stays null until the
        // bitmap arrives.
        GlideUtils.loadImageView(getApplicationContext(), getIntent().getStringExtra(KEY_IMAGE_URL), bitmap -> {
            graffitiView = new GraffitiView(this, bitmap);
            container.addView(graffitiView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }

    private void save() {
        // A repeated tap while the flag is set does nothing, so a single press cannot write two
        // files.
        if (saving) {
            return;
        }
        // Set before the checks below, so the flag stays set after an error as well as after
        // success; the caller releases it with clearSaving.
        saving = true;
        if (graffitiView == null) {
            errorCallBack.error("图片未加载，无法保存", this);
            return;
        }
        // Files go under HuiJiao/pizhu in external storage; if mkdirs fails, opening the stream
        // fails and the IOException branch reports it.
        File dir = new File(Environment.getExternalStorageDirectory(), "HuiJiao/pizhu");
        dir.mkdirs();
        // The name is the current time in milliseconds, so files from separate saves get different
        // names unless they fall in the same millisecond.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // getResult returns a new bitmap at the image's own size with the strokes drawn in,
            // then compresses it as JPEG at quality 90.
            graffitiView.getResult().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            errorCallBack.error("保存图片失败", this);
            return;
        }
        // Runs only after try-with-resources has closed the stream, so the file is complete when
        // the callback receives its path.
        succCallBack.success(file.getAbsolutePath(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventError(EventErrorBean bean) {
        // Shows the save-failed toast only when the event's flag is true; a false event is
        // ignored.
        if (bean.isError()) {
            Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
