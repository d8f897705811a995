/*
 * Row model linking a class id to one book page, with an optional Long id; values are stored as
 * given, without checks.
 */
package com.syvovik.huiban.penlibrary.db.bean;

/**
 * A class page of the teacher (getClassBookPage): a stroke on bookPage picks a student.
 */
public class TeacherClassList {
    private Long id;
    private String bookPage;
    private String classId;

    public TeacherClassList() {
    }

    /**
     * Sets all three fields; id may be null since it is a Long.
     */
    public TeacherClassList(Long id, String bookPage, String classId) {
        this.id = id;
        this.bookPage = bookPage;
        this.classId = classId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBookPage() {
        return bookPage;
    }

    public void setBookPage(String bookPage) {
        this.bookPage = bookPage;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
}
