/*
 * Tests DbManager lookups and deletions, trail zipping, logout cleanup and Tstudy stroke marking,
 * with a fresh PenLibraryInit for each test. setUp clears both singletons by reflection and builds
 * PenLibraryInit with a listener that ignores every call. Every library event is logged in events
 * as its event string and text. storePaper writes one student's page and lesson rows directly
 * through the DAOs. stroke feeds TstudyDrawUtil a framed dot sequence and waits for its
 * EventPiYueJson.
 */
package com.syvovik.huiban.penlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.data.NewPaperMarkBean;
import com.syvovik.huiban.penlibrary.db.DbManager;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.DotInfo;
import com.syvovik.huiban.penlibrary.db.bean.NewTsdBookData;
import com.syvovik.huiban.penlibrary.db.bean.NewWorkInfo;
import com.syvovik.huiban.penlibrary.db.bean.RecordBookData;
import com.syvovik.huiban.penlibrary.db.bean.TeacherClassList;
import com.syvovik.huiban.penlibrary.db.bean.TeacherMarkArea;
import com.syvovik.huiban.penlibrary.db.bean.TstudyDotInfo;
import com.syvovik.huiban.penlibrary.tsd.TstudyDrawUtil;
import com.syvovik.huiban.penlibrary.util.BookUtil;
import com.syvovik.huiban.penlibrary.util.DrawUtil;
import com.syvovik.huiban.penlibrary.util.FileZonversionZipUtil;
import com.syvovik.huiban.penlibrary.util.OnPenListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pen library's stored data through DbManager, and the marking of a 7.0 paper by pen strokes.
 */
