/*
 * Turns the pen's raw dot stream into strokes for marking a student's answer sheet, and routes
 * each finished stroke. Dots build up in rcList until a pen-up. compareDot then rebuilds the
 * stroke, buffers it in tstudyToleranceDotInfos, and uses its book page key to decide whether it
 * selects a student on a roster page or marks the selected student's paper. Paper strokes go
 * through dotManager_v7, which matches them against the paper's commit areas on a background
 * thread and then either commits or asks the front end to finish marking. The deprecated chain of
 * dotManager, matchFinishDot and sqlProcess does the same job with a single padded correct area
 * and the commit status in BookData. drawDot keeps one cached draw view per page address.
 */
package com.syvovik.huiban.penlibrary.tsd;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.data.NewPaperMarkBean;
import com.syvovik.huiban.penlibrary.data.PaperData;
import com.syvovik.huiban.penlibrary.data.PenNotice;
import com.syvovik.huiban.penlibrary.data.ReactEventBean;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.NewTsdBookData;
import com.syvovik.huiban.penlibrary.db.bean.TstudyDotInfo;
import com.syvovik.huiban.penlibrary.util.DrawUtil;
import com.syvovik.huiban.penlibrary.util.TestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * @描述:对笔画坐标进行处理
 */
public class TstudyDrawUtil extends DrawUtil<TstudyDrawView, TstudyDotInfo> {

    private static final String TAG = "TstudyDrawUtil";
    /**
     * Single shared instance, created lazily by getInstance and reused by every later call.
     */
    private static TstudyDrawUtil bookDataUtil;

    public static TstudyDrawUtil getInstance(Context mContext) {
        // The static context is replaced on every call, even when the instance already exists, so
        // new draw views and TestUtils use the most recent caller's context.
        TstudyDrawUtil.mContext = mContext;

        if (bookDataUtil == null) {
            bookDataUtil = new TstudyDrawUtil();
            // init runs once, only when the instance is first created.
            bookDataUtil.init();
        }

        return bookDataUtil;
    }

