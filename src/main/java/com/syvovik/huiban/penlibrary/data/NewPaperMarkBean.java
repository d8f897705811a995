/*
 * Plain holder for a paper layout parsed from JSON: paperMark lists pages, each with lesson areas
 * and commit boxes, and workInfo lists lessons with their marking boxes. No class here has setters
 * or constructors with arguments, so values come only from JSON deserialisation; Info_Converter
 * reads Info with Gson this way. A key absent from the JSON leaves its field null or zero.
 */
package com.syvovik.huiban.penlibrary.data;

import com.syvovik.huiban.penlibrary.db.bean.TeacherMarkArea;

import java.util.List;

/**
 * Layout of a 7.0 paper, read from the JSON at PaperData.more_work: per page the lesson areas and
 * commit boxes, and per lesson its marking boxes.
 */
public class NewPaperMarkBean {
    /**
     * One entry per page; the page number is kept as text, not as a number.
     */
    private List<PaperMark> paperMark;
    private List<WorkInfo> workInfo;

    public List<PaperMark> getPaperMark() {
        return paperMark;
    }

    public List<WorkInfo> getWorkInfo() {
        return workInfo;
    }

    public static class PaperMark {
        private String pageNum;
        private Info info;

        public String getPageNum() {
            return pageNum;
        }

        public Info getInfo() {
            return info;
        }

        public static class Info {
            private List<Area> area;//课时区域
            private List<Cmt_area> cmt_area;//提交区域

            public List<Area> getArea() {
                return area;
            }

            public List<Cmt_area> getCmt_area() {
                return cmt_area;
            }

            public static class Area {
                /**
                 * Under Gson's default naming each field name is its JSON key, so names such as
                 * strart_h must keep their exact spelling or the value stays zero.
                 */
                private String workId;
                private int strart_h;
                private int end_h;

                public String getWorkId() {
                    return workId;
                }

                public int getStrart_h() {
                    return strart_h;
                }

                public int getEnd_h() {
                    return end_h;
                }
            }

            /**
             * Carries the same workId field as Area and WorkInfo, which is the value a commit box
             * can be matched on.
             */
            public static class Cmt_area {
                private String workId;
                private int correct_x;
                private int correct_y;
                private int correct_w;
                private int correct_h;

                public String getWorkId() {
                    return workId;
                }

                public int getCorrect_x() {
                    return correct_x;
                }

                public int getCorrect_y() {
                    return correct_y;
                }

                public int getCorrect_w() {
                    return correct_w;
                }

                public int getCorrect_h() {
                    return correct_h;
                }
            }
        }
    }

    /**
     * parentId ties the lesson to its parent lesson, and mark holds its marking boxes as
     * TeacherMarkArea, the same type NewWorkInfo stores.
     */
    public static class WorkInfo {
        private String workId;
        private String parentId;
        private String name;
        private List<TeacherMarkArea> mark;

        public String getWorkId() {
            return workId;
        }

        public String getParentId() {
            return parentId;
        }

        public String getName() {
            return name;
        }

        public List<TeacherMarkArea> getMark() {
            return mark;
        }
    }
}
