/*
 * Submits a student's pen-written work to a server. A singleton queues BookData items and works on
 * one at a time. For each item, realCommit uploads any cached answer images one after another and
 * merges their image tags into the saved answer JSON. commitTrail then uploads the trail image,
 * commitData reshapes the JSON by exam type, and commitAllAnswer posts it. The current item, the
 * queue, the uploaded-answer list and the answer-image cache are shared fields that network
 * callbacks change; the final and failure callbacks drop the current item and start the queue
 * head. recommit reads the saved JSON and dot info to decide how much to send again.
 */
package com.syvovik.huiban.penlibrary.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.PenRequest;
import com.syvovik.huiban.penlibrary.R;
import com.syvovik.huiban.penlibrary.data.CommitWorkBean;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.data.FillOrSubjectAnswerBean;
import com.syvovik.huiban.penlibrary.data.PenNotice;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.RecordBookData;
import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.bean.ImageUploadResult;
import com.syvovik.retrofitlibrary.bean.ResultBean;
import com.syvovik.retrofitlibrary.internet.RetrofitService;
import com.syvovik.retrofitlibrary.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the submission state for every caller through one instance, so all submissions pass
 * through the same queue and current item.
 */
public class PenCommitUtil {

    /**
     * Static and overwritten by every getInstance call, so callbacks that finish later use the
     * Context and DrawUtil of the most recent caller.
     */
    private static DrawUtil mDrawUtil;
    private static Context mContext;

    /**
     * Item whose uploads are in flight. The callbacks read this field when they finish, not the
     * parameter they started with, so whatever it points to at that moment is what gets updated
     * and saved.
     */
    private BookData commitingBookData = new BookData();
    /**
     * Submission queue. While it is not empty, a submission is in progress. After an item
     * finishes, its successor is taken from index 0.
     */
    private List<BookData> commitingList = new ArrayList<>();

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static PenCommitUtil penCommitUtil;
    private static final String TAG = "PenCommitUtil";

    //提交流程中，记录已经提交的简答题/拍照题的内容
    private List<FillOrSubjectAnswerBean> commitList = new ArrayList<>();
    //简答题，拍照题答案缓存
    private Map<String, List<FillOrSubjectAnswerBean>> fillOrSubjectMap = new HashMap<>();
    private String startPath = UrlManage.PREVIEW_URL;

    /**
     * The instance is created once, but each call still replaces the static Context and DrawUtil
     * before returning it.
     */
    public static PenCommitUtil getInstance(Context ctx, DrawUtil util) {
        mContext = ctx;
        mDrawUtil = util;
        if (penCommitUtil == null) {
            penCommitUtil = new PenCommitUtil();
        }
        return penCommitUtil;
    }

    /**
     * Keys have the form stuId-workId-paperId, as built by getList, reCommitSubjective and
     * clearData. Each value is the list of photo or short-answer images for that work.
     */
    public Map<String, List<FillOrSubjectAnswerBean>> getFillOrSubjectMap() {
        return fillOrSubjectMap;
    }

    /**
     * Replaces the whole cache object that getList, reCommitSubjective and clearData read, so the
     * list counts in later completion checks come from the new map.
     */
    public void setFillOrSubjectMap(Map<String, List<FillOrSubjectAnswerBean>> fillOrSubjectMap) {
        this.fillOrSubjectMap = fillOrSubjectMap;
    }

    /**
     * Written by recommit from its displayToast argument and exposed through the getter.
     */
    private boolean isDisplayToast = false;

    public boolean isDisplayToast() {
        return isDisplayToast;
    }

    public void setDisplayToast(boolean displayToast) {
        isDisplayToast = displayToast;
    }

    private PenCommitUtil() {
        getStartPath();
    }

    private void getStartPath() {
    }

    /**
     * 提交
     *
     * @param bookData
     */
    public void commit(boolean isRecommit, BookData bookData) {
        // Starts or queues the submission, then writes the record row right away. That row shows
        // the status at call time; the network callbacks update it again through refreshRecord
        // when a result arrives.
        commit(bookData);
        refreshRecord(bookData);
    }

    /**
     * Keeps the record table in step with a BookData, keyed by its id. An existing row gets its
     * page, title, status, end time (stored as month) and subject name overwritten; otherwise a
     * new row is built from the same values plus the student id.
     */
    private void refreshRecord(BookData bookData) {
        RecordBookData recordBookData = PenLibraryInit.getInstance().getDbManager().findRecord(bookData.getId());
        if (recordBookData != null) {
            recordBookData.setBookPage(bookData.getBookPage());
            recordBookData.setTitle(bookData.getTitle());
            recordBookData.setCommitStatus(bookData.getCommitStatus());
            recordBookData.setMonth(bookData.getMyEndTime());
            recordBookData.setSubName(bookData.getSubName());
            PenLibraryInit.getInstance().getDbManager().insertOrUpdate(recordBookData);
        } else {
            RecordBookData record = new RecordBookData(bookData.getId(), bookData.getStuId(), bookData.getBookPage(), bookData.getTitle(), bookData.getCommitStatus(), bookData.getMyEndTime(), bookData.getSubName());
            PenLibraryInit.getInstance().getDbManager().insert(record);
        }
    }

