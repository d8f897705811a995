package com.syvovik.huiban.penlibrary.data;

/**
 * One question on a page of a paper (PaperPageData.paper).
 */
public class PaperTopicData {
}
