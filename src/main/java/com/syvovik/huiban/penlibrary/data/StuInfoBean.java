package com.syvovik.huiban.penlibrary.data;

import com.syvovik.retrofitlibrary.bean.ResultBean;

/**
 * Answer of getStuIdentifyCodeDetailFind: the student whose box on the class page was written on.
 */
public class StuInfoBean extends ResultBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String stuId;//学生id
        private String name;//学生姓名

        public String getStuId() {
            return stuId;
        }

        public String getName() {
            return name;
        }
    }
}
