/*
 * Mutable record that pairs a book id with stuId, page, title, commit status, a long month value,
 * subName and a group flag, plus an operation type. Type starts as TYPE_INSERT under every
 * constructor, so a caller that wants update or delete must call setType after building the
 * object.
 */
package com.syvovik.huiban.penlibrary.db.bean;

public class RecordBookData {
    /**
     * Operation codes for type; setType stores any int without checking it against 1 to 3.
     */
    public static final int TYPE_INSERT = 1;
    public static final int TYPE_UPDATE = 2;
    public static final int TYPE_DELETE = 3;

    public Long id;
    private int type = TYPE_INSERT;
    private Long bookId;
    private String stuId;
    private String bookPage;
    private String title;
    private int commitStatus;
    /**
     * This is a long, unlike the String month text in BookData, so copying a value between the two
     * classes needs a conversion.
     */
    private long month;
    private String subName;
    private boolean isGroup = false;

    public RecordBookData() {
    }

    /**
     * The two constructors differ only in id: this one sets it and the other leaves it null.
     * Neither touches type or isGroup, which stay TYPE_INSERT and false.
     */
    public RecordBookData(Long id, Long bookId, String stuId, String bookPage, String title, int commitStatus, long month, String subName) {
        this.id = id;
        this.bookId = bookId;
        this.stuId = stuId;
        this.bookPage = bookPage;
        this.title = title;
        this.commitStatus = commitStatus;
        this.month = month;
        this.subName = subName;
    }

    public RecordBookData(Long bookId, String stuId, String bookPage, String title, int commitStatus, long month, String subName) {
        this.bookId = bookId;
        this.stuId = stuId;
        this.bookPage = bookPage;
        this.title = title;
        this.commitStatus = commitStatus;
        this.month = month;
        this.subName = subName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public String getStuId() {
        return stuId;
    }

    public void setStuId(String stuId) {
        this.stuId = stuId;
    }

    public String getBookPage() {
        return bookPage;
    }

    public void setBookPage(String bookPage) {
        this.bookPage = bookPage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCommitStatus() {
        return commitStatus;
    }

    public void setCommitStatus(int commitStatus) {
        this.commitStatus = commitStatus;
    }

    public long getMonth() {
        return month;
    }

    public void setMonth(long month) {
        this.month = month;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }
}