    /**
     * 对 TstudyDotInfo 进行处理
     * @param info 笔迹点
     */
    @Override
    public void compareDot(TstudyDotInfo info, boolean isOffline) {
        // Dots of the current stroke build up here; any state other than pen-up only buffers the
        // dot and returns.
        rcList.add(info);
        if (info.state == TstudyDotInfo.PEN_UP) {
            List<TstudyDotInfo> submissionRegionDotInfos = new ArrayList<>();
            // The whole stroke moves into tstudyDotInfoList and rcList is emptied, so the next
            // pen-down starts a fresh buffer.
            tstudyDotInfoList.addAll(rcList);
            rcList.clear();
            /**
             *  处理容错容配的点 ，只保存 抬笔和落笔 之间的轨迹
             */
            String finalBookPageKey = "";
            // These track the stroke's last move dot: its page key picks the route and its
            // coordinates feed the student lookup. A stroke with no move dots leaves the key
            // empty.
            int correct_x = 0, correct_y = 0;

            // Rebuilds the stroke as move dots framed by a pen-down and a pen-up copied from the
            // neighbouring move dot. For example, DOWN, M(5,7), M(9,8), UP becomes DOWN(5,7),
            // M(5,7), M(9,8), UP(9,8). A down or up that has no neighbouring move adds nothing.
            for (int i = 0; i < tstudyDotInfoList.size(); i++) {
                if (tstudyDotInfoList.get(i).state == TstudyDotInfo.PEN_DOWN) {
                    int x = i + 1;
                    if (x < tstudyDotInfoList.size()) {
                        TstudyDotInfo traceDotInfo = tstudyDotInfoList.get(x);
                        if (traceDotInfo.state == TstudyDotInfo.PEN_MOVE) {
                            // The copied pen-down takes the current Constant.stuId rather than any
                            // id from the source dot.
                            submissionRegionDotInfos.add(new TstudyDotInfo(TstudyDotInfo.PEN_DOWN, traceDotInfo.pageAddress,
                                    traceDotInfo.nX, traceDotInfo.nY, traceDotInfo.nForce, traceDotInfo.strokeNum
                                    , traceDotInfo.time, Constant.stuId, traceDotInfo.bookPage));
                        }
                    }
                } else if (tstudyDotInfoList.get(i).state == TstudyDotInfo.PEN_MOVE) {
                    TstudyDotInfo traceDotInfo = tstudyDotInfoList.get(i);
                    finalBookPageKey = traceDotInfo.bookPage;
                    correct_x = traceDotInfo.nX;
                    correct_y = traceDotInfo.nY;
                    submissionRegionDotInfos.add(traceDotInfo);
                } else if (tstudyDotInfoList.get(i).state == TstudyDotInfo.PEN_UP) {
                    int x = i - 1;
                    // The previous dot must be at index 1 or later, so a pen-up at index 1 gets no
                    // closing copy.
                    if (x > 0 && x < tstudyDotInfoList.size()) {
                        TstudyDotInfo traceDotInfo = tstudyDotInfoList.get(x);
                        if (traceDotInfo.state == TstudyDotInfo.PEN_MOVE) {
                            submissionRegionDotInfos.add(new TstudyDotInfo(TstudyDotInfo.PEN_UP, traceDotInfo.pageAddress,
                                    traceDotInfo.nX, traceDotInfo.nY, traceDotInfo.nForce, traceDotInfo.strokeNum
                                    , traceDotInfo.time, Constant.stuId, traceDotInfo.bookPage));
                        }
                    }
                }
            }
            // 缺省一定的距离后，可以保存点
            tstudyToleranceDotInfos.addAll(submissionRegionDotInfos);
            // Cleared after every pen-up so that each stroke is parsed on its own.
            tstudyDotInfoList.clear();

            // A match means the stroke was written on a page registered for a teacher's class
            // list, so it picks a student instead of marking a paper.
            if (PenLibraryInit.getInstance().getDbManager().findByTeacherClassBookPage(finalBookPageKey) != null) {
                Log.e(TAG, "compareDot: ----这一笔信息为学生名单:  是否显示 ：  " + Constant.manualSubmission);
                // While the current student's marking is unfinished, picking another student is
                // refused; the buffered tolerance dots are kept, without this stroke's.
                if (Constant.isUnFinished) {
                    tstudyToleranceDotInfos.removeAll(submissionRegionDotInfos);
                    //弹出选值框
                    PenLibraryInit.getInstance().getOnEventCallBack().
                            sendEvent(new ReactEventBean("EventSend_String", ReactEventBean.PIYUE_UNFINISHED_SWIRCH_STUDENT, "请先完成当前学生批阅！"));
                } else {
                    // Choosing a new student discards every buffered dot so none carry over to the
                    // new student's paper. The lookup uses the coordinates of the last move dot.
                    tstudyToleranceDotInfos.clear();
                    submissionRegionDotInfos.clear();
                    getStuIdentifyCodeDetailFind(correct_x, correct_y, finalBookPageKey);
                }
            } else {
                // With no student selected, the stroke cannot be attached to a paper, so it and
                // the buffer are dropped and event code 6 asks the user to choose one.
                if (TextUtils.isEmpty(Constant.stuId)) {
                    submissionRegionDotInfos.clear();
                    tstudyToleranceDotInfos.clear();
                    PenLibraryInit.getInstance().getOnEventCallBack().
                            sendEvent(new ReactEventBean("EventSend_String", 6, "请先勾选学生您要批阅的学生"));
                    return;
                }
                // Only strokes that are not on a roster page and have a selected student reach V7
                // matching.
                dotManager_v7(submissionRegionDotInfos, finalBookPageKey, isOffline);
            }
        }
    }

