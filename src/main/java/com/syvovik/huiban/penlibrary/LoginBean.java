/*
 * Plain holder for the login JSON that PenLibraryInit.initLoginBean parses with Gson; each field
 * is copied into a matching Constant field there.
 */
package com.syvovik.huiban.penlibrary;

public class LoginBean {

    private String schoolId;
    private String classId;
    /**
     * Used as the pen type: it is copied to Constant.penType and passed to the pen SDK
     * initialisation, and logout resets that copy to -1.
     */
    private int penSource;
    private String penSourceName;
    private String penMac;
    private String userId;

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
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

    public String getPenMac() {
        return penMac;
    }

    public void setPenMac(String penMac) {
        this.penMac = penMac;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
