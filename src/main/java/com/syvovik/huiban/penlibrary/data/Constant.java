/*
 * Process-wide settings kept in public static fields. Any class reads and writes them directly,
 * with no locking and no saving, so values last only while the process lives and the last writer
 * wins.
 */
package com.syvovik.huiban.penlibrary.data;

import java.util.ArrayList;
import java.util.List;

public class Constant {
    public static String yearId;//年份id
    public static String schoolId;//学校id
    /**
     * Stays -1 until assigned. PenRequest sends this value as penSource.
     */
    public static int penType = -1;//笔种类型
    public static String classId = "";//班级id
    public static String penRealMac = "";//准确mac地址
    public static String penMac = "";//新接口使用的mac地址
    public static String penSourceName = "TQL";//看你笔连接哪一个来判断，TQL和TSD
    public static String userId = "";//用户id
    public static String stuId = "";//学生id
    public static String stuName = "";//学生name
    public static List<PaperData.PaperMarkBean> newMarkList = new ArrayList<>();//批阅的试卷数据
    public static int listCallNum;//批阅多少做完方可提交
    public static boolean manualSubmission = false;//是否手动提交
    public static boolean isUnFinished = false;//成绩打开是否审核未完成的试卷
}