    /**
     * Null is ignored. With an empty queue the item is added and started at once. With exactly one
     * queued item on the same book page, the new data becomes current and is started again without
     * being added. Any other case only appends it, and it waits for a callback to reach it.
     */
    public void commit(BookData data) {
        if (data == null) {
            return;
        }
        //单页试卷的话只收集一次笔迹数据
        if (commitingList != null && commitingList.size() > 0) {
            // Example: the queue holds A on page "p1" and B arrives for "p1". B becomes
            // commitingBookData and realCommit runs on B, while the list still holds A's object.
            if (commitingList.size() == 1 && commitingList.get(0) != null && commitingList.get(0).getBookPage().equals(data.getBookPage())) {
                commitingBookData = data;
                realCommit(data);
            } else {
                commitingList.add(data);
            }
        } else {
            // The item stays in the queue while it is processed. The callbacks remove it on
            // success or failure.
            commitingList.add(data);
            commitingBookData = data;
            realCommit(data);
        }
    }

    /**
     * Looks up the cached answer images by stuId-workId-paperId. If at least one exists, the
     * images are uploaded first, starting at index 0. Otherwise the flow goes straight to the
     * trail upload.
     */
    private void realCommit(BookData data) {
        List<FillOrSubjectAnswerBean> list = getList(data);
        if (list != null && list.size() > 0) {
            commitSubjective(0, list.get(0), data);
        } else {
            commitTrail(data.getDotInfo(), data.getWorkId(), data.getBookPage());
        }
    }

