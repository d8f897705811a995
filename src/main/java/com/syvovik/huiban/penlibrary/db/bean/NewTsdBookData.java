/*
 * Row model for one lesson area of one page of a paper for one student. It holds the ids tying it
 * to a student, page, lesson and parent lesson, the page's layout as the Info type Info_Converter
 * turns into JSON, and text such as times, subject, theme and title. The constructor and setters
 * copy values without checks, so keys like book_Id and workId_ParentId must be built by callers.
 */
package com.syvovik.huiban.penlibrary.db.bean;

import com.syvovik.huiban.penlibrary.data.NewPaperMarkBean;

/**
 * One lesson area of one page of a 7.0 paper for a student; the key book_Id is "pageNum_workId".
 */
public class NewTsdBookData {
    private String stuId;
    private String book_Id;//pageNum_workId
    private String bookPage;
    private String workId;
    private boolean moreClass;//本页是否多课时
    private NewPaperMarkBean.PaperMark.Info info;//本页的课时区域与提交区域
    private int type;
    private int examType;
    private String ParentId;//大课 id
    /**
     * Combined lesson and parent key; nothing in this class builds it, so it only lines up with
     * NewWorkInfo.workId_parentId if callers join the two ids the same way.
     */
    private String workId_ParentId;
    private int penSource;
    private String penSourceName;
    private String addTime;
    private String endTime;
    private String subName;
    private String theme;
    private String title;

    /**
     * Empty constructor: reference fields start null, moreClass false and the int fields zero.
     */
    public NewTsdBookData() {
    }

    /**
     * Sets all seventeen fields in declaration order. Many arguments share the String type, so
     * swapping two of them still compiles but stores the wrong values.
     */
    public NewTsdBookData(String stuId, String book_Id, String bookPage, String workId, boolean moreClass,
            NewPaperMarkBean.PaperMark.Info info, int type, int examType, String ParentId, String workId_ParentId,
            int penSource, String penSourceName, String addTime, String endTime, String subName, String theme,
            String title) {
        this.stuId = stuId;
        this.book_Id = book_Id;
        this.bookPage = bookPage;
        this.workId = workId;
        this.moreClass = moreClass;
        this.info = info;
        this.type = type;
        this.examType = examType;
        this.ParentId = ParentId;
        this.workId_ParentId = workId_ParentId;
        this.penSource = penSource;
        this.penSourceName = penSourceName;
        this.addTime = addTime;
        this.endTime = endTime;
        this.subName = subName;
        this.theme = theme;
        this.title = title;
    }

    public String getStuId() {
        return stuId;
    }

    public void setStuId(String stuId) {
        this.stuId = stuId;
    }

    public String getBook_Id() {
        return book_Id;
    }

    public void setBook_Id(String book_Id) {
        this.book_Id = book_Id;
    }

    public String getBookPage() {
        return bookPage;
    }

    public void setBookPage(String bookPage) {
        this.bookPage = bookPage;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public boolean getMoreClass() {
        return moreClass;
    }

    public void setMoreClass(boolean moreClass) {
        this.moreClass = moreClass;
    }

    /**
     * Returns the stored Info itself, not a copy; changing it changes this row's data.
     */
    public NewPaperMarkBean.PaperMark.Info getInfo() {
        return info;
    }

    public void setInfo(NewPaperMarkBean.PaperMark.Info info) {
        this.info = info;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getExamType() {
        return examType;
    }

    public void setExamType(int examType) {
        this.examType = examType;
    }

    /**
     * The field is ParentId with a capital P, unlike parentId in NewWorkInfo; the accessors hide
     * this, but Gson would write this object's key as ParentId.
     */
    public String getParentId() {
        return ParentId;
    }

    public void setParentId(String ParentId) {
        this.ParentId = ParentId;
    }

    public String getWorkId_ParentId() {
        return workId_ParentId;
    }

    public void setWorkId_ParentId(String workId_ParentId) {
        this.workId_ParentId = workId_ParentId;
    }

    public int getPenSource() {
        return penSource;
    }

    public void setPenSource(int penSource) {
        this.penSource = penSource;
    }

    public String getPenSourceName() {
        return penSourceName;
    }

    public void setPenSourceName(String penSourceName) {
        this.penSourceName = penSourceName;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
