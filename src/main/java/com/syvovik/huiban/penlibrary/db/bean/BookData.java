/*
 * Holds one book record as plain fields with getters and setters: ids, page, file and detail text,
 * timing, commit status, answer content and pen source. The empty constructor is for filling
 * through setters, and the full constructor assigns every stored field in one call. Only
 * setMyStartTime derives the transient month text from a timestamp, so code that builds through
 * the full constructor must call setMonth or setMyStartTime to get that text. The transient fields
 * hold grouping and display data and are skipped by Java serialization.
 */
package com.syvovik.huiban.penlibrary.db.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BookData {
    /**
     * Values for commitStatus. setCommitStatus stores any int without checking it against this
     * range of 0 to 4, and an object built with the empty constructor starts at 0,
     * STATUS_UNREQUEST.
     */
    public static final int STATUS_UNREQUEST = 0;
    public static final int STATUS_UNCOMMIT = 1;
    public static final int STATUS_COMMITINGT = 2;//上传中
    public static final int STATUS_COMMIT_FAILE = 3;
    public static final int STATUS_COMMIT_SUCCESS = 4;
    /**
     * Values for type. setType accepts any int, and a fresh object starts at 0, which is none of
     * these three.
     */
    public static final int TYPE_A4 = 1;
    public static final int TYPE_A4_SMALL = 2;
    public static final int TYPE_A3 = 3;
    private Long id;
    private String workId;
    private String stuId;
    private String bookPage;
    private String endTime;
    private String pdf;
    private String detail;
    private String addTime;
    private int type;
    private int penSource;
    private String penSourceName;
    private String dotInfo;
    private String pageInfo;
    /**
     * Read as epoch milliseconds by java.util.Date, because setMyStartTime passes it to
     * date.setTime. myEndTime is stored with no derived field.
     */
    private long myStartTime;
    private long myEndTime;
    private int commitStatus;
    private String answerContent;
    private String subName;
    private String theme;
    private String title;
    private int paperId;

    /**
     * Derived display text, not a month number: setMyStartTime writes the full year, month and day
     * pattern of tempDate here. It is null after the full constructor until it is set.
     */
    private transient String month;

    /**
     * This default lasts only for the empty constructor; the full constructor overwrites it with
     * its examType argument.
     */
    private int examType = 5;

    /**
     * Grouping flag and label. Neither constructor assigns them, so they default to false and
     * null.
     */
    private transient boolean isGroup;
    private transient String groupName;
    /**
     * Each instance has its own formatter and scratch Date, and setMyStartTime reuses them on
     * every call. The pattern renders year, month and day in the default time zone.
     */
    private transient SimpleDateFormat tempDate = new SimpleDateFormat("yyyy年MM月dd日");

    private transient Date date = new Date();

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return month;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getStuId() {
        return stuId;
    }

    public void setStuId(String stuId) {
        this.stuId = stuId;
    }


    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDotInfo() {
        return dotInfo;
    }

    public void setDotInfo(String dotInfo) {
        this.dotInfo = dotInfo;
    }

    public String getBookPage() {
        return bookPage;
    }

    public void setBookPage(String bookPage) {
        this.bookPage = bookPage;
    }

    public String getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(String pageInfo) {
        this.pageInfo = pageInfo;
    }

    public long getMyStartTime() {
        return myStartTime;
    }

    /**
     * Stores the start time and derives month again from it, so an earlier setMonth value is
     * replaced. Two times on the same calendar day give the same month string even if their hours
     * differ, because the pattern has no time part.
     */
    public void setMyStartTime(long myStartTime) {
        this.myStartTime = myStartTime;
        date.setTime(myStartTime);
        if (tempDate.format(date) != null) {
            month = tempDate.format(date);
        }
    }

    public long getMyEndTime() {
        return myEndTime;
    }

    public void setMyEndTime(long myEndTime) {
        this.myEndTime = myEndTime;
    }


    public int getCommitStatus() {
        return commitStatus;
    }

    public void setCommitStatus(int commitStatus) {
        this.commitStatus = commitStatus;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }


    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public BookData() {
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getExamType() {
        return examType;
    }

    public void setExamType(int examType) {
        this.examType = examType;
    }

    public int getPaperId() {
        return paperId;
    }

    public void setPaperId(int paperId) {
        this.paperId = paperId;
    }

    /**
     * Assigns every stored field but writes myStartTime directly rather than through
     * setMyStartTime. Month is therefore left null, and isGroup and groupName keep their defaults.
     */
    public BookData(Long id, String workId, String stuId, String bookPage, String endTime, String pdf, String detail, String addTime, int type, String dotInfo, String pageInfo, long myStartTime, long myEndTime, int commitStatus, String answerContent, String subName, String theme, String title, int examType, int paperId,int penSource,
                    String penSourceName) {
        this.id = id;
        this.workId = workId;
        this.stuId = stuId;
        this.bookPage = bookPage;
        this.endTime = endTime;
        this.pdf = pdf;
        this.detail = detail;
        this.addTime = addTime;
        this.type = type;
        this.dotInfo = dotInfo;
        this.pageInfo = pageInfo;
        this.myStartTime = myStartTime;
        this.myEndTime = myEndTime;
        this.commitStatus = commitStatus;
        this.answerContent = answerContent;
        this.subName = subName;
        this.theme = theme;
        this.title = title;
        this.examType = examType;
        this.paperId = paperId;
        this.penSource = penSource;
        this.penSourceName = penSourceName;
    }


    @Override
    public String toString() {
        // Includes the transient grouping, month, formatter and scratch Date values, which print
        // in their own toString forms.
        return "BookData{" +
                "id=" + id +
                ", workId='" + workId + '\'' +
                ", stuId='" + stuId + '\'' +
                ", bookPage='" + bookPage + '\'' +
                ", endTime='" + endTime + '\'' +
                ", pdf='" + pdf + '\'' +
                ", detail='" + detail + '\'' +
                ", addTime='" + addTime + '\'' +
                ", type=" + type +
                ", dotInfo='" + dotInfo + '\'' +
                ", pageInfo='" + pageInfo + '\'' +
                ", myStartTime=" + myStartTime +
                ", myEndTime=" + myEndTime +
                ", commitStatus=" + commitStatus +
                ", answerContent='" + answerContent + '\'' +
                ", subName='" + subName + '\'' +
                ", theme='" + theme + '\'' +
                ", title='" + title + '\'' +
                ", examType=" + examType +
                ", paperId=" + paperId +
                ", isGroup=" + isGroup +
                ", groupName='" + groupName + '\'' +
                ", month='" + month + '\'' +
                ", tempDate=" + tempDate +
                ", date=" + date +
                '}';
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
}
