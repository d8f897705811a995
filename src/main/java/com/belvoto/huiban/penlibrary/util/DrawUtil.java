/*
 * Base class for pen drawing that keeps per-page drawing state and runs the submission pipeline
 * for a page's strokes. getBookData finds or creates the local BookData row and, when it had to
 * create one, asks the server for the paper details and merges them back into that row. Strokes
 * are written to a trail file by setDotInfo. Then commitTrail zips and uploads the file,
 * getStartPath(BookData, String) turns the returned name into a full path, and commit submits the
 * work. Every outcome writes a commit status into the row and mirrors it into a RecordBookData
 * through refreshRecord; subclasses supply dot comparison and drawing.
 */
package com.belvoto.huiban.penlibrary.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belvoto.huiban.penlibrary.PenLibraryInit;
import com.belvoto.huiban.penlibrary.PenRequest;
import com.belvoto.huiban.penlibrary.R;
import com.belvoto.huiban.penlibrary.data.Constant;
import com.belvoto.huiban.penlibrary.data.PenNotice;
import com.belvoto.huiban.penlibrary.data.ReactEventBean;
import com.belvoto.huiban.penlibrary.data.ResultDataBean;
import com.belvoto.huiban.penlibrary.db.bean.BookData;
import com.belvoto.huiban.penlibrary.db.bean.DotBean;
import com.belvoto.huiban.penlibrary.db.bean.DotInfo;
import com.belvoto.huiban.penlibrary.db.bean.RecordBookData;
import com.belvoto.huiban.penlibrary.db.bean.TstudyDotInfo;
import com.belvoto.retrofitlibrary.bean.ImageUploadHeadBean;
import com.belvoto.retrofitlibrary.bean.ImageUploadResult;
import com.belvoto.retrofitlibrary.bean.ResultBean;
import com.belvoto.retrofitlibrary.internet.RetrofitService;
import com.belvoto.retrofitlibrary.utils.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draw and Dot are chosen by subclasses; setDotInfo only serializes dots that are TstudyDotInfo or
 * DotInfo.
 */
public abstract class DrawUtil<Draw, Dot> {
    protected final String TAG = getClass().getSimpleName();
    /**
     * Keyed by strings; commit removes the entry keyed "stuId-bookPage" after every server reply
     * or error.
     */
    protected Map<String, Draw> endDrawViewMap = new HashMap<>();//上一次提交到网络的图 画笔重绘图
    /**
     * Static, so one context is shared by all instances; it is not assigned in this class, yet
     * setDotInfo, commitTrail and every failure notice read it.
     */
    protected static Context mContext;
    protected Thread finishThreadListener;
    protected Map<String, Draw> drawViewMap = new HashMap<>();//下一次提交到网络的图
    protected Map<String, List<Dot>> currentCompareMap = new HashMap<>();//当前页码点位对比集合
    /**
     * Default base path, overwritten whenever a getWebPath call returns data; it becomes the
     * prefix of the submitted trail path.
     */
    private String startPath = "http://hcloud.example:8091/";//外部地址


    /**
     * Fires an asynchronous base-path fetch; nothing waits for it, and on error the default
     * startPath stays.
     */
    public void init() {
        getStartPath();
    }

    public BookData searchData(String stuId, String bookPage) {
        return PenLibraryInit.getInstance().getDbManager().findByBookId(stuId, bookPage);
    }

