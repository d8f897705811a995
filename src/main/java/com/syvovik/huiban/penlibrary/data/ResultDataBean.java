/*
 * Extends ResultBean with a BookData payload held in the protected data field, with a getter and a
 * setter.
 */
package com.syvovik.huiban.penlibrary.data;

import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.retrofitlibrary.bean.ResultBean;

public class ResultDataBean extends ResultBean {

   protected BookData data;

    public BookData getData() {
        return data;
    }

    public void setData(BookData data) {
        this.data = data;
    }
}
