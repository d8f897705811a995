/*
 * Checks a remote endpoint for a newer app version, downloads the APK and hands it to the system
 * installer. checkUpdate fetches version data, compares it to the installed version name with
 * compareVersion, and posts the outcome through mHandler, so every listener callback runs on that
 * handler's thread. The MSG_ON_FIND_NEW_VERSION branch stores the newest version code and name,
 * and startToUpdate downloads only when those are set, so a successful check must come first.
 * Download events from DownloadManager are relayed the same way to the OnUpdateListener, and the
 * finished file path is what installApk expects.
 */
package com.syvovik.huiban.teacher.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.syvovik.huiban.teacher.util.bean.AppUpgradeInfo;
import com.syvovik.huiban.teacher.util.bean.apkDataBean;
import com.syvovik.huiban.teacher.util.download.DownloadHelper;
import com.syvovik.huiban.teacher.util.download.DownloadManager;
import com.syvovik.huiban.teacher.util.download.OnDownloadListener;
import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.bean.ResultBean;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpDataAPk {
    private static final String TAG = "UpDataAPk";
    /**
     * Start of the cache window tested in checkUpdate; elapsed time is measured from this value.
     */
    private long mLastCacheSaveTime = 0;

    private String SP_KEY_CACHE_VALID_TIME;//有效保存时间 单位秒
    private String SP_KEY_CACHE_APK_VERSION_CODE;

    private OnCheckUpdateListener mOnCheckUpdateListener;
    private OnUpdateListener mOnUpdateListener;

    private int mNewestVersionCode;
    private String mNewestVersionName;
    private String mNewVersionContent;
    private String mNewVersionDownUrl;

    private static final int MSG_ON_START = 0x0001;
    private static final int MSG_ON_PROGRESS = 0x0002;
    private static final int MSG_ON_DOWNLOAD_FINISH = 0x0003;
    private static final int MSG_ON_FAILED = 0x0004;
    private static final int MSG_ON_CANCEL = 0x0005;
    private static final int MSG_ON_FIND_NEW_VERSION = 0x0006;
    private static final int MSG_ON_NEWEST = 0x0007;
    private static final int MSG_ON_UPDATE_EXCEPTION = 0x0008;

    /**
     * Single shared instance created lazily by getInstance.
     */
    private static volatile UpDataAPk manager = null;
    private DownloadManager mDownloadManager;

    public static Gson gson;

    /**
     * The first call also creates the static Gson that checkUpdate's response parser depends on.
     */
    public static UpDataAPk getInstance() {
        if (null == manager) {
            manager = new UpDataAPk();
            gson = new Gson();
        }
        return manager;
    }

    private UpDataAPk() {
        SP_KEY_CACHE_VALID_TIME = "sp_key_cache_valid_time";
        SP_KEY_CACHE_APK_VERSION_CODE = "sp_key_cache_apk_version_code";

        mDownloadManager = DownloadManager.getInstance();
    }

    /**
     * description ：检查更新
     */
    public void checkUpdate(OnCheckUpdateListener listener) {
        mOnCheckUpdateListener = listener;
        Log.e(TAG, "checkUpdate: ------getClientVersion-----" +UrlManage.getBASE_URL());
        String cloudUrl = UrlManage.getBASE_URL();
        if (UrlManage.getBASE_URL().endsWith("/")){
            cloudUrl = UrlManage.getBASE_URL().substring(0,UrlManage.getBASE_URL().length() -1);
        }
        Log.e(TAG, "checkUpdate: ------cloudUrl-----" +cloudUrl);
        // The query values are concatenated as they are, with no URL encoding.
        String url = UrlManage.getControlsBaseurl()+"/index.php/api/index/getClientVersion"+"?"+"clientId=11"+"&"+"upgradeMethod=1"+"&"+"cloudUrl="+cloudUrl+"&"+"versionName="+ "1.4.2";
        Log.e(TAG, "checkUpdate: --"+url);
        Request.getInstanse().getClientVersion(url, new Callback<ResponseBody>() {
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null response or body returns without calling either listener.
                if (response == null) return;
                try {
                    if (response.body() == null) return;
                    String apkDataStr = response.body().string();
                    Log.e(TAG, "success:data-- " + apkDataStr);
                    JSONObject jsonObject = null;

                    jsonObject = new JSONObject(apkDataStr);
                    // getString throws JSONException when "code" is missing; that is caught below
                    // and only printed, so no listener is told.
                    String code = jsonObject.getString("code");
                    if (ResultBean.isSuccess(code)) {
                        AppUpgradeInfo appUpgradeInfo = gson.fromJson(apkDataStr, AppUpgradeInfo.class);
                        // Only the first entry of the data list is considered; an empty or missing
                        // list produces no callback at all.
                        if (appUpgradeInfo.getData() != null && appUpgradeInfo.getData().size() > 0) {
                            AppUpgradeInfo.DataBean dataBean = appUpgradeInfo.getData().get(0);
                            if (dataBean != null
                                    && compareVersion(AppUtils.getAppVersionName(), dataBean.getVersionName()) < 0) {
                                // Cached APKs are cleared and the new version code recorded when
                                // the cache window has run out or the stored code differs from the
                                // server's. A non-numeric versionCode makes parseInt throw, and
                                // that is not caught here.
                                if (System.currentTimeMillis() - mLastCacheSaveTime > getCacheSaveValidTime()
                                        || getCacheApkVersionCode() != Integer.parseInt(dataBean.getVersionCode())) {
                                    clearCacheApkFile();
                                    setCacheApkVersionCode(Integer.parseInt(dataBean.getVersionCode()));
                                }
                                // The bean goes to the handler, which copies its fields into the
                                // instance state startToUpdate reads.
                                sendMessage(MSG_ON_FIND_NEW_VERSION, dataBean);
                            } else {
                                // Also reached when the first entry is null, so onNewest fires and
                                // cached APKs are removed in that case too.
                                sendMessage(MSG_ON_NEWEST, null);
                                Log.e("159", "success: 已是最新版本");
                                clearCacheApkFile();
                            }

                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Network failures are only logged; neither listener is notified.
            @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "success:data-- " + t.getMessage() + "---" + t.getLocalizedMessage());
            }
        });


    }

    public int getCacheApkVersionCode() {
        return SpUtils.getInt(SP_KEY_CACHE_APK_VERSION_CODE, 0);
    }

    public long getCacheSaveValidTime() {
        // Falls back to 604800 when nothing has been stored under the key.
        return SpUtils.getLong(SP_KEY_CACHE_VALID_TIME, 604800L);
    }

    /**
     * 设置缓存的APP版本号
     */
    public void setCacheApkVersionCode(int cacheApkVersionCode) {
        SpUtils.putInt(SP_KEY_CACHE_APK_VERSION_CODE, cacheApkVersionCode);
    }


    /**
     * Returns 1 if local is newer, -1 if the web version is newer, 0 if equal, comparing
     * dot-separated parts as integers. For "1.4.2" vs "1.4.10" the third parts give 2 - 10 = -8,
     * so -1. Any non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String localVersionName, String webVersionName) {
        // Identical strings return 0 before any parsing.
        if (localVersionName.equals(webVersionName)) {
            return 0;
        }
        String[] localParts = localVersionName.split("\\.");
        String[] webParts = webVersionName.split("\\.");
        int idx = 0;
        int minLength = Math.min(localParts.length, webParts.length);
        int diff = 0;
        // Stops at the first differing part; diff keeps that difference, or 0 if the shared parts
        // all match.
        while (idx < minLength
                && (diff = Integer.parseInt(localParts[idx])
                - Integer.parseInt(webParts[idx])) == 0) {
            ++idx;
        }
        // Shared parts are equal, so extra trailing parts decide: "1.4.1" vs "1.4" gives 1, while
        // "1.4" vs "1.4.0" gives 0 because a zero part does not count.
        if (diff == 0) {  //比较位数
            for (int i = idx; i < localParts.length; i++) {
                if (Integer.parseInt(localParts[i]) > 0) {
                    return 1;
                }
            }

            for (int i = idx; i < webParts.length; i++) {
                if (Integer.parseInt(webParts[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * description ：开始升级
     *
     * @param url
     * @param listener
     */
    public void startToUpdate(String url, OnUpdateListener listener) {
        // The listener is stored even when the guard below stops the download.
        mOnUpdateListener = listener;
        Log.e("888", "startToUpdate: " + mNewestVersionName + ":" + mNewestVersionCode);
        // Both values are set only by a prior MSG_ON_FIND_NEW_VERSION, so calling this before a
        // successful check does nothing.
        if (!StringUtils.isEmpty(mNewestVersionName) && mNewestVersionCode != 0) {
            downloadNewestApkFile(url, mNewestVersionCode, mNewestVersionName);
        }
    }


    /**
     * description ：取消下载
     */
    public void cancelUpdate() {
        // A pause is reported to the listener as onUpdateCanceled through the download callbacks.
        mDownloadManager.pauseDownload();
    }

    /**
     * description ：清除已下载的apk文件
     */
    public void clearCacheApkFile() {
        Log.e("tag", "清除所有的apk文件");
        mDownloadManager.clearAllCacheFile();
    }

    /**
     * description ：根据版本号下载相应的apk文件
     */
    private void downloadNewestApkFile(String url, int newestVersionCode, String versionName) {
        String urlFileName = DownloadHelper.getUrlFileName(url);
        // Puts the version into the saved file name, e.g. "app.apk" with "1.5.0" becomes
        // "app_v1.5.0.apk".
        String apkName = getApkNameWithVersionName(urlFileName, versionName);

        sendMessage(MSG_ON_START, null);

        mDownloadManager.startDownload(url, apkName, new OnDownloadListener() {
            @Override
            public void onException() {
                sendMessage(MSG_ON_UPDATE_EXCEPTION, null);
            }

            @Override
            public void onProgress(int progress) {
                sendMessage(MSG_ON_PROGRESS, progress);
            }

            @Override
            public void onSuccess() {
                // The path sent here is what onApkDownloadFinish receives and what installApk
                // expects.
                sendMessage(MSG_ON_DOWNLOAD_FINISH, mDownloadManager.getDownloadFilePath());
            }

            @Override
            public void onFailed() {
                sendMessage(MSG_ON_FAILED, null);
            }

            @Override
            public void onPaused() {
                // Paused and canceled both map to MSG_ON_CANCEL, so listeners cannot tell them
                // apart.
                sendMessage(MSG_ON_CANCEL, null);
            }

            @Override
            public void onCanceled() {
                sendMessage(MSG_ON_CANCEL, null);
            }
        });
    }

    private void sendMessage(int what, Object obj) {
        // Message.obtain reuses pooled Message objects instead of allocating a new one per event.
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        mHandler.sendMessage(message);
    }

    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * instance, meaning the thread of the first getInstance call. That thread must have a Looper
     * or construction throws.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ON_START:
                    if (mOnUpdateListener != null) {
                        mOnUpdateListener.onStartUpdate();
                    }

                    break;
                case MSG_ON_DOWNLOAD_FINISH:
                    if (mOnUpdateListener != null) {
                        mOnUpdateListener.onApkDownloadFinish((String) msg.obj);
                    }

                    break;
                case MSG_ON_PROGRESS:
                    if (mOnUpdateListener != null) {
                        // Unboxes the Integer progress value posted by onProgress.
                        mOnUpdateListener.onProgress((int) msg.obj);
                    }

                    break;
                case MSG_ON_FAILED:
                    if (mOnUpdateListener != null) {
                        mOnUpdateListener.onUpdateFailed();
                    }
                    break;
                case MSG_ON_CANCEL:
                    if (mOnUpdateListener != null) {
                        mOnUpdateListener.onUpdateCanceled();
                    }
                    break;
                case MSG_ON_UPDATE_EXCEPTION:
                    if (mOnUpdateListener != null) {
                        mOnUpdateListener.onUpdateException();
                    }
                    break;

                case MSG_ON_FIND_NEW_VERSION:
                    // These fields are written here on the handler thread and read by
                    // startToUpdate.
                    AppUpgradeInfo.DataBean dataBean = (AppUpgradeInfo.DataBean) msg.obj;
                    mNewestVersionCode = Integer.parseInt(dataBean.getVersionCode());
                    mNewestVersionName = dataBean.getVersionName();
                    mNewVersionContent = dataBean.getDescription();
                    mNewVersionDownUrl = dataBean.getUpgradeadress();
                    String upgradetype = dataBean.getUpgradetype();
                    if (mOnCheckUpdateListener != null) {
                        mOnCheckUpdateListener.onFindNewVersion(mNewestVersionName, mNewVersionContent, upgradetype,mNewVersionDownUrl);
                    }
                    break;

                case MSG_ON_NEWEST:
                    if (mOnCheckUpdateListener != null) {
                        mOnCheckUpdateListener.onNewest();
                    }
                    break;
            }
        }
    };


    private apkDataBean.DataBean parseJson(String json) {
        Gson gson = new Gson();
        Log.e("123", "parseJson: " + json);
        return null;
    }

    private String getApkNameWithVersionName(String apkName, String versionName) {
        String newApkName = apkName;
        if (StringUtils.isEmpty(apkName)) return newApkName;
        // Keeps the text after the last "/" and before ".apk". A name without ".apk" makes indexOf
        // return -1, and substring then throws StringIndexOutOfBoundsException.
        newApkName = apkName.substring(apkName.lastIndexOf("/") + 1, apkName.indexOf(".apk"));
        Log.e("tag", "newApkName = " + newApkName + "_v" + versionName + ".apk");
        return newApkName + "_v" + versionName + ".apk";
    }

    public void installApk(String apkPath) {
        if (StringUtils.isEmpty(apkPath)) {
            Log.e("tag", "apkPath is null.");
            return;
        }
        Log.e("tag", apkPath);
        File file = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed when the starting context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e("tag", "1");
            Uri contentUri = FileProvider.getUriForFile(AppUtils.getContext(), "com.syvovik.huiban.parent.fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Log.e("tag", "2");
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        AppUtils.getContext().startActivity(intent);
    }

}