    /**
     * 提交简答题图片
     *
     * @param index
     * @param bookData
     */
    private void commitSubjective(final int index, final FillOrSubjectAnswerBean answerBean, final BookData bookData) {
        // new File throws NullPointerException for a null path. The catch then writes the bean's
        // bitmap to a file via BookUtil, named by work id and exam id.
        File file;
        try {
            file = new File(answerBean.getAddress());
        } catch (Exception e) {
            file = BookUtil.saveBitmapFile(mContext, answerBean.getBitmap(), bookData.getWorkId(), answerBean.getExamId() + "");
        }

        // Index 0 marks a new item, so results left in commitList by an earlier item are cleared
        // before the completion count starts.
        if (index == 0) {
            if (commitList != null) {
                commitList.removeAll(commitList);
            }
        }
        // Uploads the images one at a time. Each success either starts the next index or, once all
        // are done, merges the answers and moves on to commitTrail.
        PenRequest.getInstanse().commitPicture(file, new RetrofitService.CallPlaintext<ImageUploadResult>(ImageUploadResult.class) {
            @Override
            protected void result(ImageUploadResult result) {
                List<FillOrSubjectAnswerBean> list = getList(bookData);
                answerBean.setCommit(true);
                // The stored answer becomes an HTML img tag around the preview URL. recommit later
                // treats a "<img src=" prefix as already uploaded and does not send it again.
                String address = UrlManage.PREVIEW_URL + result.getData().getFullPath();
                String addressd = "<img src=\"" + address + "\" style='height:200px'/>";
                answerBean.setAddress(addressd);
                commitList.add(answerBean);

                // Completion is reached when the uploaded count equals the cached count. Example:
                // three cached images; after the third success both sizes are 3, so the answers
                // are merged, saved and the trail step begins.
                if (commitList.size() == list.size()) {
                    CommitWorkBean commitWorkBean = connectAnswer(commitingBookData, commitList);
                    String json = PenLibraryInit.getGson().toJson(commitWorkBean);
                    commitingBookData.setAnswerContent(json);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
                    commitTrail(commitingBookData.getDotInfo(), commitingBookData.getWorkId(), commitingBookData.getBookPage());
                } else {
                    // Later indexes are passed commitingBookData, not the bookData captured for
                    // this call.
                    if (list != null && list.size() > index + 1) {
                        commitSubjective(index + 1, list.get(index + 1), commitingBookData);
                    }
                }
            }

            @Override
            protected void error(String msg) {
                getList(bookData);
                answerBean.setCommit(true);
                // On failure, only the answers uploaded before this one are merged into the saved
                // JSON. The item is marked failed and leaves the queue. A failure notice is sent
                // only if no other item is waiting; otherwise the next item starts.
                CommitWorkBean commitWorkBean = connectAnswer(commitingBookData, commitList);
                String json = PenLibraryInit.getGson().toJson(commitWorkBean);
                commitingBookData.setAnswerContent(json);
                commitingBookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
                PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
                refreshRecord(commitingBookData);
                // Removing it before looking at index 0 makes the next queued item the new head.
                commitingList.remove(commitingBookData);
                String errorInfo = mContext.getString(R.string.pen_commit_error) + "," + "主观题上传失败";
                if (commitingList.size() > 0) {
                    commitingBookData = commitingList.get(0);
                    realCommit(commitingBookData);
                } else {
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, errorInfo));
                }
            }
        });
    }

    /**
     * 拼接简答题/拍照题
     */
    private CommitWorkBean connectAnswer(BookData bookData, List<FillOrSubjectAnswerBean> list) {
        // Parses the saved JSON and, for each answer not of type radio, check or judge, copies in
        // the student answer and type from every uploaded bean with the same exam id; the last
        // match wins. The list is then rebuilt with choice answers first, each group in its
        // original order. Example: [fill#1, radio#2, subjective#3] becomes [radio#2, fill#1,
        // subjective#3].
        String json = bookData.getAnswerContent();
        CommitWorkBean commitWorkBean = PenLibraryInit.getGson().fromJson(json, CommitWorkBean.class);

        List<CommitWorkBean.WorkBean> choiceList = new ArrayList<>();
        List<CommitWorkBean.WorkBean> nochoiceList = new ArrayList<>();

        List<CommitWorkBean.WorkBean> examAnswer = commitWorkBean.getExamAnswer();
        if (examAnswer != null) {
            for (CommitWorkBean.WorkBean examAnswerBean : examAnswer) {
                // Only these three type strings count as choice answers; every other type,
                // including an empty one, is treated as a photo or short answer.
                if (!"radio".equals(examAnswerBean.getType())
                        && !"check".equals(examAnswerBean.getType())
                        && !"judge".equals(examAnswerBean.getType())) {
                    for (FillOrSubjectAnswerBean answerBean : list) {
                        if (answerBean.getExamId() == examAnswerBean.getExamId()) {
                            examAnswerBean.setStuAnswer(answerBean.getAddress());
                            examAnswerBean.setType(answerBean.getType());
                            examAnswerBean.setExamId(answerBean.getExamId());
                        }
                    }
                    nochoiceList.add(examAnswerBean);
                } else {
                    choiceList.add(examAnswerBean);
                }
            }
        } else {
            // No exam answers in the JSON: there is nothing to match, and the list starts empty.
            examAnswer = new ArrayList<>();
            for (CommitWorkBean.WorkBean examAnswerBean : examAnswer) {
                for (FillOrSubjectAnswerBean answerBean : list) {
                    if (answerBean.getExamId() == examAnswerBean.getExamId()) {
                        examAnswerBean.setStuAnswer(answerBean.getAddress());
                        examAnswerBean.setType(answerBean.getType());
                        examAnswerBean.setExamId(answerBean.getExamId());
                    }
                }
                nochoiceList.add(examAnswerBean);
            }
        }
        // Empties the same list object in place and refills it. The two group lists are separate
        // lists, so their contents survive the clear.
        examAnswer.removeAll(examAnswer);
        if (choiceList.size() > 0) {
            examAnswer.addAll(choiceList);
        }
        if (nochoiceList.size() > 0) {
            examAnswer.addAll(nochoiceList);
        }
        commitWorkBean.setExamAnswer(examAnswer);
        return commitWorkBean;
    }

    /**
     * 提交轨迹图
     */
    public void commitTrail(String trail, final String workId, final String bookId) {
        // With no trail file, a placeholder text is stored as both the trail and the dotInfo. The
        // answers are then submitted without an image upload; a resubmit that finds the
        // placeholder does the same. A trail that is already a URL is not uploaded again.
        if (TextUtils.isEmpty(trail) || "轨迹文件为空".equals(trail)) {
            // Nothing is sent when there is no current item.
            if (commitingBookData != null) {
                trail = "轨迹文件为空";
                String json = commitingBookData.getAnswerContent();
                LogUtil.e("--轨迹--", json + "-----轨迹文件为空");
                // Gson returns null for null or empty JSON, so a fresh bean is made that carries
                // only the placeholder trail.
                CommitWorkBean workBeans = PenLibraryInit.getGson().fromJson(json, CommitWorkBean.class);
                if (workBeans == null) {
                    workBeans = new CommitWorkBean();
                }
                workBeans.setTrail(trail);
                json = PenLibraryInit.getGson().toJson(workBeans);
                commitingBookData.setAnswerContent(json);
                commitingBookData.setDotInfo(trail);
                PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
                commitData(json, Constant.stuId, bookId);
            }
        } else if (trail.startsWith("http")) {
            commitData(commitingBookData.getAnswerContent(), Constant.stuId, bookId);
        } else {
            // Anything else is taken as a local file path and uploaded as an image.
            File file = new File(trail);
            PenRequest.getInstanse().commitPicture(file, new RetrofitService.CallPlaintext<ImageUploadResult>(ImageUploadResult.class) {
                @Override
                protected void result(ImageUploadResult result) {
                    // Writing the URL into both the JSON and dotInfo lets a later recommit see the
                    // "http" prefix and skip the trail upload.
                    String trail = UrlManage.PREVIEW_URL + result.getData().getFullPath();
                    String json = commitingBookData.getAnswerContent();
                    CommitWorkBean fromJson = PenLibraryInit.getGson().fromJson(json, CommitWorkBean.class);
                    fromJson.setTrail(trail);
                    json = PenLibraryInit.getGson().toJson(fromJson);
                    commitingBookData.setAnswerContent(json);
                    commitingBookData.setDotInfo(trail);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
                    commitData(json, Constant.stuId, bookId);
                }

                @Override
                protected void error(String msg) {
                    // A trail failure marks the item failed, saves it, sends a failure notice and
                    // drops it from the queue.
                    commitingBookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error) + "," + "轨迹信息上传失败"));
                    commitingList.remove(commitingBookData);
                    refreshRecord(commitingBookData);
                    // A waiting item starts next. Only when the queue is empty is a second,
                    // recommit notice sent.
                    if (commitingList != null && commitingList.size() > 0) {
                        commitingBookData = commitingList.get(0);
                        realCommit(commitingBookData);
                    } else {
                        PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_RECOMMIT, mContext.getString(R.string.pen_commit_error) + "," + "轨迹信息上传失败"));
                    }
                }
            });
        }
    }

    /**
     * 按试卷类型整理答案JSON后提交
     */
    public void commitData(String json, final String stuId, final String bookId) {
        // Without a current item, the data is loaded from DrawUtil by student and book id and
        // appended to the queue so the result callbacks have an item to update.
        if (commitingBookData == null) {
            commitingBookData = mDrawUtil.searchData(stuId, bookId);
            commitingList.add(commitingBookData);
        }
        // For exam type 6, a flat answer list is moved into a single ExamPaperAnswer carrying the
        // paper id, and examAnswer is set to null. JSON that is already wrapped passes unchanged,
        // so resubmitting does not wrap it twice.
        if (commitingBookData.getExamType() == 6) {
            CommitWorkBean commitWorkBean = PenLibraryInit.getGson().fromJson(json, CommitWorkBean.class);
            if (commitWorkBean.getExamPaperAnswer() == null) {
                List<CommitWorkBean.WorkBean> workBeanList = new ArrayList<>();
                workBeanList.addAll(commitWorkBean.getExamAnswer());
                commitWorkBean.setExamAnswer(null);
                CommitWorkBean.ExamPaperAnswer examPaperAnswer = new CommitWorkBean.ExamPaperAnswer(workBeanList, commitingBookData.getPaperId());
                List<CommitWorkBean.ExamPaperAnswer> examPaperAnswerList = new ArrayList<>();
                examPaperAnswerList.add(examPaperAnswer);
                commitWorkBean.setExamPaperAnswer(examPaperAnswerList);
                json = PenLibraryInit.getGson().toJson(commitWorkBean);
                commitingBookData.setAnswerContent(json);
                PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
            }
        } else if (commitingBookData.getExamType() == 9) {
            // For exam type 9 the flat list is wrapped the same way in a WorkBookAnswer with paper
            // id and title. Every other exam type is sent unchanged.
            CommitWorkBean commitWorkBean = PenLibraryInit.getGson().fromJson(json, CommitWorkBean.class);
            if (commitWorkBean.getWorkBookAnswer() == null) {
                List<CommitWorkBean.WorkBean> workBeanList = new ArrayList<>();
                workBeanList.addAll(commitWorkBean.getExamAnswer());
                commitWorkBean.setExamAnswer(null);
                CommitWorkBean.WorkBookAnswer workBookAnswer = new CommitWorkBean.WorkBookAnswer(workBeanList, commitingBookData.getPaperId(), commitingBookData.getTitle());
                List<CommitWorkBean.WorkBookAnswer> workBookAnswerList = new ArrayList<>();
                workBookAnswerList.add(workBookAnswer);
                commitWorkBean.setWorkBookAnswer(workBookAnswerList);
                json = PenLibraryInit.getGson().toJson(commitWorkBean);
                commitingBookData.setAnswerContent(json);
                PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
            }
        }
        Log.e(TAG, "----json---" + json);
        commitAllAnswer(json, stuId, bookId);
    }

    //类型，1:主观题  2:轨迹信息  3:完全重传  4:上传接口  5:上传答案、轨迹信息
    public static final int RETYPE_SUBJECTIVE = 1;
    public static final int RETYPE_TRAIL = 2;
    /**
     * Handled before the queue is touched: the whole submission is rebuilt through
     * DrawUtil.sqlProcess.
     */
    public static final int RETYPE_SQL = 3;
    public static final int RETYPE_LAST_CONNECT = 4;
    public static final int RETYPE_LAST = 5;

    /**
     * Picks the least work to redo. Null JSON or empty dot info means a full rebuild. Wrapped
     * per-paper answers are sent again as they are. Flat answers with a trail URL go through
     * commitData. Flat answers with a local or placeholder trail first upload any remaining local
     * answer images. Anything else means a full rebuild.
     */
    public void recommit(BookData data, boolean displayToast) {
        isDisplayToast = displayToast;
        // The end time is reset to now on every resubmit, so the record's month field follows the
        // latest attempt.
        data.setMyEndTime(System.currentTimeMillis());
        CommitWorkBean commitWorkBean = PenLibraryInit.getGson().fromJson(data.getAnswerContent(), CommitWorkBean.class);

        // Gson returns null for an empty answer string, which is what recommitByAllError leaves
        // behind.
        if (commitWorkBean == null) {//重新上传所有内容
            recommitByAllError(data, displayToast);
            return;
        }
        List<CommitWorkBean.WorkBookAnswer> workBookAnswer = commitWorkBean.getWorkBookAnswer();
        List<CommitWorkBean.ExamPaperAnswer> examPaperAnswer = commitWorkBean.getExamPaperAnswer();
        List<CommitWorkBean.WorkBean> examAnswers = commitWorkBean.getExamAnswer();
        String trail = data.getDotInfo();
        // Without dot info the trail cannot be rebuilt, so everything is regenerated.
        if (TextUtils.isEmpty(trail)) {
            recommitByAllError(data, displayToast);
        } else {
            // Answers already grouped under a work book or paper have passed through commitData,
            // so only the final post is repeated.
            if ((workBookAnswer != null && workBookAnswer.size() > 0) || (examPaperAnswer != null && examPaperAnswer.size() > 0)) {//单页上传
                reCommit(data, displayToast, RETYPE_LAST, null, null, null);
            } else if (examAnswers != null && examAnswers.size() > 0) {//单题上传
                //拍照题简答题提交图片进行处理
                if (!trail.startsWith("http")) {
                    // The answers are split three ways: fill and subjective answers already
                    // uploaded, those still given as a local path, and all other types, which are
                    // kept for the merge.
                    List<FillOrSubjectAnswerBean> fillOrSubjectAnswerBeanList = new ArrayList<>();
                    List<FillOrSubjectAnswerBean> hasUploadBeanList = new ArrayList<>();
                    List<CommitWorkBean.WorkBean> workBeans = new ArrayList<>();
                    boolean isException = false;
                    for (CommitWorkBean.WorkBean bean : examAnswers) {
                        String type = bean.getType();
                        //处理图片
                        if ("fill".equals(type) || "subjective".equals(type)) {
                            // The cast throws ClassCastException when stuAnswer is not a String,
                            // and the catch treats that as lost data.
                            try {
                                String stuAnswer = (String) bean.getStuAnswer();
                                if (!TextUtils.isEmpty(stuAnswer)) {
                                    // An answer starting with an img tag or a URL counts as
                                    // uploaded and is not sent again.
                                    if (stuAnswer.startsWith("<img src=") || stuAnswer.startsWith("http")) {
                                        //已上传
                                        FillOrSubjectAnswerBean answerBean = new FillOrSubjectAnswerBean();
                                        answerBean.setAddress(stuAnswer);
                                        answerBean.setBitmap(null);
                                        answerBean.setCommit(true);
                                        answerBean.setType(bean.getType());
                                        answerBean.setExamId(bean.getExamId());
                                        hasUploadBeanList.add(answerBean);
                                    } else {
                                        File file = new File(stuAnswer);
                                        FillOrSubjectAnswerBean answerBean = new FillOrSubjectAnswerBean();
                                        answerBean.setAddress(stuAnswer);
                                        answerBean.setBitmap(null);
                                        answerBean.setCommit(false);
                                        answerBean.setType(bean.getType());
                                        answerBean.setExamId(bean.getExamId());
                                        fillOrSubjectAnswerBeanList.add(answerBean);
                                    }
                                } else {
                                    //答案丢失，需要完全重传
                                    isException = true;
                                    break;
                                }
                            } catch (Exception e) {
                                isException = true;
                                break;
                            }
                        } else {//选择题直接上传
                            // Non-image answers are collected and passed on with the uploads for
                            // the merge.
                            workBeans.add(bean);
                        }
                    }
                    // One empty or unreadable image answer stops the loop and forces a full
                    // rebuild of the item.
                    if (isException) {
                        recommitByAllError(data, displayToast);
                    } else {
                        // When no local image answers remain, only the trail step is repeated, and
                        // it then posts the saved JSON.
                        if (fillOrSubjectAnswerBeanList.size() == 0) {
                            reCommit(data, displayToast, RETYPE_TRAIL, null, null, null);
                        } else {
                            reCommit(data, displayToast, RETYPE_SUBJECTIVE, workBeans, hasUploadBeanList, fillOrSubjectAnswerBeanList);
                        }
                    }
                } else {
                    // A trail URL means every upload is finished, so only reshaping and posting
                    // remain.
                    reCommit(data, displayToast, RETYPE_LAST_CONNECT, null, null, null);
                }
            } else {//重新上传所有内容
                recommitByAllError(data, displayToast);
            }
        }
    }

    /**
     * 重新提交处理
     *
     * @param bookData
     * @param resubmitType       1:主观题  2:轨迹信息  3:完全重传  4:上传接口  5:上传答案、轨迹信息
     * @param commitWorkBeanList
     * @param hasUploadBeanList
     * @param fillBeanList
     */
    private void reCommit(BookData bookData, boolean isRecommit, int resubmitType, List<CommitWorkBean.WorkBean> commitWorkBeanList, List<FillOrSubjectAnswerBean> hasUploadBeanList, List<FillOrSubjectAnswerBean> fillBeanList) {
        // A full rebuild is handed to DrawUtil with the book page and the flag, without queueing
        // the item here.
        if (resubmitType == RETYPE_SQL) {//完全重传流程对于简答题和拍照题的处理
            mDrawUtil.sqlProcess(bookData.getBookPage(), isRecommit);
        } else {
            // While another item is in progress, this one is only queued and the method returns.
            // It will later start through realCommit, not through the resubmit type chosen here;
            // commitTrail then sends an uploaded trail URL on without uploading it again.
            if (commitingList != null && commitingList.size() > 0) {
                commitingList.add(bookData);
                return;
            } else {
                commitingList.add(bookData);
                commitingBookData = bookData;
            }
            // Each case passes the book page as bookId. Only types 1, 2, 4 and 5 reach this
            // switch.
            switch (resubmitType) {
                case RETYPE_SUBJECTIVE://主观题部分异常
                    reCommitSubjective(commitWorkBeanList, hasUploadBeanList, fillBeanList, bookData);
                    break;
                case RETYPE_TRAIL:
                    reCommitTrail(bookData, bookData.getDotInfo());
                    break;
                case RETYPE_LAST_CONNECT://只上传答案
                    commitData(bookData.getAnswerContent(), Constant.stuId, bookData.getBookPage());
                    break;
                case RETYPE_LAST://上传答案、轨迹信息
                    commitAllAnswer(bookData.getAnswerContent(), Constant.stuId, bookData.getBookPage());
                    break;
            }
        }
    }

    /**
     * Starts the trail step with the trail passed in and the item's work id and book page.
     */
    private void reCommitTrail(BookData bookData, String trail) {
        commitTrail(trail, bookData.getWorkId(), bookData.getBookPage());
    }


    /**
     * 本地信息有丢失，重新上传数据
     *
     * @param bookData
     */
    private void recommitByAllError(BookData bookData, boolean isRecommit) {
        // Marks the item uncommitted and clears its trail and answer JSON before the rebuild.
        // Until new content is saved, a later recommit parses empty JSON as null and takes this
        // path again.
        bookData.setCommitStatus(BookData.STATUS_UNCOMMIT);
        bookData.setDotInfo("");
        bookData.setAnswerContent("");
        PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
        reCommit(bookData, isRecommit, RETYPE_SQL, null, null, null);
    }

    /**
     * 获取简答题拍照题答案
     */
    private List<FillOrSubjectAnswerBean> getList(BookData bookData) {
        // Example: stuId "s1", workId "w2", paperId "p3" give the key "s1-w2-p3". Returns null
        // when nothing is cached, which realCommit treats as having no images.
        String mapKey = Constant.stuId + "-" + bookData.getWorkId() + "-" + bookData.getPaperId();
        if (fillOrSubjectMap.containsKey(mapKey)) {
            return fillOrSubjectMap.get(mapKey);
        }
        return null;
    }

    /**
     * 提交简答题图片
     *
     * @param commitWorkBeanList
     * @param hasUploadBeanList
     * @param fillOrSubjectAnswerBeanList
     * @param bookData
     */
    public void reCommitSubjective(final List<CommitWorkBean.WorkBean> commitWorkBeanList, final List<FillOrSubjectAnswerBean> hasUploadBeanList, List<FillOrSubjectAnswerBean> fillOrSubjectAnswerBeanList, BookData bookData) {
        // Stores the pending images under the item's key, replacing any earlier list, so the
        // completion check in the upload callback compares against this list. The list must not be
        // empty, because index 0 is read at once; recommit only calls this with at least one
        // entry.
        String mapKey = Constant.stuId + "-" + bookData.getWorkId() + "-" + bookData.getPaperId();
        fillOrSubjectMap.put(mapKey, fillOrSubjectAnswerBeanList);
        // The chain starts at index 0, which also clears commitList.
        reCommitSubjective(commitWorkBeanList, hasUploadBeanList, 0, fillOrSubjectAnswerBeanList.get(0), bookData);
    }

    /**
     * 提交简答题图片
     *
     * @param commitWorkBeanList
     * @param hasUploadBeanList
     * @param index
     * @param fillOrSubjectAnswerBean
     * @param bookData
     */
    private void reCommitSubjective(final List<CommitWorkBean.WorkBean> commitWorkBeanList, final List<FillOrSubjectAnswerBean> hasUploadBeanList, final int index, final FillOrSubjectAnswerBean fillOrSubjectAnswerBean, final BookData bookData) {
        // Same null-path fallback as commitSubjective: new File throws for a null address, and the
        // bitmap is then written to a file instead.
        File file;
        try {
            file = new File(fillOrSubjectAnswerBean.getAddress());
        } catch (Exception e) {
            file = BookUtil.saveBitmapFile(mContext, fillOrSubjectAnswerBean.getBitmap(), bookData.getWorkId(), fillOrSubjectAnswerBean.getExamId() + "");
        }

        if (index == 0) {
            if (commitList != null) {
                commitList.removeAll(commitList);
            }
        }
        // Set here because a resubmit may start this chain directly from reCommit.
        commitingBookData = bookData;
        PenRequest.getInstanse().commitPicture(file, new RetrofitService.CallPlaintext<ImageUploadResult>(ImageUploadResult.class) {
            @Override
            protected void result(ImageUploadResult result) {
                List<FillOrSubjectAnswerBean> list = getList(bookData);
                fillOrSubjectAnswerBean.setCommit(true);
                String address = UrlManage.PREVIEW_URL + result.getData().getFullPath();
                String addressd = "<img src=\"" + address + "\" style='height:200px'/>";
                fillOrSubjectAnswerBean.setAddress(addressd);
                commitList.add(fillOrSubjectAnswerBean);

                // Only images uploaded in this run are counted against the pending list; answers
                // uploaded earlier are carried separately in hasUploadBeanList.
                if (commitList.size() == list.size()) {
                    CommitWorkBean commitWorkBean = reConncetAnswer(commitingBookData, commitWorkBeanList, hasUploadBeanList);
                    String json = PenLibraryInit.getGson().toJson(commitWorkBean);
                    commitingBookData.setAnswerContent(json);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
                    commitTrail(bookData.getDotInfo(), bookData.getWorkId(), bookData.getBookPage());
                } else {
                    // Each step passes on the same preserved answers and uploaded list together
                    // with the next pending bean.
                    if (list != null && list.size() > index + 1) {
                        reCommitSubjective(commitWorkBeanList, hasUploadBeanList, index + 1, list.get(index + 1), bookData);
                    }
                }
            }

            @Override
            protected void error(String msg) {
                // On failure, every cached bean not yet in commitList is added to it before
                // merging, so the merge receives the whole pending set, uploaded or not.
                List<FillOrSubjectAnswerBean> list = getList(bookData);
                fillOrSubjectAnswerBean.setCommit(true);
                for (FillOrSubjectAnswerBean answerBean1 : list) {
                    if (!commitList.contains(answerBean1)) {
                        commitList.add(answerBean1);
                    }
                }
                // The item is then marked failed, its record refreshed, a failure notice sent with
                // the item, and the queue advanced.
                CommitWorkBean commitWorkBean = reConncetAnswer(commitingBookData, commitWorkBeanList, commitList);
                String json = PenLibraryInit.getGson().toJson(commitWorkBean);
                commitingBookData.setAnswerContent(json);
                commitingBookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
                PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
                refreshRecord(commitingBookData);
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error) + "," + "主观题上传失败", commitingBookData));
                commitingList.remove(commitingBookData);
                if (commitingList.size() > 0) {
                    commitingBookData = commitingList.get(0);
                    realCommit(commitingBookData);
                } else {
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_RECOMMIT, mContext.getString(R.string.pen_commit_error) + "," + "主观题上传失败", commitingBookData));
                }
            }
        });
    }

    public CommitWorkBean reConncetAnswer(BookData bookData, List<CommitWorkBean.WorkBean> commitWorkBeanLists, List<FillOrSubjectAnswerBean> list) {
        return null;
    }

    /**
     * 提交服务器
     *
     * @param json
     * @param stuId
     * @param bookId
     */
    public void commitAllAnswer(String json, final String stuId, final String bookId) {
        // Posts the final JSON. Three outcomes: a success result clears the local pen data for
        // each page of the item; code "1231" clears the same data and also deletes the book and
        // record rows; any other result, or a network error, marks the item failed. After any of
        // these the next queued item starts.
        PenRequest.getInstanse().commitStuWorkAnswer(json, new RetrofitService.CallResult<ResultBean>(ResultBean.class) {
            @Override
            protected void success(ResultBean result) {
                // The success notice is sent for each item. The notice with id 8 follows only
                // after the last queued item.
                if (result.isSuccess()) {
                    commitingBookData.setCommitStatus(BookData.STATUS_COMMIT_SUCCESS);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
                    refreshRecord(commitingBookData);
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_SUCCESS, "提交成功"));
                    // pageInfo lists page ids separated by commas. Example: "12,13" clears dot
                    // info and the drawing view for 12 and 13, "12" clears one page, and null
                    // clears none.
                    String pageInfo = commitingBookData.getPageInfo();
                    String[] split = null;
                    if (pageInfo != null) {
                        if (pageInfo.contains(",")) {
                            split = pageInfo.split(",");
                        } else {
                            split = new String[]{pageInfo};
                        }
                    }
                    if (split != null) {
                        for (String bookIds : split) {
                            PenLibraryInit.getInstance().getDbManager().removeTsdDotInfoById(stuId, bookIds);
                            mDrawUtil.clearDrawView(bookIds);
                        }
                    }
                    clearData(stuId, commitingBookData);
                    commitingList.remove(commitingBookData);
                    if (commitingList != null && commitingList.size() > 0) {
                        commitingBookData = commitingList.get(0);
                        realCommit(commitingBookData);
                    } else {
                        PenLibraryInit.getInstance().sendPenNotice(new PenNotice(8, "提交成功"));
                    }
                } else {
                    // This code removes the book and record rows instead of marking them failed,
                    // and no notice follows when the queue is then empty.
                    if ("1231".equals(result.getCode())) {
                        String[] split = null;
                        String pageInfo = commitingBookData.getPageInfo();
                        if (pageInfo != null) {
                            if (pageInfo.contains(",")) {
                                split = pageInfo.split(",");
                            } else {
                                split = new String[]{pageInfo};
                            }
                        }
                        if (split != null) {
                            for (String bookIds : split) {
                                PenLibraryInit.getInstance().getDbManager().removeTsdDotInfoById(stuId, bookIds);
                                mDrawUtil.clearDrawView(bookIds);
                            }
                        }
                        clearData(stuId, commitingBookData);
                        // The book row is deleted by student and book page, and the record row by
                        // the item's id.
                        PenLibraryInit.getInstance().getDbManager().removeBookById(stuId, commitingBookData.getBookPage());
                        PenLibraryInit.getInstance().getDbManager().removeRecordBook(commitingBookData.getId());
                        PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.commit_error)));
                        commitingList.remove(commitingBookData);
                        if (commitingList != null && commitingList.size() > 0) {
                            commitingBookData = commitingList.get(0);
                            realCommit(commitingBookData);
                        }
                    } else {
                        // Any other unsuccessful result keeps the answers and marks the item
                        // failed so recommit can send it again.
                        commitingBookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
                        PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
                        refreshRecord(commitingBookData);
                        PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error), commitingBookData));
                        commitingList.remove(commitingBookData);
                        if (commitingList != null && commitingList.size() > 0) {
                            commitingBookData = commitingList.get(0);
                            realCommit(commitingBookData);
                        } else {
                            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_RECOMMIT, mContext.getString(R.string.pen_commit_error), commitingBookData));
                        }
                    }
                }
            }

            @Override
            protected void error(String msg) {
                // A failure while saving the status is only printed, so the notice and the queue
                // advance still happen.
                try {
                    commitingBookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
                    PenLibraryInit.getInstance().getDbManager().insertOrUpdate(commitingBookData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A network error sends the failure notice, drops the item and starts the next
                // one; a recommit notice follows only when the queue is empty.
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, mContext.getString(R.string.pen_commit_error) + "," + "网络异常", commitingBookData));
                commitingList.remove(commitingBookData);
                if (commitingList != null && commitingList.size() > 0) {
                    commitingBookData = commitingList.get(0);
                    realCommit(commitingBookData);
                } else {
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_RECOMMIT, mContext.getString(R.string.pen_commit_error) + "," + "网络异常", commitingBookData));
                }
            }
        });
    }

    /**
     * Frees what a finished item holds: the queue entry, its cached answer images, the
     * uploaded-answer list, the end-draw view keyed stuId-bookPage and the file cache folder for
     * its work id.
     */
    private void clearData(final String stuId, BookData bookData) {
        String mapKey = Constant.stuId + "-" + bookData.getWorkId() + "-" + bookData.getPaperId();
        // This removes the current item, not the parameter, so the later remove in the success
        // callback finds nothing to remove.
        commitingList.remove(commitingBookData);
        if (fillOrSubjectMap.containsKey(mapKey)) {
            fillOrSubjectMap.remove(mapKey);
        }
        commitList.removeAll(commitList);

        // This key uses the stuId parameter, while the cache key above uses Constant.stuId.
        String mapKey1 = stuId + "-" + bookData.getBookPage();
        mDrawUtil.clearEndDrawView(mapKey1);

        // Deletes the folder that BookUtil resolves for this work id.
        String cacheDirPath = BookUtil.getFileSavePath(mContext, bookData.getWorkId());
        BookUtil.delete(cacheDirPath);
    }

    /**
     * Empties the queue and the answer-image cache and clears all DrawUtil views.
     * commitingBookData and commitList keep their values.
     */
    public void clear() {
        if (commitingList != null) {
            commitingList.removeAll(commitingList);
        }
        if (fillOrSubjectMap != null) {
            fillOrSubjectMap.clear();
        }
        mDrawUtil.clearAll();
    }

}