    /**
     * Returns the existing row if there is one; otherwise it inserts a new row with commit status
     * 0 and start and end times set to now. It then starts the server request and returns before
     * the request completes, so the server fields reach the row later. The size argument only
     * decides the pen notice in the 1004 branch of request.
     */
    public BookData getBookData(String pageBook, int size, boolean matchFinish) {
        BookData bookBean = searchData(Constant.stuId, pageBook);
        if (null == bookBean) {
            bookBean = new BookData();
            bookBean.setStuId(Constant.stuId);
            bookBean.setPenSource(Constant.penType);
            bookBean.setPenSourceName(Constant.penSourceName);
            bookBean.setBookPage(pageBook);
            bookBean.setMyStartTime(System.currentTimeMillis());
            bookBean.setMyEndTime(System.currentTimeMillis());
            bookBean.setCommitStatus(0);
            LogUtil.e("流程测试", "初始化：STATUS_UNREQUEST___" + pageBook);
            // The row must exist before request runs, because the success callback looks it up
            // again with searchData instead of using the passed object.
            PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookBean);
            request(bookBean, Constant.stuId, pageBook, size, matchFinish);
        }
        return bookBean;
    }

    /**
     * synchronized only covers issuing the call; the callbacks run later, outside the lock.
     */
    public synchronized void request(BookData bookBean, String stu_Id, String bookPage, int size, boolean matchFinish) {
        PenRequest.getInstanse().getPaveMainById(stu_Id, Constant.userId, bookPage, new RetrofitService.CallResult<ResultDataBean>(ResultDataBean.class) {
            @Override
            protected void success(ResultDataBean result) {
                // Copies the server fields onto the row read back from the database and sets
                // status 1. stuId is reset to Constant.stuId and bookPage to the server's value,
                // not to the arguments.
                if (result.isSuccess()) {
                    BookData responseBean = result.getData();
                    BookData bookBeantemp = searchData(stu_Id, bookPage);
                    bookBeantemp.setCommitStatus(1);
                    bookBeantemp.setStuId(Constant.stuId);
                    bookBeantemp.setWorkId(responseBean.getWorkId());
                    bookBeantemp.setEndTime(responseBean.getEndTime());
                    bookBeantemp.setPdf(responseBean.getPdf());
                    bookBeantemp.setDetail(responseBean.getDetail());
                    bookBeantemp.setAddTime(responseBean.getAddTime());
                    bookBeantemp.setType(responseBean.getType());
                    bookBeantemp.setPageInfo(responseBean.getPageInfo());
                    bookBeantemp.setBookPage(responseBean.getBookPage());
                    bookBeantemp.setSubName(responseBean.getSubName());
                    bookBeantemp.setTheme(responseBean.getTheme());
                    bookBeantemp.setExamType(responseBean.getExamType());
                    bookBeantemp.setPaperId(responseBean.getPaperId());
                    bookBeantemp.setTitle(responseBean.getTitle());
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookBeantemp);
                    refreshRecord(bookBeantemp);
                } else {
                    LogUtil.e(TAG, "---试卷请求失败---没卷子||已做完");
                    // Deleting the row and its dots means the next getBookData for this page
                    // creates a fresh row and asks the server again.
                    PenLibraryInit.getInstance().getDbManager().removeBookById(stu_Id, bookPage);
                    PenLibraryInit.getInstance().getDbManager().removeTsdDotInfoById(stu_Id, bookPage);
                    // Code 1004 always raises the event, but the pen notice only when size exceeds
                    // 3 (size 4 notifies, size 3 does not). Code 1230 removes the data silently,
                    // and any other code raises the generic failure event.
                    if ("1004".equals(result.getCode())) {
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "非本人答题卡，请核对后作答！"));
                        if (size > 3) {
                            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(5, "非本人答题卡，请核对后作答"));
                        }
                    } else if (!"1230".equals(result.getCode())) {
                        PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "获取试卷信息失败！"));
                    }
                }
            }

            @Override
            protected void error(String msg) {
                // Unlike the failure branch above, a transport error removes only the book row and
                // leaves the stored dot info.
                Log.e(TAG, "error: ---" + msg);
                PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_String", 6, "获取试卷信息失败！"));
                PenLibraryInit.getInstance().getDbManager().removeBookById(stu_Id, bookPage);
            }
        });
    }

    //把位置点的详细信息保存到一个文件，保存触碰屏幕到离开屏幕的所有点
    protected BookData setDotInfo(List<Dot> dots, BookData bookBean) {
        // The trail text is the pen source name, an underscore, and then one JSON object per dot,
        // with no separator between them. A single DotBean is reused, so a field not set for a dot
        // keeps the previous dot's value.
        StringBuilder sb = new StringBuilder();
        sb.append(Constant.penSourceName + "_");
        DotBean dotBean = new DotBean();
        for (Dot dotInfo : dots) {
            if (dotInfo instanceof TstudyDotInfo) {
                TstudyDotInfo info = (TstudyDotInfo) dotInfo;
                dotBean.setbP(info.bookPage);
                dotBean.setFc(info.nForce);
                dotBean.setnX(info.nX);
                dotBean.setnY(info.nY);
                dotBean.setSt(info.state);
                dotBean.setTm(info.time);
            } else if (dotInfo instanceof DotInfo) {
                DotInfo info = (DotInfo) dotInfo;
                dotBean.setbP(info.getBookPage());
                dotBean.setFc(info.getForce());
                dotBean.setnX(tqlGetDotXY(info)[0]);
                dotBean.setnY(tqlGetDotXY(info)[1]);
                // A DotInfo whose type is none of these three keeps the state of the previous dot.
                if (com.midera.tqlpencomm.Dot.DotType.PEN_DOWN.equals(info.getType())) {
                    dotBean.setSt(TstudyDotInfo.PEN_DOWN);
                } else if (com.midera.tqlpencomm.Dot.DotType.PEN_UP.equals(info.getType())) {
                    dotBean.setSt(TstudyDotInfo.PEN_UP);
                } else if (com.midera.tqlpencomm.Dot.DotType.PEN_MOVE.equals(info.getType())) {
                    dotBean.setSt(TstudyDotInfo.PEN_MOVE);
                }
                dotBean.setTm(info.timelong);
            }
            sb.append(PenLibraryInit.getGson().toJson(dotBean));
        }
        String dotInfo = sb.toString();
        // saveTrail's result is stored as dotInfo, and commitTrail later reads it as the path of
        // the trail file to zip.
        dotInfo = BookUtil.saveTrail(mContext, dotInfo, bookBean.getWorkId());
        bookBean.setDotInfo(dotInfo);
        PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookBean);
        return bookBean;
    }

    /**
     * Status 3 is the value written on every failure path, and each path ends in refreshRecord so
     * the record mirror shows the same status.
     */
    public void commitTrail(final BookData bookData) {
        if (TextUtils.isEmpty(bookData.getDotInfo())) {
            bookData.setCommitStatus(3);
            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(1, mContext.getString(R.string.pen_commit_error) + ",轨迹文件为空"));
            refreshRecord(bookData);
        } else {
            Log.e(TAG, "commitTrail: ----源文件地址" + bookData.getDotInfo());
            final String filePath = FileZonversionZipUtil.generateFile(mContext, bookData.getWorkId(), bookData.getDotInfo());
            Log.e(TAG, "commitTrail: ----压缩文件地址" + filePath);
            // generateFile has already sent the failure notice when it returns null.
            if (filePath == null) {
                bookData.setCommitStatus(3);
                PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                refreshRecord(bookData);
                return;
            }
            File file = new File(filePath);
            // On error the zip is left on disk. On success the zip is deleted and the flow
            // continues to getStartPath, which builds the full trail path.
            PenRequest.getInstanse().commitPicture(file, new RetrofitService.CallPlaintext<ImageUploadResult>(ImageUploadResult.class) {
                @Override
                protected void error(String msg) {
                    bookData.setCommitStatus(3);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(1, mContext.getString(R.string.pen_commit_error) + ",轨迹信息上传失败"));
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_CommitTrajectoryError", 4, Constant.stuName));
                    refreshRecord(bookData);
                }

                @Override
                protected void result(ImageUploadResult result) {
                    String img = result.getImg();
                    // 上传成功后，删除zip文件；轨迹txt文件留到拿到前缀后再删
                    FileZonversionZipUtil.delete(filePath);
                    Log.e(TAG, "commitTrail: ----网络文件地址" + img);
                    getStartPath(bookData, img);
                }
            });
        }
    }

    /**
     * Also updates the shared startPath. For example, a base URL ending in "/" plus the name
     * "a.zip" gives the base URL followed by "a.zip", which replaces the local file path in
     * dotInfo before commit.
     */
    private void getStartPath(final BookData bookData, final String trail) {
        PenRequest.getInstanse().getWebPath(new RetrofitService.CallResult<ImageUploadHeadBean>(ImageUploadHeadBean.class) {
            @Override
            protected void success(ImageUploadHeadBean result) {
                ImageUploadHeadBean.DataBean data = result.getData();
                if (data != null) {
                    startPath = data.getUrl();
                    String trailPath = startPath + trail;
                    // The row now points at the uploaded trail, so the local text file goes.
                    FileZonversionZipUtil.delete(bookData.getDotInfo());
                    bookData.setDotInfo(trailPath);
                    commit(bookData);
                } else {
                    // When data is null, the local trail text file is kept and dotInfo still
                    // points to it.
                    bookData.setCommitStatus(3);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(1, mContext.getString(R.string.pen_commit_error) + ",网络错误"));
                    refreshRecord(bookData);
                }
            }

            @Override
            protected void error(String msg) {
                bookData.setCommitStatus(3);
                PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(1, mContext.getString(R.string.pen_commit_error) + ",网络错误"));
                refreshRecord(bookData);
            }
        });
    }

    /**
     * Looks up the record by the BookData id, then updates it in place or inserts a new one; the
     * month field takes myEndTime.
     */
    private RecordBookData refreshRecord(BookData bookBean) {
        RecordBookData recordBook = PenLibraryInit.getInstance().getDbManager().findRecord(bookBean.getId());
        if (null != recordBook) {
            recordBook.setBookPage(bookBean.getBookPage());
            recordBook.setTitle(bookBean.getTitle());
            recordBook.setCommitStatus(bookBean.getCommitStatus());
            recordBook.setMonth(bookBean.getMyEndTime());
            recordBook.setSubName(bookBean.getSubName());
            PenLibraryInit.getInstance().getDbManager().insertOrUpdate(recordBook);
        } else {
            recordBook = new RecordBookData(bookBean.getId(), bookBean.getStuId(), bookBean.getBookPage(), bookBean.getTitle(), bookBean.getCommitStatus(), bookBean.getMyEndTime(), bookBean.getSubName());
            PenLibraryInit.getInstance().getDbManager().insert(recordBook);
        }
        return recordBook;
    }

    /**
     * Success sets status 4 and clears the page's dots. Code 1231 deletes both the book row and
     * its record. Any other code sets status 3 and sends notices of kind 1 and 7, both carrying
     * the row.
     */
    private void commit(final BookData bookData) {
        PenRequest.getInstanse().uploadPenWork(bookData.getDotInfo(), bookData.getStuId(), bookData.getBookPage(), bookData.getPenSource(), bookData.getWorkId(), new RetrofitService.CallResult<ResultBean>(ResultBean.class) {
            @Override
            protected void success(ResultBean result) {
                if (result.isSuccess()) {
                    bookData.setCommitStatus(4);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                    refreshRecord(bookData);
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSendFinishSubmitted", 3, Constant.stuName));
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(6, "提交成功"));
                    clearDot(bookData);
                } else if ("1231".equals(result.getCode())) {
                    PenLibraryInit.getInstance().getDbManager().removeBookById(bookData.getStuId(), bookData.getBookPage());
                    PenLibraryInit.getInstance().getDbManager().removeRecordBook(bookData.getId());
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(1, mContext.getString(R.string.commit_error)));
                    clearDot(bookData);
                } else {
                    PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_CommitError", 5, Constant.stuName));
                    bookData.setCommitStatus(3);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                    refreshRecord(bookData);
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(1, mContext.getString(R.string.pen_commit_error), bookData));
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(7, mContext.getString(R.string.pen_commit_error), bookData));
                }
                // For stuId "s1" and bookPage "12" the key is "s1-12", and the drawing cached
                // under it in endDrawViewMap is dropped.
                String flagKey = bookData.getStuId() + "-" + bookData.getBookPage();
                clearEndDrawView(flagKey);
            }

            @Override
            protected void error(String msg) {
                // The guard lets the error event and notices still go out if saving the status
                // fails.
                try {
                    bookData.setCommitStatus(3);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PenLibraryInit.getInstance().getOnEventCallBack().sendEvent(new ReactEventBean("EventSend_CommitError", 5, Constant.stuName));
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(1, mContext.getString(R.string.pen_commit_error) + ",网络异常", bookData));
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(7, mContext.getString(R.string.pen_commit_error) + ",网络异常", bookData));
                String flagKey = bookData.getStuId() + "-" + bookData.getBookPage();
                clearEndDrawView(flagKey);
            }
        });
    }

    /**
     * pageInfo lists pages separated by commas: "3,4" removes the dot info for pages 3 and 4, "3"
     * removes it for page 3 only, and null removes nothing.
     */
    private void clearDot(BookData bookData) {
        String pageInfo = bookData.getPageInfo();
        String[] pageArray = null;
        if (pageInfo != null) {
            if (pageInfo.contains(",")) {
                pageArray = pageInfo.split(",");
            } else {
                pageArray = new String[]{pageInfo};
            }
        }
        if (pageArray == null) {
            return;
        }
        for (String page : pageArray) {
            PenLibraryInit.getInstance().getDbManager().removeTsdDotInfoById(bookData.getStuId(), page);
        }
    }

    /**
     * Same request as the two-argument version, but it only refreshes startPath and submits
     * nothing.
     */
    private void getStartPath() {
        /**
         * 获取上传路径
         */
        PenRequest.getInstanse().getWebPath(new RetrofitService.CallResult<ImageUploadHeadBean>(ImageUploadHeadBean.class) {
            @Override
            protected void success(ImageUploadHeadBean result) {
                ImageUploadHeadBean.DataBean data = result.getData();
                if (data != null) {
                    startPath = data.getUrl();
                }
            }

            @Override
            protected void error(String msg) {

            }
        });
    }


    //**********************************方法**************************

    public abstract void compareDot(Dot dotBean, boolean sql);

    public abstract void sqlProcess(String map, boolean sql);

    protected abstract boolean matchFinishDot(List<Dot> dots, String stuId, String pageBook, boolean sql);

    protected abstract void dotManager(List<Dot> dots, boolean b);

    protected abstract void drawDot(Dot dotBean, int type);

    //天启兼容
    private float[] tqlGetDotXY(DotInfo dotInfo) {
        // Adds the fractional part, given in hundredths, to the whole coordinate: x 10 with fx 25
        // gives 10.25.
        return new float[]{dotInfo.x + (float) (dotInfo.fx / 100.0), dotInfo.y + (float) (dotInfo.fy / 100.0)};
    }

    //一张图操作结束后都清空相关集合
    public void clearDrawView(String map) {
        if (drawViewMap.containsKey(map)) {
            drawViewMap.remove(map);
        }
    }

    //点与点比较进行绘制，一次完整的笔顺结束后清空
    public void clearEndDrawView(String map) {
        if (endDrawViewMap.containsKey(map)) {
            endDrawViewMap.remove(map);
        }
    }

    //一张图涉及的所有动态数据结构皆清空
    public void clearAll() {
        // currentCompareMap is not cleared here.
        if (null != endDrawViewMap) {
            endDrawViewMap.clear();
        }
        if (null != drawViewMap) {
            drawViewMap.clear();
        }
    }

    /**
     * Looks up the drawing size by width; an unknown width falls back to a new {1240, 1754} array.
     */
    public int[] getViewXY(int width) {
        Map<Integer, int[]> drawXYMap = PenLibraryInit.getInstance().getPenInitUtils().getDrawXYMap();
        int[] ints = drawXYMap.get(width);
        if (ints == null) {
            return new int[]{1240, 1754};
        }
        return ints;
    }



}