@RunWith(RobolectricTestRunner.class)
public class PenLibraryDataTest {
    /**
     * The Tstudy page address used by storePaper, stroke and the dot deletion test.
     */
    private static final String PAGE = "1.2.3.4";
    /**
     * Possibly filled from other threads and polled by stroke and awaitEvent, hence the
     * synchronized list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private DbManager db;

    @Before
    public void setUp() throws Exception {
        // Must come before getInstance, so that the call below builds a new instance rather than
        // returning the last test's.
        resetSingletons();
        OnPenListener listener = (OnPenListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnPenListener.class}, (proxy, method, args) -> null);
        PenLibraryInit init = PenLibraryInit.getInstance(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9", listener, "1.0", 11);
        init.setOnEventCallBack(e -> events.add(e.getEventString() + " " + e.getString()));
        db = init.getDbManager();
        // These are static fields that outlive the test, so tearDown resets them.
        Constant.stuId = "s1";
        Constant.userId = "t1";
    }

    @After
    public void tearDown() throws Exception {
        Constant.stuId = "";
        Constant.userId = "";
        Constant.isUnFinished = false;
        resetSingletons();
    }

    /** The library keeps one instance per process; each test gets its own database. */
    private static void resetSingletons() throws Exception {
        for (Field f : new Field[]{PenLibraryInit.class.getDeclaredField("penLibraryInit"), DbManager.class.getDeclaredField("dbManager")}) {
            // setAccessible lets the write reach each field whatever its access modifier.
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void rowsAreWrittenAndFoundAgain() {
        BookData book = book("p1", 1);
        book.setPageInfo("p1,p2");
        db.insertOrUpdate(book);
        db.insert(new RecordBookData(book.getId(), "s1", "p1", "title", 1, 5L, "math"));
        db.insertOrUpdateList(Collections.singletonList(new TeacherClassList(7L, "9.9.9.9", "c1")));
        storePaper("s1");
        // Clears the DAO session's identity cache, so the finds below read rows back from the
        // database instead of returning the objects just inserted.
        db.getDaoSession().clear();

        // p2 finds the book stored under p1 because p2 is an entry of its pageInfo. Another
        // student gets null for the same page.
        assertEquals("p1", db.findByBookId("s1", "p2").getBookPage());
        assertNull(db.findByBookId("s2", "p1"));
        assertEquals("math", db.findRecordBook().get(0).getSubName());
        assertEquals("c1", db.findByTeacherClassBookPage("9.9.9.9").getClassId());
        NewTsdBookData page = db.findByBookPageAndStuId("s1", PAGE);
        assertEquals(500, page.getInfo().getCmt_area().get(0).getCorrect_x());
        // The lookup by student and page returns the work id, w1.
        assertEquals("w1", db.findByStuIdAndBookPageWorkId("s1", PAGE));
        assertEquals(300, db.findByWorkIdAndStuId("s1", "w1", "w1_w1").getMark().get(0).getTeaExam().get(1).getY());

        storePaper("s1");  // the paper fetched again keeps one lesson row for the student
        storePaper("s2");
        // Writing s1's lesson again replaces its row while s2 adds one, so two rows remain.
        assertEquals(2, db.getDaoSession().getNewWorkInfoDao().count());
    }

    @Test
    public void aPageMatchesOnlyWholeEntriesOfAPageInfo() {
        // 0-37-100-2 is a prefix of 0-37-100-20, so a substring match on pageInfo would confuse
        // the two pages.
        BookData shortPage = book("0-37-100-2", 1);
        shortPage.setPageInfo("0-37-100-2");
        BookData paper = book("0-37-100-20", 3);  // the newer one
        paper.setPageInfo("0-37-100-20,0-37-100-21");
        db.insertOrUpdate(shortPage);
        db.insertOrUpdate(paper);
        for (String page : new String[]{"0-37-100-2", "0-37-100-20"}) {
            // One pen dot on each page, so deletion can be checked page by page.
            db.insert(new DotInfo(1, 0, 37, 100, 2, 0L, 20, 20, 0, 0, 100, 0, "PEN_DOWN", "s1", page, 0f, 0f, 0));
        }
        for (String page : new String[]{PAGE, PAGE + "5"}) {
            // PAGE + "5" begins with PAGE, so deleting PAGE must leave it alone.
            db.insert(new TstudyDotInfo(-114, page, 20, 20, 100, 1, 0, "s1", page));
        }
        assertEquals("0-37-100-2", db.findByBookId("s1", "0-37-100-2").getBookPage());
        // 21 appears only in the newer book's pageInfo, while 2 matches the short page alone and
        // not 20.
        assertEquals("0-37-100-20", db.findByBookId("s1", "0-37-100-21").getBookPage());

        // Each remove takes the exact page only. The book and dot of 0-37-100-20 and the Tstudy
        // dot on the longer address survive.
        db.removeBookById("s1", "0-37-100-2");
        db.removeDotInfoById("s1", "0-37-100-2");
        db.removeTsdDotInfoById("s1", PAGE);
        db.getDaoSession().clear();
        assertNull(db.findBookById("s1", "0-37-100-2"));
        assertEquals(3, db.findBookById("s1", "0-37-100-20").getCommitStatus());
        assertEquals("0-37-100-20", db.getDaoSession().getDotInfoDao().loadAll().get(0).getBookPage());
        assertEquals(1, db.getDaoSession().getDotInfoDao().count());
        assertEquals(PAGE + "5", db.findByBookIdInTsdDotAll().get(0).getBookPage());
        assertEquals(1, db.getDaoSession().getTstudyDotInfoDao().count());
    }

    @Test
    public void aTrailThatCannotBeZippedGivesAPathWithNoFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = new File(context.getFilesDir(), "trail.txt");
        Files.write(source.toPath(), "TQL_".getBytes());
        // Both zip folders are taken by plain files, so neither generateFile can create its
        // output.
        for (String folder : new String[]{BookUtil.getFileSavePath(context, "s1"), BookUtil.getFileSavePath_V7(context)}) {
            new File(folder).getParentFile().mkdirs();
            new File(folder).createNewFile();  // a file where the zip's folder goes
        }
        // A path still comes back without an exception, yet nothing exists at it.
        assertFalse(new File(FileZonversionZipUtil.generateFile(context, "s1", "w1", source.getPath())).exists());
        assertFalse(new File(FileZonversionZipUtil.generateFile_V7(context, "t1", "w1", source.getPath())).exists());
    }

    @Test
    public void logoutFailsCommittingBooksAndDropsUnrequestedOnes() {
        db.insertOrUpdate(book("p1", 2));
        db.insertOrUpdate(book("p2", 0));
        db.insertOrUpdate(book("p3", 4));
        db.insertOrUpdateList(Collections.singletonList(new TeacherClassList(7L, "9.9.9.9", "c1")));

        // An empty login with a null bean clears the session. Status 2 becomes 3, status 0 rows
        // are deleted, status 4 stays and the class list is emptied.
        PenLibraryInit.getInstance().initLoginBean("", null);
        db.getDaoSession().clear();

        assertEquals(3, db.findBookById("s1", "p1").getCommitStatus());
        assertNull(db.findBookById("s1", "p2"));
        assertEquals(4, db.findBookById("s1", "p3").getCommitStatus());
        assertTrue(db.findAllTeacherClassList().isEmpty());
    }

    @Test
    public void strokesMarkBoxesFromThreeDotsAndCommitWaitsForEveryBox() throws Exception {
        storePaper("s1");
        TstudyDrawUtil util = TstudyDrawUtil.getInstance(RuntimeEnvironment.getApplication());

        // Only (150,120) and (160,125) fall inside the first box, which spans x 100 to 200 and y
        // 100 to 150. Two dots are too few to mark it.
        stroke(util, 1, 50, 50, 150, 120, 160, 125, 400, 400);  // two dots in the first box
        assertEquals("[false, false]", marks());
        // 150,320 lies in the second box, which spans y 300 to 350.
        stroke(util, 2, 150, 320);                               // pen down, move, pen up in the last box
        assertEquals("[false, true]", marks());
        // 520,795 lies inside storePaper's commit box, which spans x 500 to 550 and y 780 to 820.
        stroke(util, 3, 520, 795);                               // the commit box, first box unmarked
        awaitEvent("EventToRead s1_" + PAGE + "_w1");
        // The status stays at 1, the value storePaper wrote, because the first box is still
        // unmarked.
        assertEquals(1, db.findByWorkIdAndStuId("s1", "w1").getCommitStatus());

        // A single point between its open and close dots again makes three dots, and this time
        // they mark the first box.
        stroke(util, 4, 150, 120);
        assertEquals("[true, true]", marks());
        assertTrue(util.checkIsMark("w1"));
    }

    @Test
    public void aRosterStrokeRefusedWhileMarkingIsUnfinishedKeepsNoneOfItsDots() throws Exception {
        db.insertOrUpdateList(Collections.singletonList(new TeacherClassList(7L, "9.9.9.9", "c1")));
        Constant.isUnFinished = true;
        TstudyDrawUtil util = TstudyDrawUtil.getInstance(RuntimeEnvironment.getApplication());
        util.compareDot(new TstudyDotInfo(-26, "0.0.0.0", 0, 0, 0, 1, 0, "s1", "0.0.0.0"), false);
        util.compareDot(new TstudyDotInfo(-114, "9.9.9.9", 900, 900, 100, 1, 1, "s1", "9.9.9.9"), false);
        util.compareDot(new TstudyDotInfo(-114, "9.9.9.9", 950, 950, 100, 1, 2, "s1", "9.9.9.9"), false);
        util.compareDot(new TstudyDotInfo(-25, "0.0.0.0", 0, 0, 0, 1, 3, "s1", "0.0.0.0"), false);
        assertTrue(events.toString(), events.contains("EventSend_String 请先完成当前学生批阅！"));
        // Reads DrawUtil's private tolerance buffer by reflection. None of the refused stroke's
        // dots may remain there.
        Field buffer = DrawUtil.class.getDeclaredField("tstudyToleranceDotInfos");
        buffer.setAccessible(true);
        for (Object dot : (List<?>) buffer.get(util)) {
            assertFalse("9.9.9.9".equals(((TstudyDotInfo) dot).pageAddress));
        }
    }

    private static BookData book(String page, int status) {
        BookData book = new BookData();
        book.setStuId("s1");
        book.setBookPage(page);
        book.setCommitStatus(status);
        // The add time grows with the status, so status 3 is later than status 1. The string keeps
        // its form only for statuses 0 to 9.
        book.setAddTime("2024-01-0" + status);
        return book;
    }

    /** The rows getPageJsonInfo_V7 writes for a one-lesson page with two marking boxes. */
    private void storePaper(String stuId) {
        NewTsdBookData page = new NewTsdBookData();
        page.setBook_Id(PAGE + "_w1");
        page.setStuId(stuId);
        page.setBookPage(PAGE);
        page.setWorkId("w1");
        page.setParentId("w1");
        page.setType(2);
        // Gson reads this unquoted JSON leniently. The area spans the full page height of 842, and
        // the commit box sits at 500,780, 50 wide and 40 high.
        page.setInfo(PenLibraryInit.getGson().fromJson("{area:[{workId:w1,strart_h:0,end_h:842}],"
                + "cmt_area:[{workId:w1,correct_x:500,correct_y:780,correct_w:50,correct_h:40}]}", NewPaperMarkBean.PaperMark.Info.class));
        NewWorkInfo work = new NewWorkInfo();
        work.setWorkId_parentId("w1_w1");
        work.setParentId("w1");
        work.setStuId(stuId);
        work.setWorkId("w1");
        work.setCommitStatus(1);
        // Two marking boxes on PAGE, each 100 by 50, at y 100 and y 300. Neither carries a mark,
        // so both read as false.
        work.setMark(PenLibraryInit.getGson().fromJson("[{pageNum:'" + PAGE + "',teaExam:[{x:100,y:100,w:100,h:50},{x:100,y:300,w:100,h:50}]}]",
                new TypeToken<List<TeacherMarkArea>>() {}.getType()));
        // insertOrReplace lets storePaper run again for the same student without a duplicate-key
        // failure.
        db.getDaoSession().getNewTsdBookDataDao().insertOrReplaceInTx(Collections.singletonList(page));
        db.getDaoSession().getNewWorkInfoDao().insertOrReplaceInTx(Collections.singletonList(work));
    }

    /** A Tstudy stroke through points in page-image pixels (595 x 842), then waits until it is checked. */
    private void stroke(TstudyDrawUtil util, int n, int... xy) throws Exception {
        // The -26 dot opens each stroke and the -25 dot closes it, both on 0.0.0.0. n goes into
        // every dot, and the next field runs 0, then the loop index, then 99.
        util.compareDot(new TstudyDotInfo(-26, "0.0.0.0", 0, 0, 0, n, 0, "s1", "0.0.0.0"), false);
        for (int i = 0; i < xy.length; i += 2) {
            // Scales image pixels to pen units, 595 to 5600 wide and 842 to 7920 high, with
            // integer division. x 150 gives 840000 / 595 = 1411, and y 120 gives 950400 / 842 =
            // 1128.
            util.compareDot(new TstudyDotInfo(-114, PAGE, xy[i] * 5600 / 595, xy[i + 1] * 7920 / 842, 100, n, i, "s1", PAGE), false);
        }
        util.compareDot(new TstudyDotInfo(-25, "0.0.0.0", 0, 0, 0, n, 99, "s1", "0.0.0.0"), false);
        // Waits up to about 5 s for the n-th EventPiYueJson, so n must count the test's strokes
        // from 1. It returns without failing on timeout.
        for (int i = 0; i < 100 && events.stream().filter(e -> e.startsWith("EventPiYueJson")).count() < n; i++) {
            Thread.sleep(50);
        }
    }

    private void awaitEvent(String event) throws Exception {
        // Polls for up to about 5 s, then fails with every event seen as the message.
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(50);
        }
        assertTrue(events.toString(), events.contains(event));
    }

    private String marks() {
        List<Boolean> marks = new ArrayList<>();
        // One flag per marking box, in storePaper's order, such as [false, true].
        for (TeacherMarkArea.TeaExam exam : db.findByWorkIdAndStuId("s1", "w1").getMark().get(0).getTeaExam()) {
            marks.add(exam.getMark());
        }
        return marks.toString();
    }
}
