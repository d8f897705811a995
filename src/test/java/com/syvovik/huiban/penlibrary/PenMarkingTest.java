/*
 * Runs whole marking flows through PenStart, which supplies the app, the pen scripts and a fake
 * server whose calls and uploads the tests read. Each test logs in with pen source 1 for TQL or 2
 * for Tstudy. It then plays pen strokes or module calls and waits for the matching event or
 * callback line. submitted and trail read back the first uploadPenWork call and the zip it points
 * to.
 */
package com.syvovik.huiban.penlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.db.DbManager;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.DotInfo;
import com.syvovik.huiban.penlibrary.tql.TqlDrawUtil;
import com.syvovik.huiban.penlibrary.tsd.TstudyDrawUtil;
import com.syvovik.huiban.teacher.PenStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

/**
 * Pen input from the start: a stroke on a roster page picks the student, strokes on a paper mark
 * its questions and a stroke in its commit box submits it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PenMarkingTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own PenStart, and
     * stop releases it afterwards.
     */
    private final PenStart pen;

    public PenMarkingTest() throws Exception {
        pen = new PenStart();
    }

    @After
    public void stop() {
        pen.stop();
    }

    @Test
    public void tqlStrokesPickTheStudentAndSubmitThePaper() throws Exception {
        pen.login(1).connectTql();
        // A stroke on the roster page 0-37-100-21 picks the student, and getPiYueState then
        // reports the same name.
        pen.app.play("pen stroke 0-37-100-21 30,45 33,48");
        assertEquals("event EventSendStuName 李明", pen.await("event EventSendStuName"));
        pen.app.play("PenConnectModule.getPiYueState");
        assertEquals("callback PenConnectModule.getPiYueState 李明", pen.await("callback"));

        pen.app.play("pen stroke 0-37-100-20 20,20 23,23");
        pen.await("event EventPiYueJson [");
        // After the first stroke on page 20 is matched, this one submits the paper, as the awaited
        // event and upload show.
        pen.app.play("pen stroke 0-37-100-20 118,184 123,189");
        assertEquals("event EventSendFinishSubmitted 李明", pen.await("event EventSendFinishSubmitted"));
        assertEquals("w1 s1 0-37-100-20 1 t1", submitted());
        // The entry name is built from student and work followed by .txt. The text starts with
        // TQL_ and the first dot as JSON.
        assertTrue(trail().startsWith("s1_w1_.txt TQL_{\"id\":1,\"Counter\":6,\"SectionID\":0,\"OwnerID\":37,\"BookID\":100,\"PageID\":20,"));

        pen.app.play("PenConnectModule.clearStuInfo", "PenConnectModule.getPiYueState");  // the current student dropped
        pen.app.waitUntil(() -> pen.app.lines("callback").size() == 2);
        // After clearStuInfo, the second getPiYueState answer carries an empty name.
        assertEquals("callback PenConnectModule.getPiYueState ", pen.app.lines("callback").get(1));
    }

    @Test
    public void offlineStrokesAreTakenFromThePen() throws Exception {
        // The stroke passed to connectTql is offline data on the pen. The notice about fetching it
        // comes before the student name.
        pen.login(1).connectTql("0-37-100-21 30,45 33,48");
        assertEquals("event onPenNotice {\"id\":3,\"message\":\"正在获取离线数据,请勿操作。\"}", pen.await("event onPenNotice"));
        assertEquals("event EventSendStuName 李明", pen.await("event EventSendStuName"));
    }

    @Test
    public void tstudyStrokesMarkTheQuestionsAndSubmitTheLesson() throws Exception {
        pen.login(2).app.play("tstudy stroke 10.0.1.1 160,70 170,75");
        assertEquals("event EventSendStuName 李明", pen.await("event EventSendStuName"));
        pen.app.play("tstudy stroke 10.0.2.1 150,120 155,122 160,125");  // the first stroke fetches the paper
        assertEquals("event EventPiYueJson [{\"pageNum\":\"10.0.2.1\",\"teaExam\":[{\"x\":100,\"y\":100,\"w\":100,\"h\":50,\"mark\":true},"
                + "{\"x\":100,\"y\":300,\"w\":100,\"h\":50,\"mark\":false}]}]", pen.await("event EventPiYueJson ["));
        pen.app.play("tstudy stroke 10.0.2.1 520,795 525,797 530,800");
        // Committing with the second box still unmarked brings EventToRead instead of a
        // submission.
        assertEquals("event EventToRead s1_10.0.2.1_w1", pen.await("event EventToRead"));
        pen.app.play("tstudy stroke 10.0.2.1 150,320 155,322 160,325");
        pen.await("event EventPiYueJson [{\"pageNum\":\"10.0.2.1\",\"teaExam\":[{\"x\":100,\"y\":100,\"w\":100,\"h\":50,\"mark\":true},"
                + "{\"x\":100,\"y\":300,\"w\":100,\"h\":50,\"mark\":true}");  // each stroke is matched on a thread of its own
        pen.app.play("tstudy stroke 10.0.2.1 520,795 525,797 530,800");
        assertEquals("event EventSendFinishSubmitted 李明", pen.await("event EventSendFinishSubmitted"));
        // Pen source 2 is sent for Tstudy work.
        assertEquals("w1 s1 10.0.2.1 2 t1", submitted());
        assertEquals(4, trail().split("\"st\":-26").length - 1);  // each stroke on the paper
    }

    @Test
    public void aTqlPaperWithNoPageInfoIsSubmittedWithTheDotsOfItsPage() throws Exception {
        pen.login(1);
        Constant.stuId = "s1";
        Constant.stuName = "李明";
        BookData book = new BookData();
        book.setStuId("s1");
        book.setBookPage("0-37-100-20");
        book.setWorkId("w1");
        book.setPenSource(1);
        book.setCommitStatus(1);
        DbManager db = PenLibraryInit.getInstance().getDbManager();
        db.insertOrUpdate(book);
        db.insert(new DotInfo(1, 0, 37, 100, 20, 0L, 20, 20, 0, 0, 100, 0, "PEN_DOWN", "s1", "0-37-100-20", 0f, 0f, 0));
        // The book has no pageInfo, so the submission can only gather dots by its bookPage.
        TqlDrawUtil.getInstance(pen.app.activity).sqlProcess("0-37-100-20", false);
        assertEquals("event EventSendFinishSubmitted 李明", pen.await("event EventSendFinishSubmitted"));
        assertEquals("w1 s1 0-37-100-20 1 t1", submitted());
        assertTrue(trail().contains("\"PageID\":20,"));
    }

    @Test
    public void aLessonWhosePageRowIsGoneIsNotUploaded() throws Exception {
        pen.login(2);
        TstudyDrawUtil.getInstance(pen.app.activity).assemblyDataAndCommit_V7("w1", "10.0.2.1");
        pen.app.waitFor(1000);
        assertTrue(pen.app.server.uploads.isEmpty());
    }

    /** Work, student, page, pen and teacher of the first submission. */
    private String submitted() {
        JsonObject work = pen.app.server.calls("uploadPenWork").get(0);
        // The fields are joined by spaces in a fixed order, such as w1 s1 0-37-100-20 1 t1.
        return work.get("workId").getAsString() + " " + work.get("stuId").getAsString() + " " + work.get("bookPage").getAsString()
                + " " + work.get("penSource").getAsString() + " " + work.get("teaId").getAsString();
    }

    /** The trail file the server holds for the first submission. */
    private String trail() throws Exception {
        String address = pen.app.server.calls("uploadPenWork").get(0).get("trailAddress").getAsString();
        // The upload map is keyed by the address without its upload/ prefix.
        byte[] zip = pen.app.server.uploads.get(address.substring("upload/".length()));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Reads only the first entry and returns its name, a space and its UTF-8 text.
            return in.getNextEntry().getName() + " " + new String(in.readAllBytes(), "UTF-8");
        }
    }
}
