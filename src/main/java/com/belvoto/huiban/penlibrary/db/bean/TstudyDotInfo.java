/*
 * Mutable record of one sample: a state code, a page address, nX and nY, force, stroke number,
 * time, and the stuId and bookPage it belongs to. The fields are public, and nX, nY and nForce
 * also have getters and setters in two naming styles that all read and write the same fields.
 * Constructors come with and without id, and id stays null in the latter.
 */
package com.belvoto.huiban.penlibrary.db.bean;

public class TstudyDotInfo {
    public Long id;

    public int state;
    public String pageAddress;
    public int nX;
    public int nY;
    public int nForce;
    public int strokeNum;
    public long time;
    public String stuId;
    public String bookPage;

    /**
     * Codes to compare against state. setState and the constructors take any int, and an object
     * built with the empty constructor has state 0, which equals none of them.
     */
    public static final int PEN_DOWN = -26;
    public static final int PEN_MOVE = -114;
    public static final int PEN_UP = -25;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPageAddress() {
        return pageAddress;
    }

    public void setPageAddress(String pageAddress) {
        this.pageAddress = pageAddress;
    }

    public int getnX() {
        return nX;
    }

    public void setnX(int nX) {
        this.nX = nX;
    }

    public int getnY() {
        return nY;
    }

    public void setnY(int nY) {
        this.nY = nY;
    }

    public int getnForce() {
        return nForce;
    }

    public void setnForce(int nForce) {
        this.nForce = nForce;
    }

    public int getStrokeNum() {
        return strokeNum;
    }

    public void setStrokeNum(int strokeNum) {
        this.strokeNum = strokeNum;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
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

    @Override
    public String toString() {
        // Prints the fields in declaration order with pageAddress, stuId and bookPage in quotes; a
        // null string prints as null inside the quotes.
        return "TstudyDotInfo{" +
                "id=" + id +
                ", state=" + state +
                ", pageAddress='" + pageAddress + '\'' +
                ", nX=" + nX +
                ", nY=" + nY +
                ", nForce=" + nForce +
                ", strokeNum=" + strokeNum +
                ", time=" + time +
                ", stuId='" + stuId + '\'' +
                ", bookPage='" + bookPage + '\'' +
                '}';
    }

    /**
     * Second accessor pair for nX that shares the field with getnX and setnX, so a value written
     * through either pair reads back through both; NY and NForce below work the same way.
     */
    public int getNX() {
        return nX;
    }

    public void setNX(int nX) {
        this.nX = nX;
    }

    public int getNY() {
        return nY;
    }

    public void setNY(int nY) {
        this.nY = nY;
    }

    public int getNForce() {
        return nForce;
    }

    public void setNForce(int nForce) {
        this.nForce = nForce;
    }

    /**
     * Makes the same assignments as the constructor below except id, which stays null until setId
     * or a direct field write.
     */
    public TstudyDotInfo(int state, String pageAddress, int nX, int nY, int nForce, int strokeNum, long time, String stuId, String bookPage) {
        this.state = state;
        this.pageAddress = pageAddress;
        this.nX = nX;
        this.nY = nY;
        this.nForce = nForce;
        this.strokeNum = strokeNum;
        this.time = time;
        this.stuId = stuId;
        this.bookPage = bookPage;
    }

    public TstudyDotInfo(Long id, int state, String pageAddress, int nX, int nY, int nForce, int strokeNum, long time, String stuId, String bookPage) {
        this.id = id;
        this.state = state;
        this.pageAddress = pageAddress;
        this.nX = nX;
        this.nY = nY;
        this.nForce = nForce;
        this.strokeNum = strokeNum;
        this.time = time;
        this.stuId = stuId;
        this.bookPage = bookPage;
    }

    public TstudyDotInfo() {
    }
}
