/*
 * Response bean that adds a list of teacher class records to whatever fields ResultBean carries.
 */
package com.syvovik.huiban.penlibrary.data;

import com.syvovik.huiban.penlibrary.db.bean.TeacherClassList;
import com.syvovik.retrofitlibrary.bean.ResultBean;

import java.util.List;

public class ResultTeacherClassBookPage extends ResultBean {
	/**
	 * The setter stores the given list reference as is, without copying.
	 */
	private List<TeacherClassList> data;
	
	public List<TeacherClassList> getData() {
		return data;
	}
	public void setData(List<TeacherClassList> data) {
		this.data = data;
	}
}
