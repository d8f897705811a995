/*
 * Holds the pen library's process-wide state in a lazily created singleton: the application, a
 * shared Gson, the database manager, the pen SDK helper and the listeners for pen notices and
 * events. The five-argument getInstance must run first, because its constructor points the HTTP
 * layer at the base URL and builds the database and pen helpers; the no-argument overload only
 * returns what that call made. initLoginBean has two paths: it either copies a JSON login into the
 * static Constant fields, starts the pen SDK and fetches the class review list, or, for an empty
 * response, clears the drawing, stored lists and those fields. getTeacherPiYueList stores the
 * fetched list, reports the outcome through the event callback and retries failed fetches.
 */
package com.syvovik.huiban.penlibrary;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.data.PenNotice;
import com.syvovik.huiban.penlibrary.data.ReactEventBean;
import com.syvovik.huiban.penlibrary.data.ResultTeacherClassBookPage;
import com.syvovik.huiban.penlibrary.db.DbManager;
import com.syvovik.huiban.penlibrary.db.bean.TeacherClassList;
import com.syvovik.huiban.penlibrary.util.DrawUtil;
import com.syvovik.huiban.penlibrary.util.OnEventCallBack;
import com.syvovik.huiban.penlibrary.util.OnNoticeListener;
import com.syvovik.huiban.penlibrary.util.OnPenListener;
import com.syvovik.huiban.penlibrary.util.PenInitUtils;
import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.internet.RetrofitService;
import com.syvovik.retrofitlibrary.utils.LogUtil;
import com.google.gson.Gson;
import com.tstudy.blepenlib.BlePenStreamManager;

import java.util.List;

public class PenLibraryInit {
    private static final String TAG = "PenLibraryInit";
    private static Application mApplication;
    private static Gson gson;
    private static PenLibraryInit penLibraryInit = null;
    private PenInitUtils penInitUtils;
    private OnPenListener onMPenListener;
    private OnNoticeListener onNoticeListener;
    private OnEventCallBack onEventCallBack;
    private static Activity mActivity;
    private DbManager dbManager;


    /**
     * mApplication is assigned first because DbManager.getInstance and setPenInitUtils both read
     * it.
     */
    private PenLibraryInit(Application application, String baseUrl, OnPenListener onPenListener, String egisVersion, int version) {
        mApplication = application;
        this.onMPenListener = onPenListener;
        dbManager = DbManager.getInstance(mApplication);
        UrlManage.setBASE_URL(baseUrl, egisVersion, version);
        gson = new Gson();
        setPenInitUtils();
    }