    /**
     * V7 处理笔迹点，在提交区域内时检查批阅状态并提交
     * @param finalBookPageKey   新的bookPageKey
     */
    protected void dotManager_v7(List<TstudyDotInfo> submissionRegionDotInfos, String finalBookPageKey, boolean isOffline) {
        if (TextUtils.isEmpty(finalBookPageKey) || finalBookPageKey.equals("0.0.0.0")) {
            return;
        }
        //查询当前试卷内 所有试题区域信息  判断 是否完成所有试题
        NewTsdBookData bookData = getTsdBookData_parV7(submissionRegionDotInfos, finalBookPageKey, submissionRegionDotInfos.size());
        if (bookData != null) {
            // Matching and the database checks run on a new cached pool for each stroke, off the
            // caller's thread. compareDot creates a new list per stroke and does not touch it
            // after this call.
            Executors.newCachedThreadPool()
                    .execute(new Runnable() {
                        @Override
                        public void run() {
                            //v7 匹配完成逻辑 返回值  commitKey 进行提交操作
                            String commitKey = matchFinishDot_V7(bookData, submissionRegionDotInfos, finalBookPageKey, bookData.getMoreClass());

                            if (commitKey != null) {
                                Log.e(TAG, "run: 在提交区域");
                                //查找 当前 commitKey 内题目是否全部批阅完成
                                boolean isAllMark = checkIsMark(commitKey);
                                Log.e(TAG, "run: 全部批阅完成，执行提交逻辑 isAllMark: " + isAllMark);

                                // The commit runs only when every question under this commit area
                                // is marked. Otherwise the front end receives stuId, page key and
                                // commitKey joined by underscores, so it can point to what is
                                // still unmarked.
                                if (isAllMark) {
                                    Log.e(TAG, "执行提交逻辑: 全部批阅完成，执行提交逻辑");
                                    assemblyDataAndCommit(commitKey, finalBookPageKey, isOffline);
                                } else {
                                    Log.e(TAG, "run: 有未完成批阅的试题，终止提交，并提示");
                                    PenLibraryInit.getInstance().getOnEventCallBack().
                                            sendEvent(new ReactEventBean("EventToRead", ReactEventBean.PIYUE_TO_READ, Constant.stuId + "_" + finalBookPageKey + "_" + commitKey));
                                }
                            } else {
                                Log.e(TAG, "run: 不在--提交区域");
                            }


                        }
                    });

        }
    }

    /**
     * V7 匹配完成逻辑 返回值  commitKey
     * 判断批阅后形成笔迹点轨迹 所在范围
     * @param commitBookData 当前切割之前的数据
     * @param submissionRegionDotInfos 形成的数据
     * @param finalBookPageKey 当前 bookPageKey
     * @param isMultiClass  true 多个班级 else  单个班级
     */
    protected String matchFinishDot_V7(NewTsdBookData commitBookData, List<TstudyDotInfo> submissionRegionDotInfos, String finalBookPageKey, boolean isMultiClass) {
        // Missing book data ends matching with no commit key.
        if (commitBookData == null) {
            Log.e(TAG, "matchFinishDot_V7:  数据库内没信息，不进行匹配");
            return null;
        }
        NewPaperMarkBean.PaperMark.Info info = commitBookData.getInfo();
        List<NewPaperMarkBean.PaperMark.Info.Cmt_area> cmt_areas = info.getCmt_area();
        List<NewPaperMarkBean.PaperMark.Info.Area> areas = info.getArea();
        // Matching against the question areas happens only for multi-class papers. The call is
        // used only for its effects, and the commit key comes from the next step in either case.
        if (isMultiClass) {
            //判断数据是否在 指定范围内
            judgeTrajectoryWhereArea(submissionRegionDotInfos, areas, commitBookData);
        }
        //判断数据是否在 指定提交区域
        return judgeTrajectoryWhereCommitArea(submissionRegionDotInfos, cmt_areas, commitBookData, finalBookPageKey, isMultiClass);
    }

    /**
     * 组装数据并提交
     *
     * @param commitKey        提交区域的 key
     * @param finalBookPageKey 当前id
     * @param isOffline        是否离线数据
     */
    @Override
    public void assemblyDataAndCommit(String commitKey, String finalBookPageKey, boolean isOffline) {
        // The offline flag is dropped, because V7 assembly takes only the commit key and the page
        // key.
        assemblyDataAndCommit_V7(commitKey, finalBookPageKey);
    }

