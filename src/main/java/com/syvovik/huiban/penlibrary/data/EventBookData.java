/*
 * Event carrying a BookData and a type code, optionally with either a PenNotice or a list of
 * PaperOptionData. Each constructor fills at most one of the two extras, so the other stays null.
 */
package com.syvovik.huiban.penlibrary.data;

import com.syvovik.huiban.penlibrary.db.bean.BookData;

import java.util.List;

/**
 * 书本笔数据的事件分发类
 */
public class EventBookData {
    /**
     * Codes run from 1 to 17 but are declared out of order, and 12 is not defined here. Check the
     * whole list before adding a value so that it does not collide with an existing code.
     */
    public static final int TYPE_ASK_COMMIT = 1;//询问对话框
    public static final int TYPE_PAPER_INFO = 2;//提交口头附加数据
    public static final int TYPE_COMMINTING = 3;//更改当前提交状态为提交中
    public static final int TYPE_COMMIT_SUCCESS = 4;//刷新提交状态为提交成功
    public static final int TYPE_COMMIT_FAILE = 5;//刷新提交状态为提交失败
    public static final int TYPE_NO_ME = 6;//提交不是自己的数据
    public static final int TYPE_NOTICE_NO_RECOGNIZE = 11;//识别不到模块,提出场景分离，因为需要在点读的状态
    public static final int TYPE_RECOMMIT = 16;//重新提交
    public static final int TYPE_REQUEST_FAILE = 17;//似乎数据请求失败，状态改为失败状态
    public static final int TYPE_GET_OFFLINE_DATA = 14;//获取网络数据更改列表通知，需要数据，而且通知
    public static final int TYPE_UNCOMMIT = 13;//未提交
    public static final int CLOSE_ASK_COMMIT = 9;//关闭对话框询问提交
    public static final int CLOSE_PAPER = 8;//关闭试卷
    public static final int CLOSE_ALL = 7;//关闭所有
    public static final int CLOSE_COMMITING = 10;//关闭提交中提示框
    public static final int CLOSE_OFFLINE_DATA = 15;//关闭离线数据掉线的提示框

    private BookData bookData;
    private int type;
    /**
     * Set only by the constructor that takes a PenNotice, or by setPenNotice.
     */
    private PenNotice penNotice;
    /**
     * Set only by the constructor that takes a list, or by setPaperOptionDataList.
     */
    private List<PaperOptionData> paperOptionDataList;

    public BookData getBookData() {
        return bookData;
    }

    public void setBookData(BookData bookData) {
        this.bookData = bookData;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public PenNotice getPenNotice() {
        return penNotice;
    }

    public void setPenNotice(PenNotice penNotice) {
        this.penNotice = penNotice;
    }

    public EventBookData(BookData bookData, int type, PenNotice penNotice) {
        this.bookData = bookData;
        this.type = type;
        this.penNotice = penNotice;
    }

    public List<PaperOptionData> getPaperOptionDataList() {
        return paperOptionDataList;
    }

    public void setPaperOptionDataList(List<PaperOptionData> paperOptionDataList) {
        this.paperOptionDataList = paperOptionDataList;
    }

    public EventBookData(BookData bookData, int type, List<PaperOptionData> paperOptionDataList) {
        this.bookData = bookData;
        this.type = type;
        this.paperOptionDataList = paperOptionDataList;
    }

    /**
     * For types that need neither a notice nor paper options; both extras stay null.
     */
    public EventBookData(BookData bookData, int type) {
        this.bookData = bookData;
        this.type = type;
    }
}
