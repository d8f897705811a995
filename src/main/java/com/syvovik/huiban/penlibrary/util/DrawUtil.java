/*
 * Abstract base shared by pen-specific drawers, typed by each pen's own drawing object and dot
 * type: subclasses supply drawing, dot comparison, finish detection and database processing, while
 * this class holds per-page canvas maps and the shared coordinate conversion, paper lookup,
 * stroke-area checks and upload code. Paper info is requested per page through PenRequest, cached
 * through the DbManager, and pushed to the UI as ReactEventBean events. A box or area counts as
 * hit once three converted points fall inside it. Two submission chains exist: commitTrail →
 * commit for BookData rows, and assemblyDataAndCommit_V7 → commitTrail_V7 → commitWork_V7 for
 * version-7 pages. Both zip a trail file, upload it, then send the returned URL with the work.
 * Most lookups read global fields in Constant (stuId, userId, stuName, newMarkList), so results
 * depend on which student is currently selected.
 */
package com.syvovik.huiban.penlibrary.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.PenRequest;
import com.syvovik.huiban.penlibrary.R;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.data.NewPaperMarkBean;
import com.syvovik.huiban.penlibrary.data.PaperData;
import com.syvovik.huiban.penlibrary.data.PenNotice;
import com.syvovik.huiban.penlibrary.data.ReactEventBean;
import com.syvovik.huiban.penlibrary.data.ResultDataBean;
import com.syvovik.huiban.penlibrary.data.StuInfoBean;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.DotBean;
import com.syvovik.huiban.penlibrary.db.bean.DotInfo;
import com.syvovik.huiban.penlibrary.db.bean.NewTsdBookData;
import com.syvovik.huiban.penlibrary.db.bean.NewWorkInfo;
import com.syvovik.huiban.penlibrary.db.bean.RecordBookData;
import com.syvovik.huiban.penlibrary.db.bean.TeacherMarkArea;
import com.syvovik.huiban.penlibrary.db.bean.TstudyDotInfo;
import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.bean.ImageUploadResult;
import com.syvovik.retrofitlibrary.bean.ResultBean;
import com.syvovik.retrofitlibrary.internet.RetrofitService;
import com.syvovik.retrofitlibrary.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 绘制、数据库保存、数据提交工具类
 *
 * @param <Draw> 各个笔的自己画笔对象
 * @param <Dot>  各个笔的自己笔迹对象
 */
public abstract class DrawUtil<Draw, Dot> {

    /**
     * Static, so one context is shared by every pen subclass. The commit paths read resource
     * strings and file locations through it, so it must be set before any submission runs.
     */
    protected static Context mContext;
    /**
     * Resolved at runtime from the concrete subclass, so log lines carry the pen-specific class
     * name rather than DrawUtil.
     */
    protected final String TAG = getClass().getSimpleName();

    public void init() {
        getStartPath();
    }

    /**
     * 存放当前笔的书页
     */
    protected Map<String, Draw> endDrawViewMap = new HashMap<>();
    /**
     * 存放当前笔的已经画完的书页
     */
    protected Map<String, Draw> drawViewMap = new HashMap<>();
    /**
     * 实时笔迹的比较
     */
    protected Map<String, List<Dot>> currentCompareMap = new HashMap<>();
    protected Thread finishThreadListener;
    /**
     * 汇知点容器
     */
    protected List<TstudyDotInfo> rcList = new ArrayList<>();

    public abstract void assemblyDataAndCommit(String workId, String bookPage, boolean isOffline);

    protected List<TstudyDotInfo> tstudyDotInfoList = new ArrayList<>();
    protected List<TstudyDotInfo> tstudyToleranceDotInfos = new ArrayList<>();

    /**
     * 绘制点
     */
    protected abstract void drawDot(final Dot item, int penType);

    public abstract void compareDot(final Dot item, boolean isOffline);

    protected abstract boolean matchFinishDot(List<Dot> dotList, String bookPage, String stuId, boolean isOffline);

    /**
     * 笔数据的处理
     *
     * @param list
     * @param bookPage
     */
    protected abstract void dotManager(List<Dot> list, String bookPage, boolean isOffline);

    public abstract void sqlProcess(String bookPage, boolean isGlobalReconnect);

    private String startPath = UrlManage.PREVIEW_URL;

    protected List<Dot> tqlRcList = new ArrayList<>();

    /**
     * These two fields only hold references assigned in getTsdBookData. Each ends up pointing
     * either at Constant.newMarkList or at the paper's own mark list; the lists are not copied.
     */
    private List<PaperData.PaperMarkBean> longerMarkList = new ArrayList<>();
    private List<PaperData.PaperMarkBean> shorterMarkList = new ArrayList<>();

    /**
     * 汇知点坐标转换为试卷图片坐标
     *
     * @param item
     * @param penType
     * @return
     */
    public float[] changeDrawDot(TstudyDotInfo item, int penType) {
        // The target image size comes from the static per-pen table below, not from getViewXY, so
        // the configured view size does not affect this conversion.
        int[] drawXY = getDrawHuiZhiXYMap(penType);
        // Seeded with the raw coordinates only to get a two-element array; both entries are
        // replaced with scaled values before returning.
        float[] xyDots = {item.nX, item.nY};
        float scaleX;
        float scaleY;
        // 横向试卷与纵向试卷使用不同的缩放比例
        if (drawXY[0] > drawXY[1]) {
            scaleX = drawXY[0] / 7920.0f;
            scaleY = drawXY[1] / 5600.0f;
        } else {
            scaleX = drawXY[0] / 5600.0f;
            scaleY = drawXY[1] / 7920.0f;
        }
        xyDots[0] = item.nX * scaleX;
        xyDots[1] = item.nY * scaleY;
        return xyDots;
    }

    /**
     * 图片分割与坐标转换
     *
     * @param itemX
     * @param itemY
     * @return
     */
    public float[] changeDrawDot(int itemX, int itemY) {
        // Fixed scale factors independent of pen type. Example: (7930, 11100) becomes (842, 1190),
        // and (3965, 5550) becomes (421, 595). getStuIdentifyCodeDetailFind truncates the result
        // to ints before querying the server.
        float[] xyDots = new float[2];
        xyDots[0] = itemX;
        xyDots[1] = itemY;
        xyDots[0] *= (842 / 7930f);
        xyDots[1] *= (1190 / 11100f);
        return xyDots;
    }

    /**
     * 获取初始值坐标
     *
     * @param penType
     * @return
     */
    public static int[] getDrawHuiZhiXYMap(int penType) {
        // Returns a new array on each call, so callers may change it freely. Pen types 1 and 3
        // both get {1240,1754}; every other type, including 0 and unknown values, falls back to
        // {595,842}.
        int[] size = new int[]{595, 842};
        int[] lmx = new int[]{1240, 1754};
        int[] nmx = new int[]{1240, 1754};
        switch (penType) {
            case 1:
                size = lmx;
                break;

            case 3:
                size = nmx;
                break;
        }
        return size;
    }

    /**
     * 坐标转换，根据各个笔的坐标转换为公共坐标
     *
     * @param item
     * @return
     */
    private float[] tqlGetDotXY(DotInfo item) {
        // Joins the whole coordinate with its fractional part, given in hundredths. Example: x =
        // 120 and fx = 45 give 120.45. setDotInfo uses this to turn DotInfo dots into the common
        // single-float form stored in the trail.
        return new float[]{item.x + (float) ((float) item.fx / 100.0),
                item.y + (float) ((float) item.fy / 100.0)};
    }

    private void getStartPath() {

    }

    /**
     * 移除当前书页的画布
     *
     * @param key
     */
    public void clearDrawView(String key) {
        if (drawViewMap.containsKey(key)) {
            drawViewMap.remove(key);
        }

    }

    /**
     * commit removes the entry keyed stuId + "-" + bookPage after every server response,
     * successful or not, so pages only stay in this map while a submission is pending.
     */
    public void clearEndDrawView(String key) {
        if (endDrawViewMap.containsKey(key)) {
            endDrawViewMap.remove(key);
        }
    }

    /**
     * 清除所有的绘制界面
     */
    public void clearAll() {
        // The maps are created at declaration but are not final, so the null checks guard against
        // a subclass replacing them with null.
        if (endDrawViewMap != null) {
            endDrawViewMap.clear();
        }
        if (drawViewMap != null) {
            drawViewMap.clear();
        }
    }

