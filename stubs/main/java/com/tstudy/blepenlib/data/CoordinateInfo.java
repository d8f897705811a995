/*
 * Stand-in for the Tstudy pen SDK (com.tstudy.blepenlib; not the real library): one point of the
 * pen stream. state is -26 pen down, -114 move, -25 pen up; offline points carry isOFFLine and the
 * progress of the offline transfer.
 */
package com.tstudy.blepenlib.data;

public class CoordinateInfo {
    public int state;
    public String pageAddress;
    public int coordX;
    public int coordY;
    public int coordForce;
    public int strokeNum;
    public long timeLong;
    public boolean isOFFLine;
    public int offLineDataAllSize;
    public int offLineDateCurrentSize;
}
