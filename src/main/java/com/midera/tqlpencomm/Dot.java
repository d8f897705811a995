package com.midera.tqlpencomm;

/**
 * One point of a pen stroke: the paper address (section, owner, book, page), the position in
 * whole units plus hundredths (fx, fy), force, angle and time in ms since 2010-01-01.
 */
public class Dot {
    public enum DotType {
        PEN_DOWN, PEN_MOVE, PEN_UP
    }

    public int Counter;
    public int SectionID;
    public int OwnerID;
    public int BookID;
    public int PageID;
    public int x;
    public int y;
    public int fx;
    public int fy;
    public int force;
    public int angle;
    public int color;
    public float ab_x;
    public float ab_y;
    public long timelong;
    public DotType type;

    @Override
    public String toString() {
        return "Dot{" + type + " SID=" + SectionID + " OID=" + OwnerID + " BID=" + BookID + " PID=" + PageID
                + " x=" + x + "." + fx + " y=" + y + "." + fy + " force=" + force + " angle=" + angle
                + " counter=" + Counter + " time=" + timelong + "}";
    }
}
