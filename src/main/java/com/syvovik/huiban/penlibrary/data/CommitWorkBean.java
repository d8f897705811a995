/*
 * Holds one work submission: user, task, class and year ids, a terminal code, a times count, a
 * trail string and answers grouped three ways. examAnswer holds WorkBean items directly.
 * ExamPaperAnswer groups WorkBean items under one exam paper id. WorkBookAnswer groups them under
 * one chapter id and title. The seven-argument constructor sets only the header values, so trail,
 * prepareId and all three answer lists keep their defaults (null or 0) until their setters are
 * called.
 */
package com.syvovik.huiban.penlibrary.data;

import java.util.List;

public class CommitWorkBean {

    /**
     * A terminal code that callers can pass as the terminal argument. Because it is static and not
     * final, it is shared and can be reassigned.
     */
    public static int TERMINAL_PEN = 7;
    /**
     * Set only through setTrail; no constructor takes it.
     */
    private String trail;
    private String userName;
    private String userId;
    private String workId;
    private int terminal;
    /**
     * Stays 0 unless setPrepareId is called, since the constructor has no parameter for it.
     */
    private int prepareId;
    private String classId;
    private int times;
    /**
     * All three answer lists are null until set, so readers must handle null as well as empty.
     */
    private List<WorkBean> examAnswer;
    private List<ExamPaperAnswer> examPaperAnswer;
    private List<WorkBookAnswer> workBookAnswer;
    private String yearId;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public int getPrepareId() {
        return prepareId;
    }

    public void setPrepareId(int prepareId) {
        this.prepareId = prepareId;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getYearId() {
        return yearId;
    }

    public void setYearId(String yearId) {
        this.yearId = yearId;
    }

    public int getTerminal() {
        return terminal;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }

    public String getTrail() {
        return trail;
    }

    public void setTrail(String trail) {
        this.trail = trail;
    }

    public List<WorkBean> getExamAnswer() {
        return examAnswer;
    }

    public void setExamAnswer(List<WorkBean> examAnswer) {
        this.examAnswer = examAnswer;
    }

    public List<ExamPaperAnswer> getExamPaperAnswer() {
        return examPaperAnswer;
    }

    public void setExamPaperAnswer(List<ExamPaperAnswer> examPaperAnswer) {
        this.examPaperAnswer = examPaperAnswer;
    }

    public List<WorkBookAnswer> getWorkBookAnswer() {
        return workBookAnswer;
    }

    public void setWorkBookAnswer(List<WorkBookAnswer> workBookAnswer) {
        this.workBookAnswer = workBookAnswer;
    }

    /**
     * times is the second argument and terminal the last. Both are ints, so swapping them still
     * compiles and silently stores the wrong values.
     */
    public CommitWorkBean(String classId, int times, String userName, String userId, String workId, String yearId, int terminal) {
        this.classId = classId;
        this.times = times;
        this.userName = userName;
        this.userId = userId;
        this.workId = workId;
        this.yearId = yearId;
        this.terminal = terminal;
    }

    /**
     * Leaves every field at its default, with the lists null, so the object can be filled through
     * setters.
     */
    public CommitWorkBean() {
    }

    /**
     * Groups the WorkBean answers that belong to one exam paper, identified by examPaperId.
     */
    public static class ExamPaperAnswer {
        private List<WorkBean> examPaperAnswer;
        private int examPaperId;

        public List<WorkBean> getExamPaperAnswer() {
            return examPaperAnswer;
        }

        public void setExamPaperAnswer(List<WorkBean> examPaperAnswer) {
            this.examPaperAnswer = examPaperAnswer;
        }

        public int getExamPaperId() {
            return examPaperId;
        }

        public void setExamPaperId(int examPaperId) {
            this.examPaperId = examPaperId;
        }

        public ExamPaperAnswer(List<WorkBean> examPaperAnswer, int examPaperId) {
            this.examPaperAnswer = examPaperAnswer;
            this.examPaperId = examPaperId;
        }

        public ExamPaperAnswer() {
        }
    }

    /**
     * One answer keyed by examId. stuAnswer is an Object whose concrete type is whatever the
     * creator stores, and type is a separate free-form string.
     */
    public static class WorkBean {
        private int examId;
        private Object stuAnswer;
        private String type;

        public int getExamId() {
            return examId;
        }

        public void setExamId(int examId) {
            this.examId = examId;
        }

        public Object getStuAnswer() {
            return stuAnswer;
        }

        public void setStuAnswer(Object stuAnswer) {
            this.stuAnswer = stuAnswer;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public WorkBean(int examId, Object stuAnswer, String type) {
            this.examId = examId;
            this.stuAnswer = stuAnswer;
            this.type = type;
        }

        public WorkBean() {
        }
    }

    /**
     * Groups WorkBean answers under one chapter id and a title.
     */
    public static class WorkBookAnswer {
        private List<WorkBean> workBookAnswer;
        private int workChapId;
        private String workBookTitle;

        public String getWorkBookTitle() {
            return workBookTitle;
        }

        public void setWorkBookTitle(String workBookTitle) {
            this.workBookTitle = workBookTitle;
        }

        public int getWorkChapId() {
            return workChapId;
        }

        public void setWorkChapId(int workChapId) {
            this.workChapId = workChapId;
        }

        public List<WorkBean> getWorkBookAnswer() {
            return workBookAnswer;
        }

        public void setWorkBookAnswer(List<WorkBean> workBookAnswer) {
            this.workBookAnswer = workBookAnswer;
        }

        /**
         * The int argument named workId is stored as workChapId. For example, new
         * WorkBookAnswer(list, 12, t) gives getWorkChapId() == 12.
         */
        public WorkBookAnswer(List<WorkBean> workBookAnswerList, int workId, String workBookTitle) {
            this.workBookAnswer = workBookAnswerList;
            this.workChapId = workId;
            this.workBookTitle = workBookTitle;
        }

        public WorkBookAnswer() {
        }
    }
}
