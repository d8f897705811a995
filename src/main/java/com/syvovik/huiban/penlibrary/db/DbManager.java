/*
 * Wraps one greenDAO session over the SQLite database "HuiPenDb" and exposes lookups, writes and
 * deletes for the pen library's book, dot, record, class-list and homework entities. getInstance
 * creates a single shared instance on first use. Its constructor opens the writable database,
 * builds the DaoMaster and session, and caches one DAO per entity table, which every other method
 * then uses. Query helpers filter by student id plus a page, work or parent id, and several of
 * them return only the newest match by AddTime. Most methods catch and print their own exceptions,
 * so a null result can mean either no match or a failed query. The generic insert, insertOrUpdate
 * and remove pick a table by the argument's exact class, and record-book writes also notify the
 * listener registered with PenLibraryInit.
 */
package com.syvovik.huiban.penlibrary.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.DotInfo;
import com.syvovik.huiban.penlibrary.db.bean.NewTsdBookData;
import com.syvovik.huiban.penlibrary.db.bean.NewWorkInfo;
import com.syvovik.huiban.penlibrary.db.bean.RecordBookData;
import com.syvovik.huiban.penlibrary.db.bean.TeacherClassList;
import com.syvovik.huiban.penlibrary.db.bean.TeacherMarkArea;
import com.syvovik.huiban.penlibrary.db.bean.TstudyDotInfo;
import com.syvovik.penlibrary.db.BookDataDao;
import com.syvovik.penlibrary.db.DaoMaster;
import com.syvovik.penlibrary.db.DaoSession;
import com.syvovik.penlibrary.db.DotInfoDao;
import com.syvovik.penlibrary.db.NewTsdBookDataDao;
import com.syvovik.penlibrary.db.NewWorkInfoDao;
import com.syvovik.penlibrary.db.RecordBookDataDao;
import com.syvovik.penlibrary.db.TeacherClassListDao;
import com.syvovik.penlibrary.db.TstudyDotInfoDao;
import com.syvovik.retrofitlibrary.utils.LogUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DbManager {

    private static final String TAG = "DbManager";
    /**
     * The one shared instance, created on the first getInstance call and never replaced afterward.
     */
    private static DbManager dbManager;
    /**
     * Rewritten on every getInstance call but read only by setDatabase, which runs once, so
     * contexts passed in later calls do not affect the open database.
     */
    private static Context mContext;
    /**
     * The helper, database, DaoMaster and session are built once in setDatabase, in that order,
     * and live as long as the singleton.
     */
    private DaoMaster.OpenHelper mHelper;
    private SQLiteDatabase db;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    /**
     * One DAO per entity table, all taken from the same session by initDao; every query and write
     * below goes through these fields.
     */
    private BookDataDao bookDataDao;
    private DotInfoDao dotInfoDao;
    private TstudyDotInfoDao tstudyDotInfoDao;
    private RecordBookDataDao recordBookDataDao;
    private TeacherClassListDao teacherClassListDao;
    private NewTsdBookDataDao newTsdBookDataDao;
    private NewWorkInfoDao newWorkInfoDao;

    /**
     * Private, so getInstance is the only way to build the manager; the database opens here,
     * synchronously, on whichever thread makes the first call.
     */
    private DbManager() {
        setDatabase();
    }


    public static DbManager getInstance(Context context) {
        // Must be assigned before construction, because setDatabase reads the static context.
        // Later calls return the same object whatever context they pass.
        DbManager.mContext = context;
        if (dbManager == null) {
            dbManager = new DbManager();
        }
        return dbManager;
    }


    /**
     * 设置greenDao
     */
    private void setDatabase() {

        // 通过 DaoMaster 的内部类 OpenHelper，得到一个 SQLiteOpenHelper 对象。Its onUpgrade keeps
        // the tables and their rows when the schema version rises.
        mHelper = new DaoMaster.OpenHelper(mContext, "HuiPenDb", null) {};
        // Opening the database writable does disk work inside the constructor, on the first call
        // only.
        db = mHelper.getWritableDatabase();
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();
        // Runs last because initDao reads the session built on the line above.
        initDao();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * Writes made directly through this database bypass the DAO session's entity cache.
     */
    public SQLiteDatabase getDb() {
        return db;
    }

    private void initDao() {
        bookDataDao = getDaoSession().getBookDataDao();
        dotInfoDao = getDaoSession().getDotInfoDao();
        tstudyDotInfoDao = getDaoSession().getTstudyDotInfoDao();
        recordBookDataDao = getDaoSession().getRecordBookDataDao();
        teacherClassListDao = getDaoSession().getTeacherClassListDao();
        newTsdBookDataDao = getDaoSession().getNewTsdBookDataDao();
        newWorkInfoDao = getDaoSession().getNewWorkInfoDao();
    }

    /**
     * 根据stu_id和页码来查询
     */
    public NewTsdBookData findByBookPageAndStuId(String stuId, String bookPage) {
        try {
            // The two where calls are ANDed, and descending AddTime puts the newest row first, so
            // get(0) is the latest entry for that student and page. An empty list and a caught
            // exception both end in null.
            List<NewTsdBookData> bookDatas = newTsdBookDataDao.queryBuilder()
                    .where(NewTsdBookDataDao.Properties.StuId.eq(stuId)).where(NewTsdBookDataDao.Properties.BookPage.eq(bookPage))
                    .orderDesc(NewTsdBookDataDao.Properties.AddTime)
                    .list();
            if (bookDatas != null && bookDatas.size() != 0) {
                return bookDatas.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * <p>
     * 查询
     * 根据stuId、workId与workId_parentId查询
     */
    public NewWorkInfo findByWorkIdAndStuId(String stuId, String workId,String  workId_parentId) {
        try {
            // All three conditions are ANDed; if two rows share the student, work and parent ids,
            // the one with the larger AddTime is returned.
            List<NewWorkInfo> infoList = newWorkInfoDao.queryBuilder()
                    .where(NewWorkInfoDao.Properties.StuId.eq(stuId)).where(NewWorkInfoDao.Properties.WorkId.eq(workId))
                    .where(NewWorkInfoDao.Properties.WorkId_parentId.eq(workId_parentId))
                    .orderDesc(NewWorkInfoDao.Properties.AddTime)
                    .list();
            // Serialises the whole result list with the shared Gson instance just for the log, so
            // the cost grows with the number of matches.
            Log.e(TAG, "查询作业信息，并更新状态 workId:"+workId+"   workId_parentId:"+workId_parentId+"   json:"+PenLibraryInit.getGson().toJson(infoList));
            if (infoList != null && infoList.size() != 0) {
                return infoList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p>
     * 查询
     * 根据stuId与workId查询
     */
    public NewWorkInfo findByWorkIdAndStuId(String stuId, String workId) {
        try {
            // Same as the three-argument overload but without the parent-id filter, so rows for
            // one work under different parents compete and the newest wins.
            List<NewWorkInfo> infoList = newWorkInfoDao.queryBuilder()
                    .where(NewWorkInfoDao.Properties.StuId.eq(stuId)).where(NewWorkInfoDao.Properties.WorkId.eq(workId))
                    .orderDesc(NewWorkInfoDao.Properties.AddTime)
                    .list();
            if (infoList != null && infoList.size() != 0) {
                return infoList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p>
     * 多个作业全部为已提交（状态4）时，则删除
     * 根据stuId与workData的parentId查询
     */
    public void findByParentIdAndStuIdRemoveNewWorkInfo(String stuId, String parentId) {
        try {
            List<NewWorkInfo> infoList = newWorkInfoDao.queryBuilder()
                    .where(NewWorkInfoDao.Properties.StuId.eq(stuId)).where(NewWorkInfoDao.Properties.ParentId.eq(parentId))
                    .orderDesc(NewWorkInfoDao.Properties.AddTime)
                    .list();
            // No rows for this student and parent means there is nothing to check or delete.
            if (infoList == null || infoList.size() <= 0 ){
                return;
            }

            int number =0;
            // Counts how many of the matched rows carry commit status 4.
            for (NewWorkInfo newWorkInfo : infoList) {
                Log.e(TAG, "findByParentIdAndStuIdRemoveNewWorkInfo: 提交状态："+newWorkInfo.getCommitStatus() );
               if (newWorkInfo.getCommitStatus() ==4 ){
                   number++;
               }
            }
            Log.e(TAG, "findByParentIdAndStuIdRemoveNewWorkInfo: number : "+number );
            // Example: three rows with statuses 4, 4 and 2 give number 2, so nothing is deleted;
            // with 4, 4 and 4, number equals the size 3 and deleteInTx removes all three in one
            // transaction.
            if (infoList.size()==number){
                newWorkInfoDao.deleteInTx(infoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * 查询
     * 根据stuId与pageNum在"mark": []查询
     */
    public String findByStuIdAndBookPageWorkId(String stuId, String pageNum) {
        try {
            // Loads every work row of the student, newest first, and scans them in memory. The
            // first work whose mark list holds an entry with this page number wins, so a page
            // shared by two works yields the newer work id.
            List<NewWorkInfo> infoList = newWorkInfoDao.queryBuilder()
                    .where(NewWorkInfoDao.Properties.StuId.eq(stuId))
                    .orderDesc(NewWorkInfoDao.Properties.AddTime)
                    .list();
            if (infoList != null && infoList.size() != 0) {

                for (NewWorkInfo workInfo : infoList) {
                    // A null mark list or a null page number throws here; the catch below then
                    // ends the search and the method returns null.
                    for (TeacherMarkArea teacherMarkArea : workInfo.getMark()) {
                        if (teacherMarkArea.getPageNum().equals(pageNum)) {
                            return workInfo.getWorkId();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p>
     * 查询
     * 根据stuId与bookPage查询
     */
    public NewTsdBookData findByBookPageAndStuIdNewTsdBookData(String stuId,String bookPage) {
        try {
            // Runs the same query as findByBookPageAndStuId and likewise returns the newest match
            // or null.
            List<NewTsdBookData>  infoList = newTsdBookDataDao.queryBuilder()
                    .where(NewTsdBookDataDao.Properties.StuId.eq(stuId)).where(NewTsdBookDataDao.Properties.BookPage.eq(bookPage))
                    .orderDesc(NewTsdBookDataDao.Properties.AddTime)
                    .list();
            if (infoList != null && infoList.size() != 0) {
                return infoList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p>
     * 删除
     * 根据stuId与parentId删除
     */
    public void findByParentIdAndStuIdRemoveNewTsdBookData(String stuId, String parentId) {
        try {
            // One SQL delete of every matching row. Entities loaded earlier are not detached from
            // the session cache, so stale objects may still come back when loaded by primary key.
            newTsdBookDataDao.queryBuilder()
                    .where(NewTsdBookDataDao.Properties.StuId.eq(stuId)).where(NewTsdBookDataDao.Properties.ParentId.eq(parentId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * 删除
     * 根据stuId与workId删除
     */
    public void findByWorkIdAndStuIdRemoveNewWorkInfo(String stuId, String workId) {
        try {
            // Deletes every row for that student and work id, whatever its parent id.
            newWorkInfoDao.queryBuilder()
                    .where(NewWorkInfoDao.Properties.StuId.eq(stuId)).where(NewWorkInfoDao.Properties.WorkId.eq(workId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * 删除所有
     */
    public  <T> void removeAll(T t) {
        try {
            // The argument only picks the table by its exact class: every row of that table is
            // deleted, not just rows like t, and any other type is ignored. A null t throws at
            // getClass and is only logged.
            if (t.getClass().equals(NewTsdBookData.class)) {
                // The logged work id comes from t, though the delete below does not use it.
                Log.e(TAG, "remove: 删除单页纸数据：workId: "+((NewTsdBookData) t).getWorkId() );
                newTsdBookDataDao.deleteAll();
            }else  if (t.getClass().equals(NewWorkInfo.class)) {
                Log.e(TAG, "remove: 删除单页纸数据：workId: "+((NewWorkInfo) t).getWorkId() );
                newWorkInfoDao.deleteAll();
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "----" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 通过stuId和bookPage来查询
     *
     */
    public BookData findByBookId(String stuId, String bookPage) {
        try {
            // whereOr is ANDed with the StuId condition. The row must belong to the student and
            // either have exactly this BookPage or hold it as one whole entry of the
            // comma-separated PageInfo. The newest such row is returned.
            List<BookData> bookDatas = bookDataDao.queryBuilder()
                    .where(BookDataDao.Properties.StuId.eq(stuId)).whereOr(BookDataDao.Properties.BookPage.eq(bookPage),
                            BookDataDao.Properties.PageInfo.eq(bookPage), BookDataDao.Properties.PageInfo.like(bookPage + ",%"),
                            BookDataDao.Properties.PageInfo.like("%," + bookPage), BookDataDao.Properties.PageInfo.like("%," + bookPage + ",%"))
                    .orderDesc(BookDataDao.Properties.AddTime)
                    .list();
            if (bookDatas != null && bookDatas.size() != 0) {
                return bookDatas.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 待批阅作业查询
     * 根据bookpage
     */
    public TeacherClassList findByTeacherClassBookPage(String bookPage) {
        try {
            // No ordering, so when several rows share the page, the one returned is simply the
            // first in SQLite's result order.
            List<TeacherClassList> bookDatas = teacherClassListDao.queryBuilder()
                    .where(TeacherClassListDao.Properties.BookPage.eq(bookPage))
                    .list();
            if (bookDatas != null && bookDatas.size() != 0) {
                return bookDatas.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "findByTeacherClassBookPage: "+e.getMessage() );
        }
        return null;
    }

    /**
     * 将提交中的book设置为失败
     */

    public void updateBookCommitStatus() {
        try {
            // Every book still marked as committing is switched to the failed status and written
            // back in one transaction; an empty list leaves updateInTx with nothing to do.
            List<BookData> bookDataList = bookDataDao.queryBuilder()
                    .where(BookDataDao.Properties.CommitStatus.eq(BookData.STATUS_COMMITINGT)).list();
            for (BookData bookData : bookDataList) {
                bookData.setCommitStatus(BookData.STATUS_COMMIT_FAILE);
            }
            bookDataDao.updateInTx(bookDataList);
            // Runs after the update and removes, in one SQL statement, every row whose status is
            // the unrequested one.
            bookDataDao.queryBuilder()
                    .where(BookDataDao.Properties.CommitStatus.eq(BookData.STATUS_UNREQUEST)).buildDelete().executeDeleteWithoutDetachingEntities();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BookData findBookById(String stuId, String bookPage) {
        try {
            // unique() returns null when no row matches and throws when more than one does; that
            // exception is caught, so duplicates also yield null. Unlike findByBookId, PageInfo is
            // not consulted.
            return bookDataDao.queryBuilder()
                    .where(BookDataDao.Properties.StuId.eq(stuId), BookDataDao.Properties.BookPage.eq(bookPage)).unique();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<RecordBookData> findRecordBook() {
        try {
            // Filters by the static Constant.stuId instead of a parameter, so the result follows
            // whatever student id is current; the latest Month comes first.
            return recordBookDataDao.queryBuilder()
                    .where(RecordBookDataDao.Properties.StuId.eq(Constant.stuId))
                    .orderDesc(RecordBookDataDao.Properties.Month)
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<BookData> findCommitingBookByIdList(String stuId) {
        try {
            // All committing books of the student, latest MyStartTime first; an empty list when
            // none match, null only when the query fails.
            return bookDataDao.queryBuilder()
                    .where(BookDataDao.Properties.StuId.eq(stuId), BookDataDao.Properties.CommitStatus.eq(BookData.STATUS_COMMITINGT))
                    .orderDesc(BookDataDao.Properties.MyStartTime)
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BookData findFailBookById(String stuId) {
        try {
            // Of the student's failed books, the one with the largest MyStartTime is returned.
            List<BookData> bookData = bookDataDao.queryBuilder()
                    .where(BookDataDao.Properties.StuId.eq(stuId), BookDataDao.Properties.CommitStatus.eq(BookData.STATUS_COMMIT_FAILE))
                    .orderDesc(BookDataDao.Properties.MyStartTime)
                    .list();
            if (bookData != null && bookData.size() != 0) {
                return bookData.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<DotInfo> findByBookIdInDot(String stuId, String bookPage) {
        try {
            // Sorted by Timelong ascending, so the oldest dot comes first.
            return dotInfoDao.queryBuilder()
                    .where(DotInfoDao.Properties.StuId.eq(stuId), DotInfoDao.Properties.BookPage.eq(bookPage))
                    .orderAsc(DotInfoDao.Properties.Timelong)
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询数据库
     */
    public List<TstudyDotInfo> findByBookIdInTsdDot(String stuId, String bookPage) {
        try {
            // Same shape as findByBookIdInDot but on the other dot table, sorted by Time
            // ascending.
            return tstudyDotInfoDao.queryBuilder()
                    .where(TstudyDotInfoDao.Properties.StuId.eq(stuId), TstudyDotInfoDao.Properties.BookPage.eq(bookPage))
                    .orderAsc(TstudyDotInfoDao.Properties.Time)
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<TstudyDotInfo> findByBookIdInTsdDotAll() {
        try {
            // No filter at all: rows for every student and page are returned, which can be a large
            // list.
            return tstudyDotInfoDao.queryBuilder()
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 查询 然后更新，没有则插入
     */
    public <T> void insertOrUpdate(T t) {
        try {
            // Dispatch is on the exact runtime class, so a subclass or an unlisted type falls
            // through every branch and nothing is written. insertOrReplace inserts a new row or
            // replaces the row with the same primary key.
            if (t.getClass().equals(BookData.class)) {
                bookDataDao.insertOrReplace((BookData) t);
            } else if (t.getClass().equals(TstudyDotInfo.class)) {
                tstudyDotInfoDao.insertOrReplace((TstudyDotInfo) t);
            } else if (t.getClass().equals(DotInfo.class)) {
                dotInfoDao.insertOrReplace((DotInfo) t);
            } else if (t.getClass().equals(RecordBookData.class)) {
                recordBookDataDao.insertOrReplace((RecordBookData) t);
                ((RecordBookData) t).setType(RecordBookData.TYPE_UPDATE);
                // If the listener lookup or callback throws, the row is already written and the
                // exception is only logged below.
                PenLibraryInit.getInstance().getOnMPenListener().onBookRefresh((RecordBookData) t);
            } else if (t.getClass().equals(TeacherClassList.class)) {
                teacherClassListDao.insertOrReplace((TeacherClassList) t);
            } else  if (t.getClass().equals(NewTsdBookData.class)) {
                Log.e(TAG, "insertOrUpdate: 调用数据库写入："+((NewTsdBookData) t).getBookPage() );
                newTsdBookDataDao.insertOrReplace((NewTsdBookData) t);
            }else  if (t.getClass().equals(NewWorkInfo.class)) {
                Log.e(TAG, "insertOrUpdate: 调用数据库写入or更新："+((NewWorkInfo) t).getWorkId() );
                newWorkInfoDao.insertOrReplace((NewWorkInfo) t);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "----" + e.getMessage());
            e.printStackTrace();
        }
    }

    public <T> void remove(T t) {
        try {
            // Each delete matches the row by the entity's primary key; the type dispatch works as
            // in insertOrUpdate.
            if (t.getClass().equals(BookData.class)) {
                bookDataDao.delete((BookData) t);
            }  else if (t.getClass().equals(TstudyDotInfo.class)) {
                tstudyDotInfoDao.delete((TstudyDotInfo) t);
            } else if (t.getClass().equals(DotInfo.class)) {
                dotInfoDao.delete((DotInfo) t);
            } else if (t.getClass().equals(RecordBookData.class)) {
                recordBookDataDao.delete((RecordBookData) t);
                ((RecordBookData) t).setType(RecordBookData.TYPE_DELETE);
                PenLibraryInit.getInstance().getOnMPenListener().onBookRefresh((RecordBookData) t);
            } else if (t.getClass().equals(TeacherClassList.class)) {
                teacherClassListDao.delete((TeacherClassList) t);
            }else  if (t.getClass().equals(NewTsdBookData.class)) {
                Log.e(TAG, "remove: 删除单页纸数据：workId: "+((NewTsdBookData) t).getWorkId() );
                newTsdBookDataDao.delete((NewTsdBookData) t);
            }else  if (t.getClass().equals(NewWorkInfo.class)) {
                Log.e(TAG, "remove: 删除单页纸数据：workId: "+((NewWorkInfo) t).getWorkId() );
                newWorkInfoDao.delete((NewWorkInfo) t);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "----" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void insertOrUpdateList(List<TeacherClassList> list) {
        // Unlike the other writers this has no catch, so a failure reaches the caller; the whole
        // list is written in one transaction.
        teacherClassListDao.insertOrReplaceInTx(list);
    }
    public void removeTeacherClassList() {
        try {
            // Empties the entire class-list table.
            teacherClassListDao.deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "删除老师批阅名单列表----" + e.getMessage());
        }
    }

    public List<TeacherClassList> findAllTeacherClassList() {
        List<TeacherClassList> lists = null;
        try {
            // Returns every row, or null if the query failed.
            lists = teacherClassListDao.queryBuilder().list();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "findAllTeacherClassList" + "----" + e.getMessage());
        }
        return lists;
    }

    public <T> void insert(T t) {
        try {
            // A plain insert, so an entity whose primary key already exists is rejected by SQLite,
            // and that error is only printed. Only five types are handled here; a TeacherClassList
            // or NewWorkInfo falls through without being written.
            if (t.getClass().equals(BookData.class)) {
                bookDataDao.insert((BookData) t);
            } else if (t.getClass().equals(TstudyDotInfo.class)) {
                tstudyDotInfoDao.insert((TstudyDotInfo) t);
            } else if (t.getClass().equals(DotInfo.class)) {
                dotInfoDao.insert((DotInfo) t);
            } else if (t.getClass().equals(RecordBookData.class)) {
                recordBookDataDao.insert((RecordBookData) t);
                ((RecordBookData) t).setType(RecordBookData.TYPE_INSERT);
                PenLibraryInit.getInstance().getOnMPenListener().onBookRefresh((RecordBookData) t);
            } else  if (t.getClass().equals(NewTsdBookData.class)) {
                Log.e(TAG, "insert: 调用数据库写入："+((NewTsdBookData) t).getBookPage() );
                newTsdBookDataDao.insert((NewTsdBookData) t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateBook(BookData bookData) {
        try {
            // Writes the entity over the existing row with the same primary key.
            bookDataDao.update(bookData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeBookById(String stuId, String bookPage) {
        try {
            // Uses the same StuId AND (exact BookPage OR whole PageInfo entry) condition as
            // findByBookId. It can therefore delete more rows than removeBookById_BP.
            bookDataDao.queryBuilder()
                        .where(BookDataDao.Properties.StuId.eq(stuId)).whereOr(BookDataDao.Properties.BookPage.eq(bookPage),
                            BookDataDao.Properties.PageInfo.eq(bookPage), BookDataDao.Properties.PageInfo.like(bookPage + ",%"),
                            BookDataDao.Properties.PageInfo.like("%," + bookPage), BookDataDao.Properties.PageInfo.like("%," + bookPage + ",%"))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeBookById_BP(String stuId, String bookPage) {
        try {
            // Exact BookPage match only, so a book that lists the page only inside PageInfo is
            // kept.
            bookDataDao.queryBuilder()
                    .where(BookDataDao.Properties.StuId.eq(stuId), BookDataDao.Properties.BookPage.eq(bookPage))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeBook(BookData bookData) {
        try {
            bookDataDao.delete(bookData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeRecordBook(long bookId) {
        try {
            // Looks the record up through findRecord, so only the current Constant.stuId's record
            // with this book id can be removed; when none exists, the method returns without
            // notifying anyone.
            RecordBookData bookData = findRecord(bookId);
            if (bookData == null) {
                return;
            }
            recordBookDataDao.delete(bookData);
            bookData.setType(RecordBookData.TYPE_DELETE);
            // The listener hears of the delete only after the row is gone and the type is set.
            PenLibraryInit.getInstance().getOnMPenListener().onBookRefresh(bookData);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public RecordBookData findRecord(long bookId) {
        try {
            // No ordering; when several rows share the book id, the first in SQLite's result order
            // is returned.
            List<RecordBookData> lists = recordBookDataDao.queryBuilder()
                    .where(RecordBookDataDao.Properties.BookId.eq(bookId), RecordBookDataDao.Properties.StuId.eq(Constant.stuId)).list();
            if (lists != null && lists.size() > 0) {
                return lists.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void removeDotInfoById(String stuId, String bookPage) {
        try {
            // Each dot row holds the one page it was written on, matched exactly.
            dotInfoDao.queryBuilder()
                    .where(DotInfoDao.Properties.StuId.eq(stuId), DotInfoDao.Properties.BookPage.eq(bookPage))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeTsdDotInfoById(String stuId, String bookPage) {
        try {
            tstudyDotInfoDao.queryBuilder()
                    .where(TstudyDotInfoDao.Properties.StuId.eq(stuId), TstudyDotInfoDao.Properties.BookPage.eq(bookPage))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeOutTimeBook(long time, long month) {
        try {
            // Uses a strict less-than comparison: rows older than the cutoff go, and a value equal
            // to time is kept. The four deletes are separate statements without a shared
            // transaction, so an exception in one skips the ones after it while earlier deletes
            // stay applied.
            bookDataDao.queryBuilder().where(BookDataDao.Properties.MyEndTime.lt(time))
                    .buildDelete().executeDeleteWithoutDetachingEntities();

            dotInfoDao.queryBuilder()
                    .where(DotInfoDao.Properties.Timelong.lt(time)).buildDelete().executeDeleteWithoutDetachingEntities();

            tstudyDotInfoDao.queryBuilder()
                    .where(TstudyDotInfoDao.Properties.Time.lt(time)).buildDelete().executeDeleteWithoutDetachingEntities();

            // The separate month cutoff is applied only to the Month column of the record table.
            recordBookDataDao.queryBuilder()
                    .where(RecordBookDataDao.Properties.Month.lt(month)).buildDelete().executeDeleteWithoutDetachingEntities();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static long getMonth(int month) {
        // Returns the current time shifted by the given number of months, in epoch milliseconds;
        // negative values go back. Calendar clamps the day, so on the 31st, getMonth(-1) into a
        // 30-day month lands on the 30th at the same clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, month);
        return calendar.getTime().getTime();
    }

    public static long getDay(int day) {
        // Shifts by calendar days and keeps the local clock time, so across a daylight-saving
        // change getDay(-7) can differ from 7 × 86,400,000 ms by an hour.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, day);
        return calendar.getTime().getTime();
    }
}
