/*
 * Callbacks for an update's start, cancellation, failure, exception, progress and finished APK
 * path.
 */
package com.syvovik.huiban.teacher.util;

public interface OnUpdateListener {

    void onStartUpdate();

    void onUpdateCanceled();

    void onUpdateFailed();

    void onUpdateException();

    void onApkDownloadFinish(String filePath);

    void onProgress(int percent);

}
