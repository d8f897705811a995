/*
 * One page: a page int, a pageNum string and the list of topics on it. All three are plain
 * settable fields with no checks, and the list is null until set.
 */
package com.syvovik.huiban.penlibrary.data;

import java.util.List;

public class PaperPageData {
    private int page;//题目次数
    private String pageNum;//页码和簇节点
    //一张页码不止一道题
    private List<PaperTopicData> paper;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<PaperTopicData> getPaper() {
        return paper;
    }

    public void setPaper(List<PaperTopicData> paper) {
        this.paper = paper;
    }

    public String getPageNum() {
        return pageNum;
    }

    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }
}
