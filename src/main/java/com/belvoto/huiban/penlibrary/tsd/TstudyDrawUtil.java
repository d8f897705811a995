/*
 * Turns pen dots into stored strokes, drawings and commits for one answer sheet at a time.
 * compareDot collects dots per page address until a pen-up, then either looks up a student from a
 * roster page through a server request, or merges the stroke onto one page and passes it to
 * dotManager. dotManager saves the dots, checks the sheet's owner and starts a worker thread that
 * runs matchFinishDot. When that finds enough dots inside the sheet's confirm area, sqlProcess
 * gathers the stored dots of all the sheet's pages and commits them. The methods share several
 * pieces of state: currentCompareMap, the canvas maps drawViewMap and endDrawViewMap, the static
 * mContext and the current student in Constant.stuId.
 */
package com.belvoto.huiban.penlibrary.tsd;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.belvoto.huiban.penlibrary.PenLibraryInit;
import com.belvoto.huiban.penlibrary.PenRequest;
import com.belvoto.huiban.penlibrary.data.Constant;
import com.belvoto.huiban.penlibrary.data.PaperData;
import com.belvoto.huiban.penlibrary.data.PenNotice;
import com.belvoto.huiban.penlibrary.data.ReactEventBean;
import com.belvoto.huiban.penlibrary.data.StuInfoBean;
import com.belvoto.huiban.penlibrary.db.bean.BookData;
import com.belvoto.huiban.penlibrary.db.bean.TstudyDotInfo;
import com.belvoto.huiban.penlibrary.util.DrawUtil;
import com.belvoto.retrofitlibrary.internet.RetrofitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TstudyDrawUtil extends DrawUtil<TstudyDrawView, TstudyDotInfo> {
    private static final String TAG = "TstudyDrawUtil";
    /**
     * Single shared instance, created and initialised on the first getInstance call.
     */
    private static TstudyDrawUtil bookDataUtil;
    /**
     * Target canvas size used only by changeDrawDot when scaling roster-page coordinates.
     */
    private int mWidth = 842;
    private int mHeight = 1190;

    public static TstudyDrawUtil getInstance(Context context) {
        // The static context is replaced on every call, even when the instance already exists, so
        // canvases created later use the most recent caller's context.
        mContext = context;
        if (bookDataUtil == null) {
            bookDataUtil = new TstudyDrawUtil();
            bookDataUtil.init();
        }
        return bookDataUtil;
    }

    /**
     * 获取到 数据 调度分发处
     *
     * @param bookPageKey
     * @param isOffline
     */
    @Override
    public void sqlProcess(String bookPageKey, boolean isOffline) {
        // Looks up the stored sheet record for the current student and this page key.
        BookData bookData = searchData(Constant.stuId, bookPageKey);

        // Only commit statuses 1, 3 and 4 lead to a commit; setting status 2 marks the sheet as
        // finally judged, which matchFinishDot checks to stop reacting to the confirm area.
        boolean unfinishedIsEqualsOnLine = (bookData.getCommitStatus() == 1);
        unfinishedIsEqualsOnLine = unfinishedIsEqualsOnLine ? true : bookData.getCommitStatus() == 1;
        unfinishedIsEqualsOnLine = unfinishedIsEqualsOnLine ? true : bookData.getCommitStatus() == 3;
        unfinishedIsEqualsOnLine = unfinishedIsEqualsOnLine ? true : bookData.getCommitStatus() == 4;
        if (unfinishedIsEqualsOnLine) {
            bookData.setCommitStatus(2);
            // A record owned by another student sends notice 4, deletes the record and drops the
            // page's canvas without committing anything.
            if (!Constant.stuId.equals(bookData.getStuId())) {
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(4, "非本人答题卡，请核对后再作答"));
                PenLibraryInit.getInstance().getDbManager().removeBook(bookData);
                if (drawViewMap.containsKey(bookPageKey)) {
                    drawViewMap.remove(bookPageKey);
                }
                return;
            }
            if (bookData != null) { //bookData不为null
                String stringPageSort = bookData.getPageInfo();
                String[] split = new String[]{bookPageKey};
                // pageInfo holds one page or a comma-separated list of pages. When it is null,
                // only the dots of this page are committed.
                if (stringPageSort != null) { //如果页码信息不为null,就用逗号截取
                    if (stringPageSort.contains(",")) {
                        split = stringPageSort.split(",");
                    } else {
                        split = new String[]{stringPageSort};
                    }
                }

                // Dots are read from the database page by page in pageInfo order, so "3,4" yields
                // all dots of page 3 and then page 4, which setDotInfo converts with the record
                // before commitTrail.
                List<TstudyDotInfo> pageDotInfoList = new ArrayList<>();
                for (String page : split) {
                    List<TstudyDotInfo> dotInfoList = PenLibraryInit.getInstance().getDbManager().findByBookIdInTsdDot(Constant.stuId, page);
                    pageDotInfoList.addAll(dotInfoList);
                }
                commitTrail(setDotInfo(pageDotInfoList, bookData));
            }
        }
    }


    /**
     * 将点的信息转换成点, 画出来
     *
     * @param info
     */
    @Override
    protected void drawDot(TstudyDotInfo info, int type) {
        Log.e("拓思德测试", "drawDot");
        if (info == null) {
            return;
        }
        // Each page address owns one canvas, which is reused by every later stroke on that page.
        String pagenum = info.pageAddress;

        TstudyDrawView drawView;
        if (drawViewMap.containsKey(pagenum)) {
            Log.e("拓思德测试", "drawDot_已经存在了:" + info.pageAddress);
            drawView = drawViewMap.get(pagenum);
        } else {
            Log.e("拓思德测试", "drawDot——不存在，重新new:" + info.pageAddress);
            // The canvas size comes from the draw-size map keyed by type; the first value is used
            // as the width and the second as the height. A type missing from the map makes drawXY
            // null.
            int[] drawXY = PenLibraryInit.getInstance().getPenInitUtils().getDrawXYMap().get(type);
            drawView = new TstudyDrawView(mContext, drawXY[0], drawXY[1]);
            drawViewMap.put(pagenum, drawView);
        }
        //在这一笔画出一个点
        drawView.draw(info);
    }


    /**
     * 处理点的信息, 改变学生的状态
     */
    @Override
    protected void dotManager(final List<TstudyDotInfo> dotList, final boolean isOffline) {
        // The whole list is treated as one page; compareDot always passes at least the pen-up dot
        // and has already rewritten merged pages to a single address.
        final String bookPageNum = dotList.get(0).pageAddress;
        // Every dot is stored before any status or owner check, so dots stay in the database even
        // when the stroke is rejected below.
        for (TstudyDotInfo info : dotList) {
            PenLibraryInit.getInstance().getDbManager().insert(info);
        }
        BookData bookData = getBookData(bookPageNum, dotList.size(), isOffline);
        if (bookData == null) {
            return;
        }
        // A record with commit status 0 stops here, so no finish check runs.
        if (bookData.getCommitStatus() == 0) {
            return;
        }

        if (!bookData.getStuId().equals(Constant.stuId)) { //存入数据库中的那个学生,与现在的学生不对应
            PenLibraryInit.getInstance().getDbManager().removeBook(bookData);
            if (drawViewMap.containsKey(bookPageNum)) {
                drawViewMap.remove(bookPageNum);
            }
            // The mismatch notice is sent only for live strokes with more than 3 dots; offline
            // sync and short marks remove the record silently.
            if (!isOffline) {
                if (dotList.size() > 3)
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(5, "非本人答题卡，请核对后作答"));
            }
        } else {
            // Only one worker runs at a time, and a stroke that arrives while it is running skips
            // the finish check.
            if (null == finishThreadListener) {
                finishThreadListener = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The worker thread gets its own Looper, presumably so handlers created
                        // during sqlProcess can post. The looper is told to quit before
                        // Looper.loop(), so the loop delivers what is already due and the thread
                        // ends; clearing the field lets the next stroke start a new thread.
                        Looper.prepare();
                        boolean finish = matchFinishDot(dotList, bookPageNum, Constant.stuId, isOffline);
                        if (finish) {
                            sqlProcess(bookPageNum, isOffline);
                        }
                        finishThreadListener = null;
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                });
                finishThreadListener.start(); //开启子线程,进行对数据进行判定
            }
        }
    }

    @Override
    public void compareDot(TstudyDotInfo dotInfo, boolean isOffline) {
        if (dotInfo == null) {
            return;
        }
        String pagenum = dotInfo.pageAddress;
        if (TextUtils.isEmpty(pagenum)) {
            return;
        }
        if (pagenum.equals("0.0.0.0")) {
            return;
        }

        // Dots accumulate per page address in currentCompareMap until a pen-up dot arrives.
        List<TstudyDotInfo> list = new ArrayList<>();
        if (currentCompareMap.containsKey(pagenum)) {
            list = currentCompareMap.get(pagenum);
        }
        list.add(dotInfo);
        currentCompareMap.put(pagenum, list);

        if (dotInfo.state == TstudyDotInfo.PEN_UP) {//一页的抬笔事件
            if (currentCompareMap.keySet().size() > 0) {
                String tempKey = "";
                // The loop takes the first entry with a usable key and, within it, the first dot
                // whose X and Y are both nonzero. For example, dots (0,0) and (120,340) give
                // nX=120 and nY=340. If every dot has a zero coordinate, the last dot's values
                // remain.
                int nX = 0, nY = 0;
                for (Map.Entry<String, List<TstudyDotInfo>> entry : currentCompareMap.entrySet()) {
                    tempKey = entry.getKey();
                    List<TstudyDotInfo> infoList = entry.getValue();
                    for (int i = 0; i < infoList.size(); i++) {
                        nX = infoList.get(i).getNX();
                        nY = infoList.get(i).getnY();
                        if (nX != 0 && nY != 0) {
                            break;
                        }
                    }
                    Log.e(TAG, "compareDot: ---pageNumber=" + tempKey + "----x=" + nX + "-------y=" + nY);
                    if (!TextUtils.isEmpty(tempKey) && !tempKey.equals("0.0.0.0")) {
                        break;
                    }
                }

                // A stroke on a teacher's roster page selects a student instead of answering, so
                // its dots are not stored; the request callback clears the buffer.
                BookData teacherData = PenLibraryInit.getInstance().getDbManager().findByTeacherClassBookPage(tempKey);
                if (teacherData != null) {
                    Log.e(TAG, "compareDot: ----这一笔信息为学生名单");
                    getStuIdentifyCodeDetailFind(nX, nY, tempKey);
                    return;
                }

                // With no student selected, the stroke is discarded and an event asks the user to
                // pick one.
                if (TextUtils.isEmpty(Constant.stuId)) {
                    currentCompareMap.clear();
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "请先勾选学生您要批阅的学生"));
                    return;
                }

                // The buffer is copied and cleared so that the next stroke starts empty while this
                // one is processed.
                Map<String, List<TstudyDotInfo>> tempMap = new HashMap<>();
                tempMap.putAll(currentCompareMap);
                currentCompareMap.clear();

                // 多页时把所有点归到点数最多的那一页
                if (tempMap.keySet().size() > 1) {
                    int maxCount = 0;
                    String maxKey = null;
                    for (Map.Entry<String, List<TstudyDotInfo>> entry : tempMap.entrySet()) {
                        List<TstudyDotInfo> pagenumList = entry.getValue();
                        // Because the comparison is >=, a tie goes to the entry iterated later.
                        // For example, 12 dots on page A and 3 on page B rewrite all 15 dots to A.
                        if (pagenumList.size() >= maxCount) {
                            maxCount = pagenumList.size();
                            maxKey = entry.getKey();
                        }
                    }
                    if (maxKey != null) {
                        for (List<TstudyDotInfo> valueList : tempMap.values()) {
                            for (TstudyDotInfo info : valueList) {
                                info.pageAddress = maxKey;
                                info.bookPage = maxKey;
                            }
                        }
                    }
                }


                // The flattened order follows HashMap iteration, so dots from different pages are
                // not kept in pen order.
                List<TstudyDotInfo> dataInfoList = new ArrayList<>();
                for (List<TstudyDotInfo> infoList : tempMap.values()) {
                    dataInfoList.addAll(infoList);
                }

                for (TstudyDotInfo info : dataInfoList) {
                    Log.e(TAG, "拓思德测试_compareDot--->" + info.toString());
                }
                dotManager(dataInfoList, isOffline);
            }
        }
    }

    /********************************* 处理确认杆 点阵信息 ***********************************/

    /**
     * 处理结束线的事件
     * 处理点的信息, 改变学生的状态
     */
    @Override
    protected boolean matchFinishDot(final List<TstudyDotInfo> dotList, String page, String stuId, boolean isOffline) {
        BookData bookData = searchData(stuId, page);

        if (null == bookData)
            return false;

        // The sheet's detail JSON supplies the confirm-area page and rectangle.
        PaperData data = PenLibraryInit.getGson().fromJson(bookData.getDetail(), PaperData.class);

        if (null != data) {
            String pageNum = data.getCorrect_pageNum();
            // The rectangle is doubled into canvas units, and its height gets 10 more. For
            // example, x=100, y=500, w=60, h=20 spans x 200–320 and y 1000–1050.
            int x = data.getCorrect_x() * 2;
            int y = data.getCorrect_y() * 2;
            int w = data.getCorrect_w() * 2;
            int h = data.getCorrect_h() * 2 + 10;

            if (page.equals(pageNum)) {
                TstudyDrawView finishDrawView;
                // The confirm canvas is keyed by student and page and kept across strokes until a
                // finish is detected.
                String finishKey = stuId + "-" + page;
                if (endDrawViewMap.containsKey(finishKey)) {
                    finishDrawView = endDrawViewMap.get(finishKey);
                } else {
                    //如果没有这个key,去获取画布的宽高信息
                    int[] drawXY = PenLibraryInit.getInstance().getPenInitUtils().getDrawXYMap().get(bookData.getType());
                    finishDrawView = new TstudyDrawView(mContext, drawXY[0], drawXY[1]);
                    endDrawViewMap.put(finishKey, finishDrawView);
                }
                int matchCount = 0;
                boolean isFirst = false;
                for (TstudyDotInfo info : dotList) {
                    // Each dot is converted to canvas coordinates for the sheet's type before the
                    // hit test.
                    float[] newXY = finishDrawView.changeDrawDot(info, bookData.getType());
                    float newX = newXY[0];
                    float newY = newXY[1];

                    Log.e(TAG, "转换后x:" + newX + "-----转换后：y:" + newY);
                    //如果在判定区域中
                    if (newX >= x && newX <= x + w && newY >= y && newY <= y + h) {
                        // Once the sheet has status 2, the first dot that hits the area ends the
                        // check with false.
                        if (bookData.getCommitStatus() == 2) { //如果已经有了最终的判定
                            return false;
                        }
                        matchCount++;
                        if (!isFirst) {
                            isFirst = true;
                            // The first hit is marked PEN_DOWN before drawing, which changes the
                            // dot object itself.
                            if (info.state != TstudyDotInfo.PEN_DOWN)
                                info.state = TstudyDotInfo.PEN_DOWN;
                        }

                        finishDrawView.draw(info); //画出确认杆
                    }
                }
                // The hits are counted per stroke and not summed across strokes. One to three hits
                // return false and keep the canvas; four or more remove and clear it and report a
                // finish.
                if (matchCount == 0) {
                    return false;
                } else if (matchCount >= 4) { //判定结束点阵数量
                    endDrawViewMap.remove(finishKey);
                    finishDrawView.clear();
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * 根据坐标获取当前图片的信息
     */
    private void getStuIdentifyCodeDetailFind(int x, int y, String currentCodeNum) {

        // The raw dot coordinates are scaled to the 842×1190 canvas and truncated to int for the
        // request.
        float[] floats = changeDrawDot(x, y);
        int newX = (int) floats[0];
        int newY = (int) floats[1];

        // The server resolves the student from the school, roster page and point; success or error
        // clears the stroke buffer.
        PenRequest.getInstanse().getStuIdentifyCodeDetailFind(Constant.schoolId, currentCodeNum, newX,
                newY, new RetrofitService.CallResult<StuInfoBean>(StuInfoBean.class) {
                    @Override
                    protected void success(StuInfoBean bean) {
                        currentCompareMap.clear();
                        if (bean.isSuccess()) {
                            // The switch is announced only when a previous student name exists and
                            // differs from the returned one.
                            if (!TextUtils.isEmpty(Constant.stuName) && !Constant.stuName.equals(bean.getData().getName())) {
                                PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "您将从 " + Constant.stuName + "同学切换到批阅" + bean.getData().getName() + "同学"));
                            }

                            // Later strokes are stored and checked against this new student id.
                            Constant.stuId = bean.getData().getStuId() + "";
                            Constant.stuName = bean.getData().getName();

                            PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSendStuName", 2, Constant.stuName));
                        }
                    }

                    @Override
                    protected void error(String msg) {
                        currentCompareMap.clear();
                    }
                });
    }

    public float[] changeDrawDot(int x, int y) {
        float[] myFloats = new float[2];

        myFloats[0] = x;
        myFloats[1] = y;

        // Pen units are mapped linearly onto the canvas. For example, x=3965 gives 3965×842/7930 =
        // 421, and y=5550 gives 5550×1190/11100 = 595.
        float everyX = mWidth / 7930F;
        float everyY = mHeight / 11100F;

        myFloats[0] = myFloats[0] * everyX;
        myFloats[1] = myFloats[1] * everyY;

        return myFloats;
    }
}
