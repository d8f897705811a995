/*
 * Runs the image-annotation flow for JavaScript. startPostilPager clears a local folder and opens
 * GraffitiActivity on an image. The editor's success callback passes the saved file to saveBitmap,
 * which checks the network and uploads the file through HJRequest. The outcome reaches JavaScript
 * as PostilResultsEvent with the uploaded URL, or as PostilErrorEvent with a message. The editor
 * activity handed to each callback is kept in mActivity, so that finish() and a successful upload
 * can close it. uploadCustomerSound reuses the same upload call for an audio file and reports
 * through its own SoundUplaod events.
 */
package com.syvovik.huiban.teacher.module;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cn.hzw.graffiti.GraffitiActivity;
import cn.hzw.graffiti.bean.EventErrorBean;
import cn.hzw.graffiti.callback.IErrorCallBack;
import cn.hzw.graffiti.callback.ISuccCallBack;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.teacher.MainApplication;
import com.syvovik.huiban.teacher.request.HJRequest;
import com.syvovik.huiban.teacher.util.FileUtils;
import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.bean.ImageUploadResult;
import com.syvovik.retrofitlibrary.internet.RetrofitService;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

public class PostilModule extends ReactContextBaseJavaModule {

    private static final String TAG = "PostilModule";
    /**
     * Set by the editor callbacks; it stays null until one of them has run.
     */
    private Activity mActivity;
    private String startPath = UrlManage.PREVIEW_URL;

    public PostilModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return "PostilModule";
    }

    @ReactMethod
    public void startPostilPager(String imageUrl){
        Log.e(TAG, "startPostilPager: -----imageUrl--" + imageUrl);
        // The "/HuiJiao/pizhu" directory under external storage is deleted before every launch, so
        // each session starts without files left there by an earlier one.
        File path = new File(Environment.getExternalStorageDirectory() + "/HuiJiao/pizhu");
        FileUtils.deleteDirectory(path.toString());
        // The editor is started from the activity held by PenLibraryInit, not from the React
        // context.
        GraffitiActivity.start(PenLibraryInit.getmActivity(),imageUrl, new ISuccCallBack() {
            @Override
            public void success(String image, Activity activity) {
                mActivity = activity;
                saveBitmap(image);
            }
        }, new IErrorCallBack() {
            @Override
            public void error(String errorMsg, Activity activity) {
                //发送错误事件
                EventBus.getDefault().post(new EventErrorBean(true));
                // Keeping the activity after an error lets JavaScript close the editor later
                // through finish().
                mActivity = activity;
                GraffitiActivity.clearSaving();
                MainApplication.sendEvent("PostilErrorEvent",errorMsg);
            }
        });
    }

    @ReactMethod
    public void finish(){
        try {
            // If no editor callback has run yet, mActivity is null; the resulting
            // NullPointerException is caught and only printed.
            mActivity.finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called from the editor's success callback, after mActivity has been set. Both failure paths
     * clear the editor's saving state with GraffitiActivity.clearSaving() and send
     * PostilErrorEvent, leaving the editor open.
     */
    public void saveBitmap(String filePath) {
        //判断网络
        boolean isNetwork = GraffitiActivity.isNetworkAvailable(PenLibraryInit.getmActivity());
        if(!isNetwork) {
            //清除保存状态
            GraffitiActivity.clearSaving();
            Toast.makeText(PenLibraryInit.getmActivity(), "保存图片失败，请检查网络", Toast.LENGTH_SHORT).show();
            MainApplication.sendEvent("PostilErrorEvent","保存图片失败，请检查网络");
            return;
        }

        Toast.makeText(PenLibraryInit.getmActivity(), "图片上传中，请稍后！", Toast.LENGTH_SHORT).show();
        //上传图片
        HJRequest.getInstanse().commitPicture(new File(filePath), new RetrofitService.CallPlaintext<ImageUploadResult>(ImageUploadResult.class) {
            @Override
            protected void error(String message) {
                Log.e(TAG,"error: -----Error=" + message);
                //清除保存状态
                GraffitiActivity.clearSaving();
                Toast.makeText(PenLibraryInit.getmActivity(), "图片上传失败", Toast.LENGTH_SHORT).show();
                MainApplication.sendEvent("PostilErrorEvent","图片上传失败,请检查网络");
            }

            @Override
            protected void result(ImageUploadResult result) {
                // Only a successful upload closes the editor and deletes the local file; a failed
                // delete is caught and ignored.
                mActivity.finish();
                try {
                    File f = new File(filePath);
                    if (f.exists())f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The URL sent to JavaScript is the full path taken from the upload result's data.
                String imageUrl = result.getData().getFullPath();
                Log.e(TAG, "result: ---图片上传成功--url:" + imageUrl);
                MainApplication.sendEvent("PostilResultsEvent",imageUrl);
            }
        });
    }

    @ReactMethod
    public void uploadCustomerSound(String wavPath){
        //上传音频
        HJRequest.getInstanse().commitPicture(new File(wavPath), new RetrofitService.CallPlaintext<ImageUploadResult>(ImageUploadResult.class) {
            @Override
            protected void error(String message) {
                Log.e(TAG,"error: -----Error=" + message);
                MainApplication.sendEvent("SoundUplaodError","音频文件上传失败，请重新上传！");
            }

            @Override
            protected void result(ImageUploadResult result) {
                // On success JavaScript receives SoundUplaodSuccess with the uploaded file's full
                // path; on error it receives SoundUplaodError with a fixed message, and the local
                // file is left in place either way.
                String imageUrl = result.getData().getFullPath();
                Log.e(TAG, "result: ---图片上传成功--url:" + imageUrl);
                MainApplication.sendEvent("SoundUplaodSuccess",imageUrl);
            }
        });
    }
}
