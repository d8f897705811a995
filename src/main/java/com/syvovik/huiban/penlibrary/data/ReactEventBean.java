/*
 * Event for the React side made of an event name, a type code from the constants below, and an
 * optional extra string.
 */
package com.syvovik.huiban.penlibrary.data;

/**
 * 与react沟通的数据
 */
public class ReactEventBean {
    public  final static int WEIPIYUE=1;//未批阅
    public  final static int PIYUEING=2;//批阅中
    public  final static int PIYUE_WC=3;//批阅完成
    public  final static int PIYUE_ERROR_4=4;//非原生客户端剔除流程
    public  final static int PIYUE_ERROR_5=5;//用户已删除剔除流程(图书平台独有)
    public  final static int PIYUE_ERROR6=6;//更换学生未读完成剔除流程
    public  final static int PIYUE_ERROR7=7;//更换班级未读完成剔除流程
    public  final static int PIYUE_PROGRESS=8;//批阅进度
    public  final static int PIYUE_UNFINISHED_SWIRCH_STUDENT=9;//图书批阅界面换学生
    public  final static int PIYUE_TO_READ=9;//进入看分数界面
    private String eventString;
    private int type;
    /**
     * Free-form extra text; it stays null unless the three-argument constructor or setString sets
     * it.
     */
    private String string;
    /**
     * Leaves string null; use the three-argument constructor when the receiver needs extra text.
     */
    public ReactEventBean(String eventString, int type) {
        this.eventString = eventString;
        this.type = type;
    }

    public ReactEventBean(String eventString, int type, String string) {
        this.eventString = eventString;
        this.type = type;
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public String getEventString() {
        return eventString;
    }

    public void setEventString(String eventString) {
        this.eventString = eventString;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
