/*
 * Mutable holder for one point made of six values, with a full constructor and an empty one for
 * filling through setters; each getter and setter pair maps directly onto one field.
 */
package com.syvovik.huiban.penlibrary.db.bean;

public class DotBean {
    private String bP;
    private float nX;
    private float nY;
    private int fc;
    private int st;
    private long tm;


    /**
     * The nX and nY arguments arrive as int and are widened to float, so this constructor only
     * yields whole numbers there; setnX and setnY accept fractional values.
     */
    public DotBean(String bP, int nX, int nY, int fc, int st, long tm) {
        this.bP = bP;
        this.nX = nX;
        this.nY = nY;
        this.fc = fc;
        this.st = st;
        this.tm = tm;
    }

    public DotBean() {
    }

    public String getbP() {
        return bP;
    }

    public void setbP(String bP) {
        this.bP = bP;
    }

    public float getnX() {
        return nX;
    }

    public void setnX(float nX) {
        this.nX = nX;
    }

    public float getnY() {
        return nY;
    }

    public void setnY(float nY) {
        this.nY = nY;
    }

    public int getFc() {
        return fc;
    }

    public void setFc(int fc) {
        this.fc = fc;
    }

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public long getTm() {
        return tm;
    }

    public void setTm(long tm) {
        this.tm = tm;
    }

    @Override
    public String toString() {
        return "DotBean{" +
                ", bP='" + bP + '\'' +
                ", nX=" + nX +
                ", nY=" + nY +
                ", fc=" + fc +
                ", st=" + st +
                ", tm=" + tm +
                '}';
    }
}
