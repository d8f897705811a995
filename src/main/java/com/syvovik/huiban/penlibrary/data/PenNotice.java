/*
 * Notice built from an id code plus a message, an arbitrary bookData object, or both; constructors
 * leave any part they do not take as null.
 */
package com.syvovik.huiban.penlibrary.data;

/**
 * 笔记通知
 */
public class PenNotice {

    /**
     * These ids are numbered separately from the EventBookData types; 5, for example, is ID_PAPER
     * here but TYPE_COMMIT_FAILE there.
     */
    public static final int ID_COMMIT_FAILE = 1;
    public static final int ID_CLOSE_OFFLINE = 2;
    public static final int ID_GET_OFFLINE = 3;
    public static final int ID_NOT_ME = 4;//不是自己的点读内容
    public static final int ID_PAPER = 5;
    public static final int ID_COMMIT_SUCCESS = 6;//提交成功，界面处理
    public static final int ID_RECOMMIT = 7;//准备重新提交请等待，界面处理
    public static final int ID_NODELAY_RECOMMIT = 8;//准备重新提交，界面处理
    public static final int ID_BIND_FAIL = 9;//绑定失败

    private int id;
    private String message;
    private Object bookData;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public PenNotice() {
    }

    public PenNotice(int id, String message) {
        this.id = id;
        this.message = message;
    }

    /**
     * Because a String is more specific than an Object, passing a String as the second argument
     * selects the message constructor, not this one.
     */
    public PenNotice(int id, Object bookData) {
        this.id = id;
        this.bookData = bookData;
    }

    public PenNotice(int id, String message, Object bookData) {
        this.id = id;
        this.message = message;
        this.bookData = bookData;
    }

    public Object getBookData() {
        return bookData;
    }

    public void setBookData(Object bookData) {
        this.bookData = bookData;
    }
}