    /**
     * 对提交区域 进行匹配  V7 前所用 方法
     *
     * @param submissionRegionDotInfos 笔迹点数据
     * @param finalBookPageKey         当前id
     */
    @Deprecated
    @Override
    protected void dotManager(List<TstudyDotInfo> submissionRegionDotInfos, String finalBookPageKey, boolean isOffline) {
        if (TextUtils.isEmpty(finalBookPageKey) || finalBookPageKey.equals("0.0.0.0")) {
            return;
        }

        //创建数据  包括 box 的数据 和trail[] 数组
        BookData bookData = getTsdBookData(submissionRegionDotInfos, finalBookPageKey, submissionRegionDotInfos.size(), isOffline);
        if (bookData == null) {
            return;
        }

        //提交状态为 0 时不处理
        if (bookData.getCommitStatus() == BookData.STATUS_UNREQUEST) {
            return;
        }
        // Buffered dots are attached to the book data before the buffer is cleared, so each dot is
        // passed on only once.
        TestUtils.setDotInfo(mContext, tstudyToleranceDotInfos, bookData);
        tstudyToleranceDotInfos.clear();
        Executors.newCachedThreadPool()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // A stroke in the submit area goes to the commit check; any other stroke
                        // goes to the marking progress check.
                        if (matchFinishDot(submissionRegionDotInfos, finalBookPageKey, Constant.stuId, isOffline)) {
                            sqlProcess(finalBookPageKey, isOffline);
                        } else {
                            checkPiYueProgress(submissionRegionDotInfos, finalBookPageKey, Constant.stuId, isOffline);
                        }
                    }
                });
    }


    /**
     * 判断形成的笔迹装入的数据 是否在 提交区域 V7 前使用
     *
     * @param submissionRegionDotInfos 获取轨迹的坐标点
     * @param bookPage                 书页
     * @param stuId                    学号
     * @return 至少 3 个点落在提交区域内时为 true
     */
    @Deprecated
    @Override
    protected boolean matchFinishDot(List<TstudyDotInfo> submissionRegionDotInfos, String bookPage, String stuId, boolean isOffline) {
        Log.e(TAG, "检测提交区域:------1--------");
        //查看数据库内是否有相应的数据
        BookData bookData = searchData(stuId, bookPage);

        //如果没有查到数据
        if (bookData == null) {
            Log.e(TAG, "检测提交区域:------2--------");
            return false;
        }
        // The question layout, including the correct area, is parsed from the JSON in the book's
        // detail field.
        PaperData paperData = PenLibraryInit.getGson().fromJson(bookData.getDetail(), PaperData.class);

        //得到查询到试题的坐标
        if (paperData == null) {
            Log.e(TAG, "检测提交区域:------3--------");
            return false;
        }
        String correct_page = paperData.getCorrect_pageNum();
        int correct_x = paperData.getCorrect_x();
        int correct_y = paperData.getCorrect_y();
        int correct_width = paperData.getCorrect_w();
        int correct_height = paperData.getCorrect_h();

        // The padding grows the area only to the right and downward. For example, x=100 and w=50
        // accept x from 100 to 160, while the left edge stays at 100.
        correct_width += 10;
        correct_height += 10;

        Log.e(TAG, "检测提交区域:------4--------" + "bookId:" + bookPage + "------correct_page:" + correct_page);

        //匹配查到的页码和 写入的页码是否匹配
        if (!bookPage.equals(correct_page)) {
            return false;
        }

        Log.e(TAG, "检测提交区域:--------------" + correct_x + "---" + correct_y + "----" + correct_width + "-----" + correct_height + "-----------size:" + submissionRegionDotInfos.size());

        int count = 0;
        boolean isTestStatus = false;

        for (TstudyDotInfo traceDotInfo : submissionRegionDotInfos) {
            // Each dot is converted into drawing coordinates for the book type before the test, so
            // the area bounds are compared in those units.
            float[] dot = changeDrawDot(traceDotInfo, bookData.getType());
            float x = dot[0];
            float y = dot[1];
            //得到x、y
            Log.e(TAG, "检测提交区域---转换后x:" + x + "-----转换后：y:" + y);

            if (x >= correct_x && x <= correct_x + correct_width && y >= correct_y && y <= correct_y + correct_height) {
                //到达结束区域，判断批阅状态
                if (bookData.getCommitStatus() == BookData.STATUS_COMMITINGT) {
                    return false;
                }
                count++;
                // The first dot inside the area is relabelled as pen-down in place, which changes
                // the caller's list.
                if (!isTestStatus) {
                    traceDotInfo.state = TstudyDotInfo.PEN_DOWN;
                    isTestStatus = true;
                }
            }
        }

        Log.e(TAG, "检测提交区域---endCount:" + count);
        if (count == 0) {
            return false;
        }
        // Fewer than 3 hits are not a submit mark. For example, 2 of 40 dots inside returns false.
        if (count >= 3) {
            return true;
        }

        return false;
    }

    /**
     * 检查批阅状态，并提交轨迹
     */
    @Override
    public void sqlProcess(String finalBookPageKey, boolean isOffline) {
        //查询批阅的试卷
        BookData bookData = searchData(Constant.stuId, finalBookPageKey);
        Log.e(TAG, "sqlProcess: 检测是否有未批阅题1111111：" + Constant.manualSubmission);
        // With manual submission on, the unmarked-question check is skipped and control goes
        // straight to the status check.
        if (!Constant.manualSubmission) {
            Log.e(TAG, "sqlProcess: 检测是否有未批阅题：" + Constant.manualSubmission);
            //检测是否批阅全部题目
            PaperData paperData = PenLibraryInit.getGson().fromJson(bookData.getDetail(), PaperData.class);
            Log.e(TAG, "sqlProcess: getDetail " + bookData.getDetail());
            // Only papers of version 6 or later are checked against Constant.newMarkList. A failed
            // parse or an older version skips the check.
            if (paperData != null && paperData.getVersion() >= 6) {
                Log.e(TAG, "sqlProcess:Constant.newMarkList :  " + Constant.newMarkList);
                if (Constant.newMarkList.size() > 0) {

                    for (int j = 0; j < Constant.newMarkList.size(); j++) {
                        PaperData.PaperMarkBean paperMarkBean = Constant.newMarkList.get(j);
                        if (paperMarkBean != null) {
                            for (int m = 0; m < paperMarkBean.getExam().size(); m++) {
                                // The first unmarked question anywhere in the list stops the
                                // commit and sends stuId and page key, joined by an underscore, to
                                // the front end.
                                if (!paperMarkBean.getExam().get(m).isMark()) {
                                    PenLibraryInit.getInstance().getOnEventCallBack().
                                            sendEvent(new ReactEventBean("EventToRead", ReactEventBean.PIYUE_TO_READ, Constant.stuId + "_" + finalBookPageKey));
                                    return;
                                }
                            }
                        }

                    }
                }

            }


        }


        //查看当前试卷的批阅状态
        boolean isCommit = bookData.getCommitStatus() == BookData.STATUS_UNCOMMIT ||
                bookData.getCommitStatus() == BookData.STATUS_COMMIT_FAILE ||
                bookData.getCommitStatus() == BookData.STATUS_COMMIT_SUCCESS;
        // Only uncommitted, failed or already successful papers may commit; any other status ends
        // here. Setting the status to committing first is what makes matchFinishDot reject further
        // submit strokes.
        if (isCommit) {
            //修改试卷批阅状态
            bookData.setCommitStatus(BookData.STATUS_COMMITINGT);
            //判断是否为本人答题卡（当要批阅的笔记不是当前学生的笔记）
            if (!Constant.stuId.equals(bookData.getStuId())) {
                //弹出提示信息
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_NOT_ME, "非本人答题卡，请核对后再作答"));
                // A paper that belongs to another student is deleted from the database and its
                // draw view dropped, instead of being committed.
                PenLibraryInit.getInstance().getDbManager().removeBook(bookData);
                //删除页码
                drawViewMap.remove(finalBookPageKey);
                return;
            }
            //提交轨迹
            if (bookData != null) {
                // The trail is committed only after the status has been set to committing and the
                // owner has been checked.
                commitTrail(bookData);
            }
        }
    }


    /**
     * Draws one dot on the view for its page address, creating and caching that view the first
     * time the address appears.
     */
    @Override
    protected void drawDot(TstudyDotInfo traceDotInfo, int skinType) {
        Log.e("拓思德测试", "drawDot1");
        if (traceDotInfo == null) {
            return;
        }

        //如果页面画板存在,直接拿,不存在,需要新建new。
        TstudyDrawView drawView;

        String pageAddress = traceDotInfo.pageAddress;
        if (drawViewMap.containsKey(pageAddress)) {
            TstudyDrawView tstudyDrawView = drawViewMap.get(pageAddress);
            Log.e("拓思德测试", "drawDot_已经存在了:" + traceDotInfo.pageAddress);
            drawView = tstudyDrawView;
        } else {
            Log.e("拓思德测试", "drawDot1——不存在，重新new:" + traceDotInfo.pageAddress);
            //按皮肤类型取画板偏移
            int[] position = PenLibraryInit.getInstance().getPenInitUtils().getDrawXYMap().get(skinType);
            drawView = new TstudyDrawView(mContext, position[0], position[1]);
            drawViewMap.put(pageAddress, drawView);
        }

        //在view画板里画画
        drawView.draw(traceDotInfo);
    }
}