    /**
     * Repoints the HTTP layer at newUrl, passing fixed version arguments rather than the ones
     * given to the constructor.
     */
    public static void updateUrl(String newUrl) {
        UrlManage.setBASE_URL(newUrl, "1.0", 11);
        Log.e("PenLibraryInit", "setBASE_URL:" + newUrl);
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore every argument,
     * though SDK logging is still re-enabled on each call.
     */
    public static PenLibraryInit getInstance(Application application, String baseUrl, OnPenListener onPenListener, String egisVersion, int version) {
        BlePenStreamManager.getInstance().enableLog(true);
        if (penLibraryInit == null) {
            penLibraryInit = new PenLibraryInit(application, baseUrl, onPenListener, egisVersion, version);
        }
        return penLibraryInit;
    }

    /**
     * Returns null until the five-argument overload has run.
     */
    public static PenLibraryInit getInstance() {
        return penLibraryInit;
    }

    /**
     * Creates a Gson on demand, so callers still get one before the constructor has set the shared
     * instance.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public DbManager getDbManager() {
        return dbManager;
    }

    public static Application getmApplication() {
        return mApplication;
    }

    public static Activity getmActivity() {
        return mActivity;
    }

    /**
     * The stored activity is static and supplies the context for the toast in initLoginBean, so it
     * should be set before login.
     */
    public void setmActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Rebuilds the helper from the stored application and pen listener whenever the field is null.
     */
    public PenInitUtils getPenInitUtils() {
        if (penInitUtils == null) {
            setPenInitUtils();
        }
        return penInitUtils;
    }

    public void setPenInitUtils() {
        this.penInitUtils = PenInitUtils.getInstance(mApplication, onMPenListener);
    }

    public DrawUtil getDrawUtil() {
        return getPenInitUtils().getDrawUtil();
    }

    private void initSDK(int penType, byte[] img) {
        getPenInitUtils().initSDK(penType, img);
    }

    /**
     * A non-empty response is read as LoginBean JSON; an empty or null response is treated as a
     * logout.
     */
    public void initLoginBean(String response, byte[] img) {
        if (!TextUtils.isEmpty(response)) {
            LoginBean bean = gson.fromJson(response, LoginBean.class);
            Constant.userId = bean.getUserId();
            Constant.classId = bean.getClassId();
            Constant.schoolId = bean.getSchoolId();
            Constant.penMac = bean.getPenMac();
            // The login's penSource becomes Constant.penType, which selects the pen kind handed to
            // initSDK below.
            Constant.penType = bean.getPenSource();
            Log.e(TAG, "initLoginBean: " + Constant.penType);
            Constant.penSourceName = bean.getPenSourceName();
            //笔初始化
            initSDK(Constant.penType, img);
            // The review-list fetch needs a class id; without one, the user is only told to create
            // a class.
            if (!TextUtils.isEmpty(bean.getClassId())) {
                //获取当前班级批阅记录
                Log.e(TAG, "initLoginBean: " + bean.getClassId());
                getTeacherPiYueList(bean.getClassId());
            } else {
                Toast.makeText(getmActivity(), "当前账号未加入班级，请先创建班级！", Toast.LENGTH_LONG).show();
            }
        } else {
            // Logout path: clears the drawing, updates the stored book commit status and drops the
            // cached class list, then resets every Constant field, setting penType to -1 and the
            // retry counter to 0.
            DrawUtil drawUtil = PenLibraryInit.getInstance().getDrawUtil();
            if (drawUtil != null) {
                drawUtil.clearAll();
            }
            DbManager dbManager = PenLibraryInit.getInstance().getDbManager();
            if (dbManager != null) {
                dbManager.updateBookCommitStatus();
                dbManager.removeTeacherClassList();
            }
            Constant.userId = "";
            Constant.classId = "";
            Constant.schoolId = "";
            Constant.penMac = "";
            Constant.penType = -1;
            Constant.penSourceName = "";
            Constant.listCallNum = 0;
        }
    }

    public OnPenListener getOnMPenListener() {
        return onMPenListener;
    }

    public void setOnNoticeListener(OnNoticeListener onNoticeListener) {
        this.onNoticeListener = onNoticeListener;
    }

    public OnNoticeListener getOnNoticeListener() {
        return onNoticeListener;
    }

    public void setOnEventCallBack(OnEventCallBack onEventCallBack) {
        this.onEventCallBack = onEventCallBack;
    }

    public OnEventCallBack getOnEventCallBack() {
        return onEventCallBack;
    }

    /**
     * The notice is dropped silently when no listener has been set.
     */
    public void sendPenNotice(PenNotice notice) {
        if (onNoticeListener != null)
            onNoticeListener.onPenNotice(notice);
    }

    /**
     * Fetches the class book pages for classID. Constant.listCallNum counts retries and is shared
     * by both failure paths below, and only a successful fetch or a logout resets it to 0.
     */
    public synchronized void getTeacherPiYueList(String classID) {
        PenRequest.getInstanse().getClassBookPage(classID, new RetrofitService.CallResult<ResultTeacherClassBookPage>(ResultTeacherClassBookPage.class) {
            @Override
            protected void success(ResultTeacherClassBookPage data) {
                // On success the stored list is replaced wholesale: the old rows are removed
                // first, so an empty or null list leaves the table empty.
                if (data.isSuccess()) {
                    Constant.listCallNum = 0;
                    List<TeacherClassList> lists = data.getData();
                    PenLibraryInit.getInstance().getDbManager().removeTeacherClassList();
                    if (lists != null && lists.size() > 0) {
                        PenLibraryInit.getInstance().getDbManager().insertOrUpdateList(lists);
                    }
                    // Reads the table back only to log each stored row.
                    List<TeacherClassList> teacherClassLists = PenLibraryInit.getInstance().getDbManager().findAllTeacherClassList();
                    if (teacherClassLists != null && teacherClassLists.size() > 0) {
                        for (int i = 0; i < teacherClassLists.size(); i++) {
                            LogUtil.e(TAG, "----ID=" + teacherClassLists.get(i).getId());
                            LogUtil.e(TAG, "----getBookPage=" + teacherClassLists.get(i).getBookPage());
                            LogUtil.e(TAG, "----getClassId=" +teacherClassLists.get(i).getClassId());
                        }
                    }
                    PenLibraryInit.this.getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "班级学生信息获取成功！"));
                } else {
                    LogUtil.e(TAG, "---**-获取批阅名单页码失败" + data.getCode());
                    // Code 1004 reports that there are no students at once. Other failure codes
                    // retry while listCallNum is below 2: from 0 it goes to 1, then to 2, and at 2
                    // the no-students event is sent, so there are at most two retries.
                    if (!data.getCode().equals("1004")) {
                        LogUtil.e(TAG, "---**-获取批阅名单页码失败");
                        if (Constant.listCallNum < 2) {
                            Constant.listCallNum++;
                            getTeacherPiYueList(classID);
                        } else {
                            PenLibraryInit.this.getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "暂无班级学生信息！"));
                        }
                    } else {
                        PenLibraryInit.this.getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "暂无班级学生信息！"));
                    }

                }
            }

            @Override
            protected void error(String data) {
                Log.e(TAG, "error: " + "=====获取班级识别码失败=====" + data);
                // An error text that contains the no-data phrase ends the attempt. Otherwise
                // retries continue until listCallNum exceeds 2: at 0, 1 and 2 it retries, and at 3
                // the failure event is sent, so there are three retries from zero.
                if (data.contains("暂无数据")) {
                    PenLibraryInit.this.getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "暂无班级学生信息！"));
                } else {
                    if (Constant.listCallNum > 2) {
                        LogUtil.e(TAG, "---获取批阅名单页码失败-----:" + data);
                        PenLibraryInit.this.getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "获取班级学生名单失败！"));
                    } else {
                        Constant.listCallNum++;
                        getTeacherPiYueList(classID);
                    }
                }
            }
        });
    }

}
