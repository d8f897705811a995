/*
 * Row model for one lesson of a paper for one student: lesson and parent ids, name, update time,
 * commit status and the marking boxes. The nested MarkConverter stores the box list as one JSON
 * text column with the shared Gson and reads it back. Fields are copied in and out without checks,
 * and commitStatus uses the four codes in its field comment.
 */
package com.syvovik.huiban.penlibrary.db.bean;

import com.google.gson.reflect.TypeToken;
import com.syvovik.huiban.penlibrary.PenLibraryInit;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.util.List;

/**
 * One lesson of a 7.0 paper for a student: its marking boxes and its commit status.
 */
public class NewWorkInfo {
    /**
     * A Long rather than a long, so the id can be null, which is distinct from zero.
     */
    private Long id;
    private String workId_parentId;//同一学生内唯一
    private String parentId;//大课 id
    private String stuId;
    private String workId;
    private String name;//课时名称
    private long month;//更新时间
    private List<TeacherMarkArea> mark;//批阅区域
    /**
     * Nothing here checks the range; a value outside 1 to 4 is stored as given.
     */
    private int commitStatus;//1 未提交 2 提交中 3 提交失败 4 已提交
    private String addTime;
    private int penSource;

    public NewWorkInfo() {
    }

    /**
     * Sets all eleven fields in declaration order; mark is kept as the same list object, not
     * copied.
     */
    public NewWorkInfo(Long id, String workId_parentId, String parentId, String stuId, String workId, String name,
            long month, List<TeacherMarkArea> mark, int commitStatus, String addTime, int penSource) {
        this.id = id;
        this.workId_parentId = workId_parentId;
        this.parentId = parentId;
        this.stuId = stuId;
        this.workId = workId;
        this.name = name;
        this.month = month;
        this.mark = mark;
        this.commitStatus = commitStatus;
        this.addTime = addTime;
        this.penSource = penSource;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWorkId_parentId() {
        return workId_parentId;
    }

    public void setWorkId_parentId(String workId_parentId) {
        this.workId_parentId = workId_parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getStuId() {
        return stuId;
    }

    public void setStuId(String stuId) {
        this.stuId = stuId;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMonth() {
        return month;
    }

    public void setMonth(long month) {
        this.month = month;
    }

    /**
     * Returns the live list, so setting a box's mark flag through it changes this object's data
     * directly.
     */
    public List<TeacherMarkArea> getMark() {
        return mark;
    }

    public void setMark(List<TeacherMarkArea> mark) {
        this.mark = mark;
    }

    public int getCommitStatus() {
        return commitStatus;
    }

    public void setCommitStatus(int commitStatus) {
        this.commitStatus = commitStatus;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public int getPenSource() {
        return penSource;
    }

    public void setPenSource(int penSource) {
        this.penSource = penSource;
    }

    /**
     * Stores the marking boxes as JSON text.
     */
    public static class MarkConverter implements PropertyConverter<List<TeacherMarkArea>, String> {

        @Override
        public List<TeacherMarkArea> convertToEntityProperty(String databaseValue) {
            // The TypeToken keeps the List<TeacherMarkArea> element type past erasure; with a
            // plain List.class Gson would build maps instead of TeacherMarkArea objects.
            return PenLibraryInit.getGson().fromJson(databaseValue, new TypeToken<List<TeacherMarkArea>>() {
            }.getType());
        }

        @Override
        public String convertToDatabaseValue(List<TeacherMarkArea> entityProperty) {
            // A null list is written as the text null, which reads back as a null list.
            return PenLibraryInit.getGson().toJson(entityProperty);
        }
    }
}
