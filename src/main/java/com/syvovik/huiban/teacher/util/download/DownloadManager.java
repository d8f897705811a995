/*
 * Keeps one shared downloader that streams a URL through the Retrofit service into a .part file,
 * then renames it to the wanted name. startDownload works on a new thread and calls the listener
 * on that thread. pauseDownload can be called from another thread; it reaches the running request
 * through the volatile call and paused fields. The path of the last completed file stays available
 * from getDownloadFilePath, and clearAllCacheFile empties the download folder.
 */
package com.syvovik.huiban.teacher.util.download;

import android.os.Environment;
import android.util.Log;

import com.syvovik.retrofitlibrary.internet.RetrofitService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Downloads one file at a time into HuiJiao/apk on external storage, on a thread of its own.
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";
    private static DownloadManager manager;
    private String downloadFilePath;
    /**
     * Written on the download thread and read by pauseDownload on another thread, hence volatile.
     */
    private volatile Call<ResponseBody> call;
    private volatile boolean paused;

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (manager == null) {
            manager = new DownloadManager();
        }
        return manager;
    }

    /**
     * Fetches url into fileName, reporting whole percents; the file only takes its name once it is
     * complete.
     */
    public void startDownload(final String url, final String fileName, final OnDownloadListener listener) {
        // Cleared at each start so that a pause from an earlier run does not turn this run's
        // errors into onPaused.
        paused = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File downloadDir = downloadDir();
                File target = new File(downloadDir, fileName);
                // Bytes go to this side file; a reader of target therefore sees only whole
                // downloads.
                File part = new File(downloadDir, fileName + ".part");
                try {
                    downloadDir.mkdirs();
                    call = RetrofitService.getInstance().getResponseBodyCall().downloadFile(url);
                    Response<ResponseBody> response = call.execute();
                    if (!response.isSuccessful() || response.body() == null) {
                        listener.onFailed();
                        return;
                    }
                    long total = response.body().contentLength();
                    long done = 0;
                    // Starts at -1 so the first chunk always reports a value, even when it is 0%.
                    int percent = -1;
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            // With total 2,000,000 and done 30,000, 30,000*100/2,000,000 = 1. The
                            // multiply is done in long, so large files don't overflow. When the
                            // server sends no length, contentLength is -1 and progress stays 0.
                            int now = total > 0 ? (int) (done * 100 / total) : 0;
                            if (now != percent) {
                                percent = now;
                                listener.onProgress(percent);
                            }
                        }
                    }
                    // The rename happens after the try-with-resources has closed both streams, so
                    // target only ever names a fully written file.
                    if (!part.renameTo(target)) {
                        listener.onFailed();
                        return;
                    }
                    downloadFilePath = target.getAbsolutePath();
                    listener.onSuccess();
                } catch (Exception e) {
                    Log.e(TAG, "download: " + e.getMessage());
                    // Cancelling the call makes execute or read throw, which lands here. The
                    // paused flag tells a user's pause apart from a real error.
                    part.delete();
                    if (paused) {
                        listener.onPaused();
                    } else {
                        listener.onException();
                    }
                }
            }
        }).start();
    }

    private static File downloadDir() {
        return new File(Environment.getExternalStorageDirectory(), "HuiJiao/apk");
    }

    /**
     * Stops the running download; its listener hears onPaused.
     */
    public void pauseDownload() {
        paused = true;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Deletes every downloaded file.
     */
    public void clearAllCacheFile() {
        // listFiles gives null when the folder does not exist yet, which the check below treats as
        // nothing to delete.
        File[] files = downloadDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }
}
