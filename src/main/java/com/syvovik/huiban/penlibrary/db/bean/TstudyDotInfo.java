/*
 * Holds one pen sample as a mutable bean: its state, page address, coordinates, force, stroke
 * number, time, stuId and book page. TstudyService builds one for each coordinate the pen reports
 * and passes it to the draw util's compareDot.
 */
package com.syvovik.huiban.penlibrary.db.bean;

public class TstudyDotInfo {
    /**
     * These are the values the state field carries; TstudyService compares incoming samples
     * against PEN_DOWN and PEN_UP to decide whether to overwrite the page address.
     */
    public static final int PEN_UP = -25;//笔抬起
    public static final int PEN_DOWN = -26;//笔落下
    public static final int PEN_MOVE = -114; //笔在移动
    /**
     * This is a boxed Long, so it stays null when no id is given, as with the constructor without
     * an id or the no-arg one.
     */
    public Long id;
    /**
     * Neither the setter nor the constructors check the value, so any int is stored as given.
     */
    public int state; //笔的状态 -25，笔抬起 //-26，笔落下 //-114，笔在移动
    public String pageAddress;
    public int nX;
    public int nY;
    public int nForce;
    public int strokeNum;
    public long time;
    public String stuId;
    public String bookPage;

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

    /**
     * The getnX/setnX pair and the getNX/setNX pair further down read and write the same field nX,
     * so a value set through one pair is always visible through the other; the same holds for nY
     * and nForce.
     */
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
        // String fields are printed inside single quotes, so a null field shows as 'null'.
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
     * This is the second accessor for nX.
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
     * This constructor leaves id null. TstudyService passes the same page address for both
     * pageAddress and bookPage here.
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

    /**
     * With no arguments, id and all String fields are null and all numeric fields are 0.
     */
    public TstudyDotInfo() {
    }
}
