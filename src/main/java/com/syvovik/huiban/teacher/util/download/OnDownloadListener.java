package com.syvovik.huiban.teacher.util.download;

/**
 * Outcome of a download, called on the download's own thread.
 */
public interface OnDownloadListener {

    void onException();

    void onProgress(int progress);

    void onSuccess();

    void onFailed();

    void onPaused();

    void onCanceled();
}
