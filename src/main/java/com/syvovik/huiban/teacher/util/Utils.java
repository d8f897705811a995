package com.syvovik.huiban.teacher.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.syvovik.huiban.teacher.MainApplication;

/**
 * Holds the host activity for the screens that modules open from it: the new-version dialog with
 * the download and install that follow it, and the video recording with the exam it is for.
 */
public class Utils {

    /** MainActivity.VIDEO_CAPTURE: MainActivity reads the recording under this code. */
    private static final int VIDEO_CAPTURE = 100213;
    /** CheckUpdateModule.INSTALL_APK_REQUESTCODE: MainActivity installs when this is granted. */
    private static final int INSTALL_APK_REQUESTCODE = 55;

    private static Utils utils;
    private Activity mActivity;
    private ReactApplicationContext mContext;
    private ReadableMap map;
    private CommonProgressDialog mProgressDialog;
    private String apkPath;

    private Utils() {
    }

    public static synchronized Utils getInstance() {
        if (utils == null) {
            utils = new Utils();
        }
        return utils;
    }

    public void setmActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * The exam the next recording belongs to ({examId, teaWrongId}) and the context its result is
     * sent through.
     */
    public void setMap(ReactApplicationContext context, ReadableMap map) {
        mContext = context;
        this.map = map;
    }

    public ReadableMap getMap() {
        return map;
    }

    public void sendEvent(String eventName, WritableMap params) {
        MainApplication.sendEvent(mContext, eventName, params);
    }

    /**
     * Records a video once the camera, microphone and storage are allowed; otherwise asks for them
     * with request code 1, and MainActivity starts the recording when they are granted.
     */
    public void startVideo() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, permissions, 1);
                return;
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);
        mActivity.startActivityForResult(intent, VIDEO_CAPTURE);
    }

    /**
     * Offers the new version; confirming downloads it with a progress dialog and then installs it.
     */
    public void buildNewVersionDialog(final UpDataAPk updater, final String version, final String log,
                                      String upgradetype, final String apkUrl) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showDialogVersion(mActivity, version, log, new DialogUtil.OnButtonEventListener() {
                    @Override
                    public void onCancel(AlertDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(AlertDialog dialog) {
                        download(updater, apkUrl);
                    }
                });
            }
        });
    }

    private void download(UpDataAPk updater, String apkUrl) {
        mProgressDialog = new CommonProgressDialog(mActivity);
        mProgressDialog.show();
        updater.startToUpdate(apkUrl, new OnUpdateListener() {
            @Override
            public void onStartUpdate() {
            }

            @Override
            public void onUpdateCanceled() {
                failed();
            }

            @Override
            public void onUpdateFailed() {
                failed();
            }

            @Override
            public void onUpdateException() {
                failed();
            }

            @Override
            public void onApkDownloadFinish(String filePath) {
                mProgressDialog.dismiss();
                apkPath = filePath;
                // From Android 8 the user has to allow installs from this app first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mActivity.getPackageManager().canRequestPackageInstalls()) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
                            INSTALL_APK_REQUESTCODE);
                } else {
                    installApk();
                }
            }

            @Override
            public void onProgress(int percent) {
                mProgressDialog.setProgress(percent);
            }
        });
    }

    private void failed() {
        mProgressDialog.dismiss();
        Toast.makeText(mActivity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    /**
     * Installs the APK downloaded last.
     */
    public void installApk() {
        UpDataAPk.getInstance().installApk(apkPath);
    }
}
