package com.syvovik.huiban.penlibrary.db.bean;

import java.util.List;

/**
 * Marking boxes of one lesson on one page (7.0). Sent to RN as JSON, so the field names are the
 * JSON keys.
 */
public class TeacherMarkArea {
    private String pageNum;
    private List<TeaExam> teaExam;

    public String getPageNum() {
        return pageNum;
    }

    public List<TeaExam> getTeaExam() {
        return teaExam;
    }

    /**
     * One box in page-image pixels; mark is true once it has been marked.
     */
    public static class TeaExam {
        private int x;
        private int y;
        private int w;
        private int h;
        private boolean mark;

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }

        public boolean getMark() {
            return mark;
        }

        public void setMark(boolean mark) {
            this.mark = mark;
        }
    }
}
