/*
 * Mutable record of one point reading: counter, section, owner, book and page ids, a long time
 * value, x, y, fx and fy, force, angle, a type label, the stuId and bookPage it belongs to, two
 * float values and a color. All fields are public, so direct field access and the getters and
 * setters reach the same storage. Three constructors cover the empty case, a full set without id
 * and a full set with id.
 */
package com.syvovik.huiban.penlibrary.db.bean;

public class DotInfo {
    /**
     * Nullable. The empty constructor and the one without id leave it null; only the constructor
     * with id or setId fill it.
     */
    public Long id;
    /**
     * The capitalised fields are assigned in the setters without this., because the lower-case
     * parameter names do not shadow them.
     */
    public int Counter;
    public int SectionID;
    public int OwnerID;
    public int BookID;
    public int PageID;
    public long timelong;
    public int x;
    public int y;
    public int fx;
    public int fy;
    public int force;
    public int angle;
    public String type;
    public String stuId;
    public String bookPage;
    public float ab_x;
    public float ab_y;
    /**
     * The field initializer runs before every constructor body, so this default survives only the
     * empty constructor; both full constructors replace it with their color argument.
     */
    public int color = 0xff000000;

    public void setCounter(int counter) {
        Counter = counter;
    }

    public void setSectionID(int sectionID) {
        SectionID = sectionID;
    }

    public void setOwnerID(int ownerID) {
        OwnerID = ownerID;
    }

    public void setBookID(int bookID) {
        BookID = bookID;
    }

    public void setPageID(int pageID) {
        PageID = pageID;
    }

    public void setTimelong(long timelong) {
        this.timelong = timelong;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setFx(int fx) {
        this.fx = fx;
    }

    public void setFy(int fy) {
        this.fy = fy;
    }

    public void setForce(int force) {
        this.force = force;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStuId(String stuId) {
        this.stuId = stuId;
    }

    public void setBookPage(String bookPage) {
        this.bookPage = bookPage;
    }

    public void setAb_x(float ab_x) {
        this.ab_x = ab_x;
    }

    public void setAb_y(float ab_y) {
        this.ab_y = ab_y;
    }

    public int getCounter() {
        return Counter;
    }

    public int getSectionID() {
        return SectionID;
    }

    public int getOwnerID() {
        return OwnerID;
    }

    public int getBookID() {
        return BookID;
    }

    public int getPageID() {
        return PageID;
    }

    public long getTimelong() {
        return timelong;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getFx() {
        return fx;
    }

    public int getFy() {
        return fy;
    }

    public int getForce() {
        return force;
    }

    public int getAngle() {
        return angle;
    }

    public String getType() {
        return type;
    }

    public String getStuId() {
        return stuId;
    }

    public String getBookPage() {
        return bookPage;
    }

    public float getAb_x() {
        return ab_x;
    }

    public float getAb_y() {
        return ab_y;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String toString() {
        // Prints color as a signed decimal int, so a value with the top bit set shows as negative;
        // the default 0xff000000 prints as -16777216.
        return "DotInfo{" +
                "id=" + id +
                ", Counter=" + Counter +
                ", SectionID=" + SectionID +
                ", OwnerID=" + OwnerID +
                ", BookID=" + BookID +
                ", PageID=" + PageID +
                ", timelong=" + timelong +
                ", x=" + x +
                ", y=" + y +
                ", fx=" + fx +
                ", fy=" + fy +
                ", force=" + force +
                ", angle=" + angle +
                ", type='" + type + '\'' +
                ", stuId='" + stuId + '\'' +
                ", bookPage='" + bookPage + '\'' +
                ", ab_x=" + ab_x +
                ", ab_y=" + ab_y +
                ", color=" + color +
                '}';
    }

    /**
     * Makes the same assignments as the constructor below except id, which stays null.
     */
    public DotInfo(int counter, int sectionID, int ownerID, int bookID, int pageID, long timelong, int x, int y, int fx, int fy, int force, int angle, String type, String stuId, String bookPage, float ab_x, float ab_y, int color) {
        Counter = counter;
        SectionID = sectionID;
        OwnerID = ownerID;
        BookID = bookID;
        PageID = pageID;
        this.timelong = timelong;
        this.x = x;
        this.y = y;
        this.fx = fx;
        this.fy = fy;
        this.force = force;
        this.angle = angle;
        this.type = type;
        this.stuId = stuId;
        this.bookPage = bookPage;
        this.ab_x = ab_x;
        this.ab_y = ab_y;
        this.color = color;
    }

    /**
     * Assigns every field, color included, so the declared default is overwritten even when the
     * caller passes 0.
     */
    public DotInfo(Long id, int counter, int sectionID, int ownerID, int bookID, int pageID, long timelong, int x, int y, int fx, int fy, int force, int angle, String type, String stuId, String bookPage, float ab_x, float ab_y, int color) {
        this.id = id;
        Counter = counter;
        SectionID = sectionID;
        OwnerID = ownerID;
        BookID = bookID;
        PageID = pageID;
        this.timelong = timelong;
        this.x = x;
        this.y = y;
        this.fx = fx;
        this.fy = fy;
        this.force = force;
        this.angle = angle;
        this.type = type;
        this.stuId = stuId;
        this.bookPage = bookPage;
        this.ab_x = ab_x;
        this.ab_y = ab_y;
        this.color = color;
    }

    public DotInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