    /**
     * 获取试卷的大小
     *
     * @param penType
     * @return
     */
    public int[] getViewXY(int penType) {
        // Looks up the per-pen size configured in PenInitUtils. A pen type with no entry gets
        // {1240,1754}, the same size getDrawHuiZhiXYMap gives pen types 1 and 3.
        int[] drawXY = PenLibraryInit.getInstance().getPenInitUtils().getDrawXYMap().get(penType);
        if (drawXY == null) {
            drawXY = new int[]{1240, 1754};//默认值
        }

        return drawXY;
    }

    /**
     * 根据识别码坐标查询学生信息，切换当前批阅的学生
     *
     * @param itemX
     * @param itemY
     * @param identifyCode
     */
    public void getStuIdentifyCodeDetailFind(int itemX, int itemY, String identifyCode) {
        // A zero in either coordinate skips the lookup entirely: no request is made and no event
        // is sent.
        if (itemX != 0 && itemY != 0) {
            float[] xyDots = changeDrawDot(itemX, itemY);
            int x = (int) xyDots[0];
            int y = (int) xyDots[1];
            PenRequest.getInstanse().getStuIdentifyCodeDetailFind(Constant.schoolId, identifyCode, x, y, new RetrofitService.CallResult<StuInfoBean>(StuInfoBean.class) {
                @Override
                protected void success(StuInfoBean data) {
                    // The real-time comparison buffer is emptied on every response, including
                    // unsuccessful ones and the error callback. Strokes buffered before the lookup
                    // are therefore not compared against whichever student is current afterwards.
                    currentCompareMap.clear();
                    if (data.isSuccess()) {
                        Constant.newMarkList.clear();
                        // The switch notice only appears when a previous name exists and differs
                        // from the new one. The first selection, or re-selecting the same student,
                        // is silent.
                        if (!TextUtils.isEmpty(Constant.stuName) && !Constant.stuName.equals(data.getData().getName())) {
                            PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "您已从 " + Constant.stuName + "同学切换到批阅" + data.getData().getName() + "同学"));
                        }
                        // Every later database lookup in this class is keyed by Constant.stuId, so
                        // from here on all page rows, work infos and uploads belong to the newly
                        // selected student.
                        Constant.stuId = "" + data.getData().getStuId();
                        Constant.stuName = data.getData().getName();
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSendStuName", 2, Constant.stuName));
                        // An empty progress payload follows the cleared newMarkList, so the UI's
                        // marking progress resets for the new student.
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventPiYueJson", ReactEventBean.PIYUE_PROGRESS, ""));
                    }
                }

                @Override
                protected void error(String message) {
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "选择学生失败"));
                    currentCompareMap.clear();
                }
            });
        }
    }

    //根据stuid查询数据库当前模拟数据
    public BookData searchData(String stuId, String bookPage) {
        // Reads the cached BookData row for this student and page. getBookData and getTsdBookData
        // create and request a row when this returns null.
        return PenLibraryInit.getInstance().getDbManager().findByBookId(stuId, bookPage);
    }
    /**
     * Version-7 counterpart of searchData: reads the NewTsdBookData row for this page and student.
     */
    public NewTsdBookData searchTsdBookData(String stuId, String bookPage) {
        return PenLibraryInit.getInstance().getDbManager().findByBookPageAndStuId(stuId, bookPage);
    }
    /*******************************************************************7.0********************************************/
    /**
     * 7.0
     * 查询书页对应的试卷信息，本地没有时请求服务器
     * @param dotInfoList
     * @param bookPage
     * @param pageSize
     * @return
     */
    public NewTsdBookData getTsdBookData_parV7(List<TstudyDotInfo> dotInfoList, String bookPage, int pageSize) {
        // 7.0 以书页为单位存储笔迹信息,进行试卷的讲义信息实时追踪
        NewTsdBookData tsdBookData = PenLibraryInit.getInstance().getDbManager().findByBookPageAndStuId(Constant.stuId, bookPage);
        Log.e(TAG, "getTsdBookData_parV7: 查询指定页信息： " + PenLibraryInit.getGson().toJson(tsdBookData));
        // With no cached row the server request is only started and this call returns null. The
        // rows appear later, once getPageJsonInfo_V7 stores them, so callers must cope with null
        // and look the page up again on later strokes.
        if (tsdBookData == null) {
            request_v7(dotInfoList, Constant.stuId, bookPage, pageSize);
        }
        return tsdBookData;
    }


    /**
     * 7.0 的试卷信息信息获取
     * @param dotList
     * @param stuId
     * @param bookPage
     * @param pageSize
     */
    public synchronized void request_v7(List<TstudyDotInfo> dotList, String stuId, String bookPage, int pageSize) {
        // Both version-7 requests and the older request go through getPaveMainById. Only this path
        // hands the response to getPageJsonInfo_V7, which stores rows per area rather than one
        // BookData row.
        PenRequest.getInstanse().getPaveMainById(stuId, Constant.userId, bookPage, new RetrofitService.CallResult<ResultDataBean>(ResultDataBean.class) {
            @Override
            protected void success(ResultDataBean data) {
                if (data.isSuccess()) {
                    // 获取服务器详细讲义信息
                    BookData bookData = data.getData();
                    getPageJsonInfo_V7(dotList, bookPage, bookData, data);
                } else {
                    LogUtil.e(TAG, "---试卷请求失败---没卷子||已做完");
                    // Code "1004" sends its own message, and also a pen notice once pageSize is
                    // above 3. Code "1230" produces no message. Any other failure code is appended
                    // to a generic failure message.
                    if ("1004".equals(data.getCode())) {
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "非本人答题卡，请核对后作答！" + "-" + data.getCode()));
                        if (pageSize > 3) {
                            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(5, "非本人答题卡，请核对后作答" + "-" + data.getCode()));
                        }
                    } else if (!"1230".equals(data.getCode())) {
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "获取试卷信息失败！" + "-" + data.getCode()));
                    }
                }
            }

            @Override
            protected void error(String message) {
                // Any transport error also drops the in-memory mark list. The message text decides
                // which of the two UI strings is sent.
                Constant.newMarkList.clear();
                Log.e(TAG, "error: ---" + message);
                if(message.contains("暂无数据")) {
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "非本人答题卡，！"));
                } else {
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "获取试卷信息失败！"));
                }
            }
        });
    }

    public void getPageJsonInfo_V7(List<TstudyDotInfo> dotList, String bookPage,  BookData bookData, ResultDataBean data) {
        // The page's detail JSON carries the more_work address. Its response is the per-page,
        // per-area layout stored below.
        PaperData paperData = PenLibraryInit.getGson().fromJson(bookData.getDetail(), PaperData.class);
        String more_work = paperData.getMore_work();
        //  获取本次课的学科信息
        PenRequest.getInstanse().getUrlData(more_work, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // JSON数据处理
                    if (null != response && null != response.body()) {
                        // The body stream can only be read once. Any IOException from reading it
                        // is caught at the bottom of this callback and only logged.
                        String info = response.body().string();
                        NewPaperMarkBean bookInfo = PenLibraryInit.getGson().fromJson(info, NewPaperMarkBean.class);
                        // 首次缓存本次试卷的分页数据信息
                        List<NewPaperMarkBean.PaperMark> paperMarkList = bookInfo.getPaperMark();
                        List<NewTsdBookData> newTsdBookDataArrayList = new ArrayList<>();
                        // One NewTsdBookData row is built for each (page, area) pair, keyed as
                        // pageNum_workId. Example: page "12" with areas w1 and w2 gives rows
                        // "12_w1" and "12_w2", both flagged as multi-class because that page has
                        // two areas.
                        for (int i = 0; i < paperMarkList.size(); i++) {
                            NewPaperMarkBean.PaperMark paperMark = paperMarkList.get(i);
                            List<NewPaperMarkBean.PaperMark.Info.Area> areas = paperMark.getInfo().getArea();
                            if (null != areas) {
                                for (NewPaperMarkBean.PaperMark.Info.Area area : areas) {
                                    // With no parentId on the paper, each area's own workId stands
                                    // in. The WorkId_ParentId key then becomes, for example,
                                    // "w1_w1", matching the fallback used for work infos below.
                                    String tempParentId = paperData.getParentId();
                                    if (TextUtils.isEmpty(tempParentId)) {
                                        tempParentId = area.getWorkId();
                                    }
                                    NewTsdBookData bookData_temp = new NewTsdBookData();
                                    bookData_temp.setBook_Id(paperMark.getPageNum() + "_" + area.getWorkId());
                                    bookData_temp.setParentId(tempParentId);
                                    bookData_temp.setWorkId_ParentId(area.getWorkId() + "_" + tempParentId);
                                    bookData_temp.setStuId(Constant.stuId);
                                    bookData_temp.setWorkId(area.getWorkId());
                                    // A pen source of 0 from the server is stored as PENTYPE_TSD.
                                    // commitWork_V7 later sends this value with the upload.
                                    bookData_temp.setPenSource(bookData.getPenSource() == 0 ? PenInitUtils.PENTYPE_TSD : bookData.getPenSource());
                                    bookData_temp.setPenSourceName(Constant.penSourceName);
                                    bookData_temp.setEndTime(bookData.getEndTime());
                                    bookData_temp.setType(bookData.getType());
                                    bookData_temp.setTheme(bookData.getTheme());
                                    bookData_temp.setExamType(bookData.getExamType());
                                    bookData_temp.setTitle(bookData.getTitle());
                                    bookData_temp.setSubName(bookData.getSubName());
                                    bookData_temp.setAddTime(bookData.getAddTime());
                                    bookData_temp.setBookPage(paperMark.getPageNum());
                                    bookData_temp.setInfo(paperMark.getInfo());
                                    boolean is_MoreWork_Class = false;
                                    if (paperMark.getInfo().getArea().size() >= 2) {
                                        is_MoreWork_Class = true;
                                    }
                                    Log.e(TAG, "onResponse: ---插入数据库：" + is_MoreWork_Class);
                                    bookData_temp.setMoreClass(is_MoreWork_Class);

                                    newTsdBookDataArrayList.add(bookData_temp);
                                }
                            }
                        }
                        // All rows are written in a single transaction, replacing rows with the
                        // same key. An empty list skips the write but still triggers the failure
                        // message further down.
                        if(newTsdBookDataArrayList.size()!=0) PenLibraryInit.getInstance().getDbManager().getDaoSession().getNewTsdBookDataDao().insertOrReplaceInTx(newTsdBookDataArrayList);
                        List<NewPaperMarkBean.WorkInfo> workInfoList = bookInfo.getWorkInfo();
                        List<NewWorkInfo> newWorkInfoList = new ArrayList<>();
                        if (null != workInfoList) {
                            for (NewPaperMarkBean.WorkInfo workInfo : workInfoList) {
                                String name = workInfo.getName();
                                String parentId = workInfo.getParentId();
                                String workId = workInfo.getWorkId();
                                // Name falls back to the paper title and parentId to the workId.
                                // The resulting workId_parentId key is the one that
                                // upDataCommitState, checkMakArea and
                                // judgeTrajectoryWhereCommitArea pass to findByWorkIdAndStuId.
                                if (TextUtils.isEmpty(name)) {
                                    name = bookData.getTitle();
                                }
                                if (TextUtils.isEmpty(parentId)) {
                                    parentId = workInfo.getWorkId();
                                }
                                // Looks up any existing row for this work. If one exists, its
                                // marks and commit status are kept, so fetching the paper again
                                // does not wipe marking progress or an in-progress submission
                                // (status 2). New rows start with the server's marks and status 1.
                                NewWorkInfo workInfo_Temp_dao = PenLibraryInit.getInstance().getDbManager().findByWorkIdAndStuId(Constant.stuId, workId, workId + "_" + parentId);
                                NewWorkInfo bookData_temp = new NewWorkInfo();
                                bookData_temp.setWorkId_parentId(workInfo.getWorkId() + "_" + parentId);
                                bookData_temp.setParentId(parentId);
                                bookData_temp.setStuId(Constant.stuId);
                                bookData_temp.setWorkId(workInfo.getWorkId());
                                bookData_temp.setName(name);
                                bookData_temp.setMonth(System.currentTimeMillis());
                                if (workInfo_Temp_dao != null) {
                                    bookData_temp.setMark(workInfo_Temp_dao.getMark());
                                    bookData_temp.setCommitStatus(workInfo_Temp_dao.getCommitStatus());
                                } else {
                                    bookData_temp.setMark(workInfo.getMark());
                                    bookData_temp.setCommitStatus(1);//1 状态
                                }
                                bookData_temp.setAddTime(bookData.getAddTime());
                                bookData_temp.setPenSource(bookData.getPenSource() == 0 ? PenInitUtils.PENTYPE_TSD : bookData.getPenSource());
                                newWorkInfoList.add(bookData_temp);
                            }
                        }
                        // The stroke checks run only after the work infos are stored, because
                        // checkMakArea and judgeTrajectoryWhereCommitArea read those rows back
                        // from the database.
                        if(newWorkInfoList.size()!=0) {
                            PenLibraryInit.getInstance().getDbManager().getDaoSession().getNewWorkInfoDao().insertOrReplaceInTx(newWorkInfoList);
                            NewTsdBookData tsdBookData = PenLibraryInit.getInstance().getDbManager().findByBookPageAndStuId(Constant.stuId, bookPage);
                            if(tsdBookData != null) {

                                // 根据实时笔迹判断当前试卷信息状态
                                NewPaperMarkBean.PaperMark.Info tempInfo = tsdBookData.getInfo();
                                // 提交区域
                                List<NewPaperMarkBean.PaperMark.Info.Cmt_area> showCommitList = tempInfo.getCmt_area();
                                // 多课时判断每个个区域的划分
                                List<NewPaperMarkBean.PaperMark.Info.Area> areaList = tempInfo.getArea();
                                // 尝试判断笔迹的落笔区域
                                if (paperData.isBmore_work()) judgeTrajectoryWhereArea(dotList, areaList, tsdBookData);
                                // 判断是否在提交区域内
                                String commitId = judgeTrajectoryWhereCommitArea(dotList, showCommitList, tsdBookData, bookPage, paperData.isBmore_work());
                                // A commit-box hit on the stroke that triggered the first fetch
                                // does not submit anything. It only tells the user to mark the
                                // paper before committing.
                                if (commitId != null) {
                                    Log.e(TAG, "onResponse: 首次落笔：落在提交区域，执行提交逻辑");
                                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "请批阅后，再进行提交！"));
                                }
                            }
                        }

                        // The failure message is sent if either list came out empty, even when the
                        // other one was already written to the database.
                        if (newTsdBookDataArrayList.size() == 0 || newWorkInfoList.size() == 0) {
                            Log.e(TAG, "onResponse: newTsdBookDataArrayList || newWorkInfoList size=0");
                            PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "获取试卷信息失败！"));
                        }
                    }
                } catch (IOException e) {
                    // Only IOException is caught here. Other exceptions thrown while parsing or
                    // storing are not handled in this callback.
                    e.printStackTrace();
                    Log.e(TAG, "报错信息: ----" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "success:data-- " + t.getMessage() + "---" + t.getLocalizedMessage());
                PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "获取试卷信息失败！"));
            }
        });
    }


    /**
     * 笔迹是否落笔在试卷中对应的课时区域
     * @param dotList
     * @param areaList
     * @param tsdBookData
     */
    public void judgeTrajectoryWhereArea(List<TstudyDotInfo> dotList, List<NewPaperMarkBean.PaperMark.Info.Area> areaList, NewTsdBookData tsdBookData) {
        Log.e(TAG, "judgeTrajectoryWhereArea: 检测课时区域");
        // Area assignment needs at least two areas. Areas are tried in list order and the first
        // one with three points in its band wins. If none matches, workId stays "" and the dots
        // are still saved under that empty id.
        if(null != areaList && areaList.size() >= 2) {
            boolean isSave = false;
            String workId = "";
            // 查找当前的笔迹所在的区域
            for (int i = 0; i < areaList.size(); i++) {
                NewPaperMarkBean.PaperMark.Info.Area area = areaList.get(i);
                isSave = checkArea(dotList, area, tsdBookData);
                if (isSave) {
                    workId = area.getWorkId();
                    Log.e(TAG, "judgeTrajectoryWhereArea: 当前笔所在区域： " + area.getStrart_h() + "-" + area.getEnd_h() + "    workId:" + workId);
                    break;
                }
            }
            savePointToFile(dotList, tsdBookData, workId);
        } else {
            Log.e(TAG, "judgeTrajectoryWhereArea:  多课时分区区域异常:---分区区域数： "  + (areaList == null ? "null" : String.valueOf(areaList.size())));
        }
    }

    /**
     * 查找该笔迹是否符合检测的区域
     * @param dotList
     * @param area
     * @return
     */
    private boolean checkArea(List<TstudyDotInfo> dotList, NewPaperMarkBean.PaperMark.Info.Area area, NewTsdBookData tsdBookData){
        // Only the vertical band is tested; x is ignored. Example for type 1 with band 200–500: a
        // dot with nY = 1800 converts to about 398.7, so it counts.
        int strart_h = area.getStrart_h();
        int end_h = area.getEnd_h();
        int endCount = 0;
        boolean is_finished = false;
        for (TstudyDotInfo dot : dotList) {
            float[] fbmp = changeDrawDot(dot, tsdBookData.getType());
            float h = fbmp[1];
            Log.e(TAG, "checkArea: 检测课时区域---转换后 y:" + h + "【 startH：" + strart_h + "  endH：" + end_h + " 】");
            if (h >= strart_h && h <= end_h) {
                Log.e(TAG, "checkArea: 在课时区域区域： workId: " + area.getWorkId());
                endCount++;
                // 只进行一次状态的变更
                if (!is_finished) {
                    // The first in-band dot is forced to PEN_DOWN. This changes the caller's dot
                    // object, so the change is visible to the savePointToFile call that follows.
                    if (dot.state != TstudyDotInfo.PEN_DOWN) {
                        dot.state = TstudyDotInfo.PEN_DOWN;
                    }
                    is_finished = true;
                }
                // 大于3笔进行笔迹保存
                if (endCount >= 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized on this instance, so two saves from the same drawer do not run at once.
     * Failures are logged and swallowed, so a storage error does not stop the commit-box and
     * marking checks that follow.
     */
    private synchronized void savePointToFile(List<TstudyDotInfo> dotList, NewTsdBookData tsdBookData, String workId) {
        try {
            TestUtils.setDotInfo_V7(PenLibraryInit.getmActivity(), dotList, tsdBookData, workId);
        } catch (Exception e) {
            Log.e(TAG, "isCommitArea_V7: 轨迹信息存储失败： " + e.getMessage());
        }
    }

    /**
     * cmt_areas的判断和提交
     * @param dotList
     * @param areaList
     * @param tsdBookData
     * @param bookPage
     * @param isMultiClass
     * @return
     */
    public String judgeTrajectoryWhereCommitArea(List<TstudyDotInfo> dotList, List<NewPaperMarkBean.PaperMark.Info.Cmt_area> areaList, NewTsdBookData tsdBookData, String bookPage, boolean isMultiClass) {
        // 判断是否落在提交控件范围内
        if (null == areaList) {
            Log.e(TAG, "matchFinishDot_V7:  课时提交区域异常:---提交区域数： " + "null");
            return null;
        }
        int areaSize = areaList.size();
        // A multi-class page needs at least one commit box and a single-class page allows at most
        // one. The zero-box branch below is therefore only reached for single-class pages.
        if (isMultiClass) {
            Log.e(TAG, "matchFinishDot_V7:  多课时提交区域:---提交区域数： " + areaList.size());
            // 至少有一个提交框，否则不执行
            if (areaSize < 1){
                Log.e(TAG, "matchFinishDot_V7:  多课时提交区域异常:---提交区域数： " + areaList.size());
                return null;
            }
        } else {
            Log.e(TAG, "matchFinishDot_V7:  单课时提交区域:---提交区域数： " + areaList.size());
            if (areaSize > 1){
                Log.e(TAG, "matchFinishDot_V7:  单课时提交区域异常:---提交区域数： " + areaList.size());
                return null;
            }
        }

        boolean isSave = false;
        String workId = null;
        // A single-class page with no commit box saves the dots under the first area's workId,
        // runs the marking check, and never reports a commit.
        if (areaSize == 0) {
            Log.e(TAG, "judgeTrajectoryWhereCommitArea: 执行批阅区域判断");
            List<NewPaperMarkBean.PaperMark.Info.Area> areaList_temp = tsdBookData.getInfo().getArea();
            if(null != areaList_temp && areaList_temp.size() > 0) {
                NewPaperMarkBean.PaperMark.Info.Area area = areaList_temp.get(0);
                savePointToFile(dotList, tsdBookData, area.getWorkId());
                checkMakArea(dotList, tsdBookData, bookPage);
                return null;
            } else {
                Log.e(TAG, "judgeTrajectoryWhereCommitArea: 执行批阅区域判断: 分区区域数据异常");
                return null;
            }
        }
        for (int i = 0; i < areaSize; i++) {
            NewPaperMarkBean.PaperMark.Info.Cmt_area area = areaList.get(i);
            // 判断当前的提交笔迹是否落在提交控件上
            int x = area.getCorrect_x();
            int y = area.getCorrect_y();
            int h = area.getCorrect_h();
            int w = area.getCorrect_w();
            // 偏移值
            w += 10;
            h += 10;
            workId = area.getWorkId();
            Log.e(TAG, "检测提交区域--" + areaSize + "个提交框-提交区域: (" + x + "," + y + ")，(" + (x + w) + "," + (y + h) + ")   w:" + w + " h:" + h + "  ----workId:" + workId);
            // A page that is not the page row's own page ends the loop with no commit. Control
            // still falls through to checkMakArea below.
            if(!TextUtils.equals(bookPage, tsdBookData.getBookPage())) {
                Log.e(TAG, "matchFinishDot_V7:  非提交区域，不进行匹配： ");
                break;
            }
            // Status 2 is the value assemblyDataAndCommit_V7 writes before uploading. Strokes on
            // the commit box while that upload runs therefore end the loop without a second
            // commit.
            NewWorkInfo workInfo = PenLibraryInit.getInstance().getDbManager().findByWorkIdAndStuId(Constant.stuId, workId, workId + "_" + tsdBookData.getParentId());
            Log.e(TAG, "judgeTrajectoryWhereCommitArea: 检查作业提交状态: " +PenLibraryInit.getGson().toJson(workInfo));
            if(workInfo != null && workInfo.getCommitStatus() == 2) {
                Log.e(TAG, "judgeTrajectoryWhereCommitArea: 作业提交中，请勿重新操作");
                break;
            }
            // Single-class pages save the dots here, once per box before it is tested. Multi-class
            // pages were already saved by judgeTrajectoryWhereArea.
            if(!isMultiClass) savePointToFile(dotList, tsdBookData, workId);
            isSave = checkCommitArea_V7(dotList, tsdBookData, x, y, w, h);
            if (isSave) {
                workId = area.getWorkId();
                break;
            }
        }
        Log.e(TAG, "***********************************************----提交框检测结束---***********************************************");
        // 判断当前笔迹是否在批阅区域，只在提交区域的批阅逻辑
        checkMakArea(dotList, tsdBookData, bookPage);
        if (isSave) {
            return workId;
        } else {
            return null;
        }
    }

    private boolean checkCommitArea_V7(List<TstudyDotInfo> dotList, NewTsdBookData tsdBookData, int x, int y, int w, int h) {
        int endCount = 0;
        boolean is_finished = false;

        for (TstudyDotInfo dot : dotList) {
            float[] convertBgm = changeDrawDot(dot, tsdBookData.getType());
            float bx = convertBgm[0];
            float by = convertBgm[1];
            Log.e(TAG, "检测提交区域---转换后(x,y): (" + bx + "," + by + ")----");
            // Same three-hit rule as checkArea, but on both axes, using the widened box passed in.
            // The first hit is set to PEN_DOWN in place on the caller's dot.
            if (bx >= x && bx <= (x + w) && by >= y && by <= (y + h)) {
                Log.e(TAG, "matchFinishDot_V7: 在提交区域");
                endCount++;
                // 只进行一次状态的变更
                if (!is_finished) {
                    if (dot.state != TstudyDotInfo.PEN_DOWN) {
                        dot.state = TstudyDotInfo.PEN_DOWN;
                    }
                    is_finished = true;
                }

                Log.e(TAG, "检测提交区域---endCount:" + endCount);
                // 大于3笔进行笔迹保存
                if (endCount >= 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断该笔迹是否在批阅区域
     *
     */
    private void checkMakArea(List<TstudyDotInfo> dotList, NewTsdBookData tsdBookData, String bookPage) {
        Log.e(TAG, "**************************************--------检测批阅区域----开始-----**************************************");

        // Looks up marks through the page row's own workId and parentId. With no matching work
        // info, nothing is updated and no progress event is sent.
        NewWorkInfo workInfo = PenLibraryInit.getInstance().getDbManager().findByWorkIdAndStuId(Constant.stuId, tsdBookData.getWorkId(), tsdBookData.getWorkId() + "_" + tsdBookData.getParentId());
        Log.e(TAG, "checkMakArea: 1111 查询课时信息：" + PenLibraryInit.getGson().toJson(workInfo));
        if(workInfo != null) {
            List<TeacherMarkArea> results = workInfo.getMark();
            int eCount = 0;
            boolean isMark = false;
            for (TeacherMarkArea result : results) {
                String pageNum = result.getPageNum();
                // Mark groups for other pages are skipped, so only boxes on the page being written
                // are tested.
                if (!pageNum.equals(bookPage)) {
                    Log.e(TAG, "checkMakArea: 跳过当前循环：pageNum: " + pageNum + " bookId: " + bookPage);
                    continue;
                }
                List<TeacherMarkArea.TeaExam> teaExams = result.getTeaExam();
                Log.e(TAG, "checkMakArea: 当前页区域：: " + PenLibraryInit.getGson().toJson(teaExams));
                boolean isMarkArea = false;
                for (TeacherMarkArea.TeaExam teaExam : teaExams) {
                    // 判断当前的提交笔迹是否落在批阅控件上
                    int x = teaExam.getX();
                    int y = teaExam.getY();
                    int w = teaExam.getW();
                    int h = teaExam.getH();
                    // The hit count restarts for each box. Once three points fall in a box, it is
                    // marked and the inner loop ends; the remaining boxes on the page are still
                    // tested. After that, the page loop stops.
                    eCount = 0;
                    for (TstudyDotInfo dot : dotList) {
                        float[] f = changeDrawDot(dot, tsdBookData.getType());
                        float bx = f[0];
                        float by = f[1];
                        Log.e(TAG, "checkMakArea ：检测批阅区域--: (" + x + "," + y + ")，(" + (x + w) + "," + (y + h) + ")   w:" + w + " h:" + h + "   point(x,y): (" + bx + "," + by + ")  ----workId:" + tsdBookData.getWorkId());
                        if (bx >= x && bx <= (x + w) && by >= y && by <= (y + h)) {
                            Log.e(TAG, "checkMakArea: 在批阅区域");
                            eCount++;
                            Log.e(TAG, "checkMakArea---eCount:" + eCount);
                            if (eCount >= 3) {
                                teaExam.setMark(true);
                                isMark = true;
                                isMarkArea = true;
                                break;
                            } else {
                                // With fewer than three hits the box keeps whatever mark it
                                // already had. Marks are only ever set to true here, never
                                // cleared.
                                boolean isMark_src = teaExam.getMark();
                                if (isMark_src) {
                                    teaExam.setMark(isMark_src);
                                } else {
                                    teaExam.setMark(isMark_src);
                                }
                            }
                        }
                    }
                }
                if (isMarkArea) {
                    Log.e(TAG, "checkMakArea: 已检测到该笔所在的批阅区域，跳出页循环");
                    break;
                }
            }
            Log.e(TAG, "checkMakArea: 页遍历结束后： json:" + PenLibraryInit.getGson().toJson(results));
            Log.e(TAG, "checkMakArea: 课时所有数据遍历结束后： json:" + PenLibraryInit.getGson().toJson(workInfo));
            // The work info is saved only when at least one box was newly marked. The progress
            // event with the full mark list is sent either way.
            if (isMark) {
                Log.e(TAG, "checkMakArea: 更新RN界面");
                PenLibraryInit.getInstance().getDbManager().insertOrUpdate(workInfo);
            }
            String resultJson = PenLibraryInit.getGson().toJson(results);
            PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventPiYueJson", ReactEventBean.PIYUE_PROGRESS, resultJson));
        }
        Log.e(TAG, "**************************************--------检测批阅区域----结束-----**************************************");
    }


    /**
     * 获取轨迹,组装数据进行提交操作
     */
    public void assemblyDataAndCommit_V7(String commitWorkId, String bookPage) {
        //  正在提交，修改未提交的状态
        NewTsdBookData tsdBookData = PenLibraryInit.getInstance().getDbManager().findByBookPageAndStuIdNewTsdBookData(Constant.stuId, bookPage);
        // Status 2 is written before the upload starts. Without the page row nothing is uploaded,
        // as the callbacks need its parentId and pen source.
        if (tsdBookData != null) {
            // 修改成正在提交：2
            upDataCommitState(commitWorkId, tsdBookData.getParentId(), 2);
            // The callbacks of these uploads later overwrite status 2 with 3 on any failure or 4
            // on success.
            commitTrail_V7(commitWorkId, bookPage, tsdBookData);
        }
    }

    /**
     *
     * @param commitWorkId work_id
     * @param parentId 大拖课 id
     * @param commitStatus 提交的状态
     * @return
     */
    private NewWorkInfo upDataCommitState(String commitWorkId, String parentId, int commitStatus) {
        // Rows are keyed by stuId plus commitWorkId_parentId. With no matching row nothing is
        // written, no refresh is sent, and null is returned. commitWork_V7 uses that null to skip
        // removing the work infos.
        NewWorkInfo workInfo = PenLibraryInit.getInstance().getDbManager().findByWorkIdAndStuId(Constant.stuId, commitWorkId, commitWorkId + "_" + parentId);
        if (workInfo != null) {
            workInfo.setCommitStatus(commitStatus);
            workInfo.setMonth(System.currentTimeMillis()); // 更新时间戳
            PenLibraryInit.getInstance().getDbManager().insertOrUpdate(workInfo);
            // Every status change triggers a book list refresh through the pen listener, with no
            // specific book passed.
            PenLibraryInit.getInstance().getOnMPenListener().onBookRefresh(null);
        }
        return workInfo;
    }

    /**
     * 提交轨迹文件信息
     * @param commitWorkId 答题卡/试卷
     * @param bookPage 试卷书页
     * @param newTsdBookData 试卷信息
     */
    private void commitTrail_V7(String commitWorkId, String bookPage, NewTsdBookData newTsdBookData) {
        // Builds <save path><userId>/<stuId>/<stuId>_<workId>.txt. commitWork_V7 rebuilds the same
        // path to delete the source file after a successful submission.
        String path = TestUtils.getFileSavePath_V7(PenLibraryInit.getmActivity()) + Constant.userId + File.separator + Constant.stuId + File.separator;
        String fileName =  Constant.stuId  +"_"+commitWorkId +".txt";
        Log.e(TAG, "commitTrail: 原文件路径：" + new File(path + fileName).getAbsolutePath());
        //压缩
        String zipFileString = FileZonversionZipUtil.generateFile_V7(mContext, Constant.userId, commitWorkId, path + fileName);
        File file = new File(zipFileString);
        Log.e(TAG, "commitTrail: ----压缩文件地址" + zipFileString);
        PenRequest.getInstanse().commitPicture(file, new RetrofitService.CallPlaintext<ImageUploadResult>(ImageUploadResult.class) {


            @Override
            protected void error(String message) {
                Log.e(TAG, "commitTrail：error: ==============" + message);
                // 上传文件失败，删除文件
                FileZonversionZipUtil.delete(zipFileString);
                // Status 3 marks the failed upload. It replaces the 2 written in
                // assemblyDataAndCommit_V7, so a later commit-box stroke is no longer blocked.
                upDataCommitState(commitWorkId, newTsdBookData.getParentId(), 3);
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error)+ ",轨迹信息上传失败"));
                PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_CommitTrajectoryError", 4, Constant.stuName));
            }

            @Override
            protected void result(ImageUploadResult data) {

                String trail1 = data.getData().getFullPath();
                // 上传成功，删除压缩文件
                FileZonversionZipUtil.delete(zipFileString);
                Log.e(TAG, "commitTrail: ----网络文件地址" + trail1);
                // The remote path of the uploaded zip is what gets submitted as the work's trail.
                commitWork_V7(trail1, commitWorkId, bookPage, newTsdBookData);
            }
        });
    }

    private void commitWork_V7(String trail1, String commitWorkId, String bookPage, NewTsdBookData newTsdBookData) {
        // The pen source comes from the stored page row, which getPageJsonInfo_V7 set to
        // PENTYPE_TSD when the server sent 0.
        PenRequest.getInstanse().uploadPenWork(trail1, Constant.stuId, bookPage,
                newTsdBookData.getPenSource(), commitWorkId, new RetrofitService.CallResult<ResultBean>(ResultBean.class) {
                    @Override
                    protected void success(ResultBean data) {
                        if (data.isSuccess()) {
                            // 成功的话，删除该库的数据信息、通知RN刷新，更新UI
                            PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSendFinishSubmitted", ReactEventBean.PIYUE_WC, Constant.stuName));
                            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_SUCCESS, "提交成功"));
                            // On success, first all page rows under this parentId are removed.
                            // Then status 4 is written, which needs the work info to still exist.
                            // Only then are the work infos under the returned parentId removed.
                            PenLibraryInit.getInstance().getDbManager().findByParentIdAndStuIdRemoveNewTsdBookData(Constant.stuId, newTsdBookData.getParentId());
                            //  更新状态
                            NewWorkInfo workInfo = upDataCommitState(commitWorkId, newTsdBookData.getParentId(), 4);
                            if (workInfo != null) {
                                String parentId = workInfo.getParentId();
                                Log.e(TAG, "success: 删除该 parentId 下的课时信息: " + parentId);
                                PenLibraryInit.getInstance().getDbManager().findByParentIdAndStuIdRemoveNewWorkInfo(Constant.stuId, parentId);
                            }
                            String path = TestUtils.getFileSavePath_V7(PenLibraryInit.getmActivity()) + Constant.userId + File.separator + Constant.stuId + File.separator;
                            String fileName =  Constant.stuId  +"_"+commitWorkId +".txt";
                            // The local trail file is deleted only here, once the server has
                            // accepted the work.
                            FileZonversionZipUtil.delete(path+fileName);
                        } else {
                            // 修改状态、通知RN
                            upDataCommitState(commitWorkId, newTsdBookData.getParentId(), 3);
                            if (!"1231".equals(data.getCode())) {
                                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error), "workId:" + commitWorkId));
                                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_RECOMMIT, mContext.getString(R.string.pen_commit_error), "workId:" + commitWorkId));
                            }
                        }
                    }
                    @Override
                    protected void error(String message) {
                        //  修改状态、通知RN
                        upDataCommitState(commitWorkId, newTsdBookData.getParentId(), 3);
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_CommitError", 5, Constant.stuName));
                        PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error)+",网络异常", "workId:" + commitWorkId));
                        PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_RECOMMIT, mContext.getString(R.string.pen_commit_error)+",网络异常", "workId:" + commitWorkId));
                    }
                });
    }

    /*******************************************************************7.0********************************************/


    public void commitTrail(BookData bookData) {
        // An empty trail path fails right away with no upload. Only the record row is refreshed
        // here; the BookData status change is not saved to the database on this path.
        if (TextUtils.isEmpty(bookData.getDotInfo())) {
            bookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error) + ",轨迹文件为空"));
            refreshRecord(bookData);
        } else {
            Log.e(TAG, "commitTrail: ----源文件地址" + bookData.getDotInfo());
            // The stored trail file for this work is zipped under the student's folder, then
            // uploaded as a plain file.
            String zipFileString = FileZonversionZipUtil.generateFile(mContext, bookData.getStuId(), bookData.getWorkId(), bookData.getDotInfo());
            Log.e(TAG, "commitTrail: ----压缩文件地址" + zipFileString);
            File file = new File(zipFileString);
            PenRequest.getInstanse().commitPicture(file, new RetrofitService.CallPlaintext<ImageUploadResult>(ImageUploadResult.class) {


                @Override
                protected void error(String message) {
                    Log.e(TAG, "error: ==============" + message);
                    // Upload failure saves the failed status on the BookData, refreshes its
                    // record, and clears manualSubmission, so a manual submit can be started
                    // again.
                    bookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error) + ",轨迹信息上传失败"));
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_CommitTrajectoryError", 4, Constant.stuName));
                    refreshRecord(bookData);
                    Constant.manualSubmission = false;
                }

                @Override
                protected void result(ImageUploadResult data) {

                    String trail1 = data.getData().getFullPath();
                    // 上传成功，删除压缩文件
                    FileZonversionZipUtil.delete(zipFileString);
                    Log.e(TAG, "commitTrail: ----网络文件地址" + trail1);
                    // From here on, dotInfo holds the remote URL instead of the local path, and
                    // commit saves the row with that URL on success or failure.
                    setTrailAndCommit(bookData, trail1);
                }
            });
        }
    }

    private void setTrailAndCommit(BookData bookData, String trail) {
        Log.e(TAG, " -----trail1==" + trail);
        bookData.setDotInfo(trail);
        commit(bookData);
    }

    /**
     * Keeps the record list in step with a BookData row: the record is updated in place if one
     * exists for the same id, otherwise inserted. Its month comes from myEndTime.
     */
    private RecordBookData refreshRecord(BookData bookData) {
        RecordBookData recordBook = PenLibraryInit.getInstance().getDbManager().findRecord(bookData.getId());
        if (recordBook != null) {
            recordBook.setBookPage(bookData.getBookPage());
            recordBook.setTitle(bookData.getTitle());
            recordBook.setCommitStatus(bookData.getCommitStatus());
            recordBook.setMonth(bookData.getMyEndTime());
            recordBook.setSubName(bookData.getSubName());
            PenLibraryInit.getInstance().getDbManager().insertOrUpdate(recordBook);
        } else {
            recordBook = new RecordBookData(bookData.getId(), bookData.getStuId(), bookData.getBookPage(), bookData.getTitle(), bookData.getCommitStatus(), bookData.getMyEndTime(), bookData.getSubName());
            PenLibraryInit.getInstance().getDbManager().insert(recordBook);
        }
        return recordBook;
    }

    private void commit(BookData bookData) {
        PenRequest.getInstanse().uploadPenWork(bookData.getDotInfo(), bookData.getStuId(), bookData.getBookPage(),
                bookData.getPenSource(), bookData.getWorkId(), new RetrofitService.CallResult<ResultBean>(ResultBean.class) {
                    @Override
                    protected void success(ResultBean data) {
                        // These flags are reset on any server response, before the result is
                        // checked. The same happens for manualSubmission in the error callback.
                        Constant.manualSubmission = false;
                        Constant.newMarkList.clear();
                        Constant.isUnFinished =false;
                        if (data.isSuccess()) {
                            bookData.setCommitStatus(BookData.STATUS_COMMIT_SUCCESS);
                            PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                            refreshRecord(bookData);
                            PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSendFinishSubmitted", ReactEventBean.PIYUE_WC, Constant.stuName));
                            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_SUCCESS, "提交成功"));
                            FileZonversionZipUtil.deleteDir(BookUtil.getFileSavePath(mContext, Constant.userId + "/" + bookData.getStuId() + "/" + bookData.getWorkId()));
                            clearDot(bookData);
                        } else {
                            // Code "1231" deletes the page row, its record and its dot rows,
                            // instead of marking them failed.
                            if ("1231".equals(data.getCode())) {
                                PenLibraryInit.getInstance().getDbManager().removeBookById(bookData.getStuId(), bookData.getBookPage());
                                PenLibraryInit.getInstance().getDbManager().removeRecordBook(bookData.getId());
                                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.commit_error)));
                                clearDot(bookData);
                            } else {
                                PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_CommitError", 5, Constant.stuName));
                                bookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
                                PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                                refreshRecord(bookData);
                                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error), bookData));
                                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_RECOMMIT, mContext.getString(R.string.pen_commit_error), bookData));

                            }
                        }
                        // The finished-page canvas is dropped after every response, whatever the
                        // outcome.
                        final String finishBookId = bookData.getStuId() + "-" + bookData.getBookPage();
                        clearEndDrawView(finishBookId);
                    }

                    @Override
                    protected void error(String message) {
                        Constant.manualSubmission = false;
                        try {
                            bookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
                            PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_CommitError", 5, Constant.stuName));
                        PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error)+",网络异常", bookData));
                        PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_RECOMMIT, mContext.getString(R.string.pen_commit_error)+",网络异常", bookData));
                        final String finishBookId = bookData.getStuId() + "-" + bookData.getBookPage();
                        clearEndDrawView(finishBookId);
                    }
                });
    }



    /**
     * 清理当前journal绘制的点
     *
     * @param bookData
     */
    private void clearDot(BookData bookData) {
        // pageInfo lists page numbers separated by commas. "3,4,5" removes dot rows for three
        // pages, "3" removes one, and null removes nothing.
        String pageInfo = bookData.getPageInfo();
        String[] pageNum = null;
        if (pageInfo != null) {
            if (pageInfo.contains(",")) {
                pageNum = pageInfo.split(",");
            } else {
                pageNum = new String[]{pageInfo};
            }
        }
        if (pageNum == null) {
            return;
        }
        for (int i = 0, length = pageNum.length; i < length; i++) {
            PenLibraryInit.getInstance().getDbManager().removeTsdDotInfoById(bookData.getStuId(),pageNum[i]);
        }
    }

    protected BookData setDotInfo(List<Dot> dots, BookData bookData) {
        // The trail is penSourceName + "_" followed by one JSON object per dot, with no separator
        // between them. A single DotBean is reused; each toJson call serializes its fields as set
        // at that moment.
        StringBuilder sb = new StringBuilder();
        sb.append(Constant.penSourceName + "_");
        DotBean bean = new DotBean();
        for (Dot dot : dots) {
            if (dot instanceof TstudyDotInfo) {
                bean.setbP(((TstudyDotInfo) dot).bookPage);
                bean.setFc(((TstudyDotInfo) dot).nForce);
                bean.setnX(((TstudyDotInfo) dot).nX);
                bean.setnY(((TstudyDotInfo) dot).nY);
                bean.setSt(((TstudyDotInfo) dot).state);
                bean.setTm(((TstudyDotInfo) dot).time);
            } else if (dot instanceof DotInfo) {
                bean.setbP(((DotInfo) dot).getBookPage());
                bean.setFc(((DotInfo) dot).getForce());
                // DotInfo coordinates are merged with their fractional parts so both pen types
                // store one float per axis. The dot type name is mapped onto TstudyDotInfo's
                // PEN_DOWN, PEN_UP and PEN_MOVE states.
                bean.setnX(tqlGetDotXY((DotInfo) dot)[0]);
                bean.setnY(tqlGetDotXY((DotInfo) dot)[1]);
                if (com.midera.tqlpencomm.Dot.DotType.PEN_DOWN.name().equals(((DotInfo) dot).getType())) {
                    bean.setSt(TstudyDotInfo.PEN_DOWN);
                } else if (com.midera.tqlpencomm.Dot.DotType.PEN_UP.name().equals(((DotInfo) dot).getType())) {
                    bean.setSt(TstudyDotInfo.PEN_UP);
                } else if (com.midera.tqlpencomm.Dot.DotType.PEN_MOVE.name().equals(((DotInfo) dot).getType())) {
                    bean.setSt(TstudyDotInfo.PEN_MOVE);
                }
                bean.setTm(((DotInfo) dot).timelong);
            }
            sb.append(PenLibraryInit.getGson().toJson(bean));
        }

        String trail = sb.toString();

        // saveTrail writes the trail under the workId, and the value it returns is stored as
        // dotInfo. commitTrail later zips the file at that path.
        bookData.setDotInfo(BookUtil.saveTrail(mContext, trail, bookData.getWorkId()));
        PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
        return bookData;
    }

    public boolean checkIsMark(String workId) {
        // Unlike the version-7 lookups, this query gets only stuId and workId, without a parentId
        // key.
        NewWorkInfo workInfo = PenLibraryInit.getInstance().getDbManager().findByWorkIdAndStuId(Constant.stuId, workId);
        // Returns true when there is nothing to check; otherwise true only when every box is
        // marked.
        boolean isMark = true;
        if (workInfo != null) {
            List<TeacherMarkArea> results = workInfo.getMark();
            if(null != results && results.size() > 0) {
                for (TeacherMarkArea result : results) {
                    List<TeacherMarkArea.TeaExam> teaExams = result.getTeaExam();
                    if(null != teaExams && teaExams.size() > 0) {
                        for (TeacherMarkArea.TeaExam exam : teaExams){
                            // AND-ing every box means a single unmarked box anywhere makes the
                            // result false. Example: marks true, false, true give false.
                            isMark &= exam.getMark();
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "checkIsMark: 数据查询失败");
        }
        return isMark;
    }


    public BookData getBookData(String bookPage, int size, boolean isGlobalReconnect) {
        // Returns the stored row when present. Otherwise a placeholder with STATUS_UNREQUEST is
        // saved first, so that request's success callback can find it through searchData and fill
        // it in.
        BookData bookData = searchData(Constant.stuId, bookPage);
        if (bookData == null) {
            bookData = new BookData();
            bookData.setStuId(Constant.stuId);
            bookData.setPenSource(Constant.penType);
            bookData.setPenSourceName(Constant.penSourceName);
            bookData.setBookPage(bookPage);
            bookData.setMyStartTime(System.currentTimeMillis());
            bookData.setMyEndTime(System.currentTimeMillis());
            bookData.setCommitStatus(BookData.STATUS_UNREQUEST);
            LogUtil.e("流程测试", "初始化：STATUS_UNREQUEST___" + bookPage);
            PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
            // No dot list is passed, so checkPiYueProgress is skipped when this request succeeds.
            // The caller gets the placeholder back before the server answers.
            request(null, bookData, Constant.stuId, bookPage, size, isGlobalReconnect);
        }
        return bookData;
    }

    public BookData getTsdBookData(List<TstudyDotInfo> dotInfoList,String bookPage, int size, boolean isGlobalReconnect) {

        // Same lazy creation as getBookData, but the dots are passed on so marking progress is
        // computed once the detail arrives.
        BookData bookData = searchData(Constant.stuId, bookPage);
        if (bookData == null) {
            bookData = new BookData();
            bookData.setStuId(Constant.stuId);
            bookData.setPenSource(Constant.penType);
            bookData.setPenSourceName(Constant.penSourceName);
            bookData.setBookPage(bookPage);
            bookData.setMyStartTime(System.currentTimeMillis());
            bookData.setMyEndTime(System.currentTimeMillis());
            bookData.setCommitStatus(BookData.STATUS_UNREQUEST);
            LogUtil.e("流程测试", "初始化：STATUS_UNREQUEST___" + bookPage);
            PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
            request(dotInfoList, bookData, Constant.stuId, bookPage, size, isGlobalReconnect);
        } else {
            // For an existing row, only detail of version 6 or above leads to a progress event.
            // Older or missing detail returns the row unchanged.
            PaperData paperData = PenLibraryInit.getGson().fromJson(bookData.getDetail(), PaperData.class);
            if (null != paperData && paperData.getVersion() >= 6) {
                Log.e(TAG, "getTsdBookData: Constant.newMarkList : " + Constant.newMarkList.size());
                // 以较长的列表为基准，逐页比较页码
                if (Constant.newMarkList.size() >= paperData.getPaperMark().size()) {
                    longerMarkList = Constant.newMarkList;
                    shorterMarkList = paperData.getPaperMark();
                }else {
                    longerMarkList = paperData.getPaperMark();
                    shorterMarkList = Constant.newMarkList;
                }
                boolean isChange = false;
                // Example: newMarkList pages [1,2] and the paper's pages [1,2,3]; index 0 already
                // matches, so the in-memory list is sent. If no index matches, including when
                // newMarkList is empty, the paper's stored list is sent and becomes the new
                // in-memory list.
                for (int i = 0; i < shorterMarkList.size(); i++) {
                    PaperData.PaperMarkBean markBean_1 = shorterMarkList.get(i);
                    if(markBean_1.getPageNum().equals(longerMarkList.get(i).getPageNum())) {
                        isChange = true;
                    }
                }
                if(isChange) {
                    String resultJson = PenLibraryInit.getGson().toJson(Constant.newMarkList);
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventPiYueJson", ReactEventBean.PIYUE_PROGRESS, resultJson));
                } else {
                    String resultJson_1 = PenLibraryInit.getGson().toJson(paperData.getPaperMark());
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventPiYueJson", ReactEventBean.PIYUE_PROGRESS, resultJson_1));
                    Constant.newMarkList = paperData.getPaperMark();
                }
            }
        }
        return bookData;
    }
    /**
     * 获取试卷detail信息，成功后更新本地书页数据并走批阅进度流程
     *
     * @param dotList
     * @param bookData
     * @param stuId
     * @param bookPage
     * @param size
     * @param isGlobalReconnect
     */
    public synchronized void request(List<TstudyDotInfo> dotList, BookData bookData, String stuId, String bookPage, int size, boolean isGlobalReconnect) {
        PenRequest.getInstanse().getPaveMainById(stuId, Constant.userId, bookPage, new RetrofitService.CallResult<ResultDataBean>(ResultDataBean.class) {
            @Override
            protected void success(ResultDataBean data) {
                if (data.isSuccess()) {
                    Constant.newMarkList.clear();
                    BookData bookDataNet = data.getData();
                    // Re-reads the placeholder saved before the request, sets it to
                    // STATUS_UNCOMMIT, copies the server's fields onto it, and saves it. The
                    // record row is refreshed too.
                    BookData bookDataTemp = searchData(stuId, bookPage);
                    bookDataTemp.setCommitStatus(BookData.STATUS_UNCOMMIT);
                    bookDataTemp.setStuId(Constant.stuId);
                    bookDataTemp.setWorkId(bookDataNet.getWorkId());
                    bookDataTemp.setEndTime(bookDataNet.getEndTime());
                    bookDataTemp.setPdf(bookDataNet.getPdf());
                    bookDataTemp.setDetail(bookDataNet.getDetail());
                    bookDataTemp.setAddTime(bookDataNet.getAddTime());
                    bookDataTemp.setType(bookDataNet.getType());
                    bookDataTemp.setPageInfo(bookDataNet.getPageInfo());
                    bookDataTemp.setBookPage(bookDataNet.getBookPage());
                    bookDataTemp.setSubName(bookDataNet.getSubName());
                    bookDataTemp.setTheme(bookDataNet.getTheme());
                    bookDataTemp.setExamType(bookDataNet.getExamType());
                    bookDataTemp.setPaperId(bookDataNet.getPaperId());
                    bookDataTemp.setTitle(bookDataNet.getTitle());

                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookDataTemp);
                    refreshRecord(bookDataTemp);
                    // 生成结构化数据
                    String detail = bookDataNet.getDetail();// 新的数据结构，info信息

                    Log.e(TAG, "success: detail 信息： " + detail);

                    if(!TextUtils.isEmpty(detail)) {
                        PaperData paperData = PenLibraryInit.getGson().fromJson(detail, PaperData.class);
                        // Only detail of version 6 or above sets the in-memory mark list and sends
                        // it. Progress against the dots runs only when dots were supplied.
                        if (paperData.getVersion() >= 6) {
                            Constant.newMarkList = paperData.getPaperMark();
                            String newResultJson = PenLibraryInit.getGson().toJson(paperData.getPaperMark());
                            PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventPiYueJson", ReactEventBean.PIYUE_PROGRESS, newResultJson));
                            Log.e(TAG, "success: 请求成功后，去走批阅进度流程   size：" + String.valueOf(dotList));
                            if(dotList != null) {
                                Log.e(TAG, "success: 请求成功后，去走批阅进度流程   size：" + size);
                                checkPiYueProgress(dotList, bookPage, Constant.stuId,isGlobalReconnect);
                            }
                        }
                    }
                } else {
                    Constant.newMarkList.clear();
                    LogUtil.e(TAG, "---试卷请求失败---没卷子||已做完");
                    // A failure code removes the page row and its dot rows. The next getBookData
                    // or getTsdBookData call for this page then creates a placeholder and requests
                    // again.
                    PenLibraryInit.getInstance().getDbManager().removeBookById(stuId, bookPage);// 清除当前书页
                    PenLibraryInit.getInstance().getDbManager().removeTsdDotInfoById(stuId, bookPage);// 清除点信息
                    if ("1004".equals(data.getCode())) {
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "非本人答题卡，请核对后作答！"));
                        if (size > 3) {
                            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(5, "非本人答题卡，请核对后作答"));
                        }
                    } else if (!"1230".equals(data.getCode())) {
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "获取试卷信息失败！"));
                    }
                }
            }

            @Override
            protected void error(String message) {
                Constant.newMarkList.clear();
                Log.e(TAG, "error: ---" + message);
                PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "获取试卷信息失败！"));
                // A transport error removes only the page row; stored dot rows stay. The next
                // lookup recreates the placeholder.
                PenLibraryInit.getInstance().getDbManager().removeBookById(stuId, bookPage);// 清除当前书页，之后重新初始化
            }
        });
    }
    // 判断进度
    public void checkPiYueProgress(List<TstudyDotInfo> dotInfoList, String bookPage, String stuId, boolean isGlobalReconnect) {
        // 查询details
        try{
            // Any missing piece returns quietly: no row, unparsable detail, version below 6, or no
            // mark pages. Any exception thrown below is only logged.
            BookData bookData = searchData(stuId, bookPage);
            if(bookData == null) return;
            PaperData paperData = PenLibraryInit.getGson().fromJson(bookData.getDetail(), PaperData.class);
            if(paperData == null) return;
            if (paperData.getVersion() < 6) return;
            List<PaperData.PaperMarkBean> paperMark = paperData.getPaperMark();
            if(paperMark.size() == 0) return;
            // 当前的下划线信息判断
            String detailFromBook = PenLibraryInit.getGson().toJson(paperMark);
            Log.e(TAG, "checkPiYueProgress: 准备处理前数据： " + detailFromBook);
            // 判断数据是否保存到了内存
            int len = Constant.newMarkList.size();
            // A non-empty in-memory list takes precedence over the stored detail, so boxes marked
            // by earlier strokes carry over into this pass.
            if (len > 0) {
                paperMark = Constant.newMarkList;
                String newDetail = PenLibraryInit.getGson().toJson(paperMark);
                Log.e(TAG, "checkPiYueProgress: 处理前数据： " + newDetail);
            }
            // 根据xy格式
            List<PaperData.PaperMarkBean> markBeans = new ArrayList<>();
            // The mark list is rebuilt page by page. A page whose exam list is null is left out of
            // the result entirely.
            for (int i = 0; i < paperMark.size(); i++) {
                PaperData.PaperMarkBean paperMarkBean = paperMark.get(i);
                String pageNum = paperMarkBean.getPageNum();
                PaperData.PaperMarkBean markBeanNew = new PaperData.PaperMarkBean();
                markBeanNew.setPageNum(pageNum);
                List<PaperData.PaperMarkBean.ExamBean> arrayList = new ArrayList<>();
                List<PaperData.PaperMarkBean.ExamBean> exam = paperMarkBean.getExam();
                if (null != exam) {
                    for (int j = 0; j < exam.size(); j++) {
                        PaperData.PaperMarkBean.ExamBean examBean = exam.get(j);
                        int x = examBean.getX();
                        int y = examBean.getY();
                        int w = examBean.getW();
                        int h = examBean.getH();
                        String index = examBean.getIndex();
                        int latestDotSize = 0;
                        // Dots are matched to pages by page string, then converted with the row's
                        // type. Example for type 1: box x=600, y=850, w=50, h=50 counts a dot at
                        // (2800, 3960), since it converts to about (620, 877).
                        Iterator<TstudyDotInfo> iterator = dotInfoList.iterator();
                        while (iterator.hasNext()) {
                            TstudyDotInfo dotInfo = iterator.next();
                            String bookPage_dot = dotInfo.getBookPage();
                            if(bookPage_dot.equals(pageNum)) {
                                Log.e(TAG, "checkPiYueProgress: 是同一页  bg:" + bookPage_dot + "----  bg:" + bookPage);
                                //   判断笔迹是否落在该区域中
                                float[] fbmp = changeDrawDot(dotInfo, bookData.getType());
                                float bx = fbmp[0];
                                float by = fbmp[1];
                                boolean inTopLeftRect = ((bx >= x && bx <= (x + w)) && (by >= y && by <= (y + h)));
                                if (inTopLeftRect) {
                                    // 笔在落在了该划线区域中
                                    Log.e(TAG, "checkPiYueProgress: 在批阅区域内" + "x: " + bx+ " y:" + by + "   第" + index + "题");
                                    latestDotSize++;
                                }
                            }
                        }
                        // Three or more points mark the box; fewer keep its previous mark. Any box
                        // still unmarked sets isUnFinished, which commit clears again on a server
                        // response.
                        if(latestDotSize >= 3) {
                            Log.e(TAG, "checkPiYueProgress: 大于3个点:" + latestDotSize + "   第" + index + "题");
                            arrayList.add(new PaperData.PaperMarkBean.ExamBean(x, y, w, h, index, true));
                        } else {
                            // 查询数据库中，批阅列表中的状态
                            Log.e(TAG, "checkPiYueProgress: 小于3个点:" + latestDotSize);
                            arrayList.add(new PaperData.PaperMarkBean.ExamBean(x, y, w, h, index, examBean.isMark()));
                            // 统计未完成题量
                            if(!examBean.isMark()) {
                                Constant.isUnFinished = true;
                            }
                        }
                    }
                    markBeanNew.setExam(arrayList);
                    markBeans.add(markBeanNew);
                }
            }
            // 更新全局信息，批阅json
            Constant.newMarkList = markBeans;
            String resultJson = PenLibraryInit.getGson().toJson(Constant.newMarkList);
            Log.e(TAG, "checkPiYueProgress: 处理后数据： " + resultJson);
            PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventPiYueJson", ReactEventBean.PIYUE_PROGRESS, resultJson));
        } catch (Exception e) {
            Log.e(TAG, "checkPiYueProgress: " + e.getMessage());
        }
    }
}
