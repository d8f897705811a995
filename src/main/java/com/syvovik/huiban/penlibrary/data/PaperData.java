/*
 * Describes one paper: version, task and student ids, the page list, a correct_ group of page, x,
 * y, w, h and page number, extra work strings and a flag, a parent id, and a mark list.
 * PaperMarkBean groups ExamBean regions by page number. Each ExamBean holds x, y, w, h, an index
 * string and a mark flag. Constant.newMarkList holds PaperMarkBean items of this type. version and
 * more_work have getters but no setters, so these methods never change them from their defaults of
 * 0 and null.
 */
package com.syvovik.huiban.penlibrary.data;

import java.util.List;

public class PaperData {
    private int version; //笔种类别
    private String workId;//任务id
    private String studentId;
    //整个页码的数据
    private List<PaperPageData> paperPage;
    /**
     * These five ints are stored independently; nothing here checks them against one another or
     * against correct_pageNum.
     */
    private int correct_page;
    private int correct_x;
    private int correct_y;
    private int correct_w;
    private int correct_h;
    private String correct_pageNum;
    /**
     * more_work can only be read, while more_work1 can be read and set. bmore_work is a separate
     * flag, and nothing here ties it to either string.
     */
    private String more_work;
    private String more_work1;

    private boolean bmore_work;
    /**
     * Unlike the other fields, its name starts with a capital letter, but its accessors are still
     * getParentId and setParentId.
     */
    private String ParentId;
    /**
     * Null until setPaperMark is called.
     */
    private List<PaperMarkBean> paperMark;


    public int getVersion() {
        return version;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public List<PaperPageData> getPaperPage() {
        return paperPage;
    }

    public void setPaperPage(List<PaperPageData> paperPage) {
        this.paperPage = paperPage;
    }

    public int getCorrect_page() {
        return correct_page;
    }

    public void setCorrect_page(int correct_page) {
        this.correct_page = correct_page;
    }

    public int getCorrect_x() {
        return correct_x;
    }

    public void setCorrect_x(int correct_x) {
        this.correct_x = correct_x;
    }

    public int getCorrect_y() {
        return correct_y;
    }

    public void setCorrect_y(int correct_y) {
        this.correct_y = correct_y;
    }

    public int getCorrect_w() {
        return correct_w;
    }

    public void setCorrect_w(int correct_w) {
        this.correct_w = correct_w;
    }

    public int getCorrect_h() {
        return correct_h;
    }

    public void setCorrect_h(int correct_h) {
        this.correct_h = correct_h;
    }

    public String getCorrect_pageNum() {
        return correct_pageNum;
    }

    public void setCorrect_pageNum(String correct_pageNum) {
        this.correct_pageNum = correct_pageNum;
    }

    public String getMore_work() {
        return more_work;
    }

    public String getMore_work1() {
        return more_work1;
    }

    public void setMore_work1(String more_work1) {
        this.more_work1 = more_work1;
    }

    public void setBmore_work(boolean bmore_work) {
        this.bmore_work = bmore_work;
    }

    public boolean isBmore_work() {
        return bmore_work;
    }

    public String getParentId() {
        return ParentId;
    }

    public void setParentId(String parentId) {
        ParentId = parentId;
    }

    public List<PaperMarkBean> getPaperMark() {
        return paperMark;
    }

    public void setPaperMark(List<PaperMarkBean> paperMark) {
        this.paperMark = paperMark;
    }

    /**
     * Marking regions for the page identified by pageNum; the exam list can only be replaced as a
     * whole, through setExam.
     */
    public static class PaperMarkBean {
        private String pageNum;
        private List<ExamBean> exam;

        public PaperMarkBean() {
        }

        public PaperMarkBean(String pageNum, List<ExamBean> exam) {
            this.pageNum = pageNum;
            this.exam = exam;
        }

        public List<ExamBean> getExam() {
            return exam;
        }

        public void setExam(List<ExamBean> exam) {
            this.exam = exam;
        }

        public String getPageNum() {
            return pageNum;
        }

        public void setPageNum(String pageNum) {
            this.pageNum = pageNum;
        }

        /**
         * Has no no-argument constructor, so every instance is built with all six values. After
         * that only mark can change, because the other fields have no setters.
         */
        public static class ExamBean {
            private int x;
            private int y;
            private int w;
            private int h;
            private String index;
            private boolean mark;

            public ExamBean(int x, int y, int w, int h, String index, boolean mark) {
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
                this.index = index;
                this.mark = mark;
            }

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

            public String getIndex() {
                return index;
            }

            public boolean isMark() {
                return mark;
            }

            /**
             * The only setter. It changes this object in place, so every list holding the same
             * ExamBean sees the new mark value.
             */
            public void setMark(boolean mark) {
                this.mark = mark;
            }
        }
    }
}
