package com.syvovik.huiban.penlibrary.data;

/**
 * One option of a paper, carried by EventBookData.
 */
public class PaperOptionData {
}
