package com.syvovik.huiban.penlibrary.data;

import android.graphics.Bitmap;

/**
 * Answer of a fill-in or subjective question: a local file (or its bitmap) before the upload, an
 * img tag of the uploaded picture after it.
 */
public class FillOrSubjectAnswerBean {
    private String address;
    private Bitmap bitmap;
    private int examId;
    private String type;
    private boolean commit;//是否已上传

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getExamId() {
        return examId;
    }

    public void setExamId(int examId) {
        this.examId = examId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }
}
