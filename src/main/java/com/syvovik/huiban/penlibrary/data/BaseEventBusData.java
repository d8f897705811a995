/*
 * Pairs a className tag with an untyped content payload for an event message. HLEARNING_WORKLIST
 * is one predefined tag value.
 */
package com.syvovik.huiban.penlibrary.data;

/**
 *
 * 沟通原生数据发送类(react沟通)
 */
public class BaseEventBusData {
    //发送给逻辑数据
    public static final String HLEARNING_WORKLIST="HLEARNING_WORKLIST";
    private String className;
    /**
     * Typed as Object, so the receiver has to cast it to whatever type the sender stored.
     */
    private Object content;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public BaseEventBusData(String className, Object content) {
        this.className = className;
        this.content = content;
    }

    public BaseEventBusData() {
    }
}
