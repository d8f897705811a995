/*
 * Holds one pen's record in three plain fields that are filled only by setters: the mac string,
 * and two ints that default to 0.
 */
package com.syvovik.huiban.penlibrary.data;

public class PenData {
    private String macNo;//笔mac地址
    private int days;//笔不用的天数
    private int workCnt;//正在进行的任务数量

    public String getMacNo() {
        return macNo;
    }

    public void setMacNo(String macNo) {
        this.macNo = macNo;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getWorkCnt() {
        return workCnt;
    }

    public void setWorkCnt(int workCnt) {
        this.workCnt = workCnt;
    }
}
