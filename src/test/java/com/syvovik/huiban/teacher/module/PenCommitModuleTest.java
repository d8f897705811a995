/*
 * Tests resubmission of pen work. The constructor builds a PenStart before Robolectric's lazily
 * loaded application starts, so the pen library's static state is cleared first; stop() ends the
 * app and clears the upload key. The first three tests drive strokes through the app script and
 * watch events and server calls. The last two call PenCommitUtil directly on BookData rows saved
 * to the library's database and poll each row's commit status. Server api entries are edited to
 * make a call fail or succeed.
 */
package com.syvovik.huiban.teacher.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.data.FillOrSubjectAnswerBean;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.util.PenCommitUtil;
import com.syvovik.huiban.teacher.PenStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PenCommitModuleTest {
    private final PenStart pen;

    public PenCommitModuleTest() throws Exception {
        pen = new PenStart();
    }

    @After
    public void stop() {
        pen.stop();
    }

    @Test
    public void aFailedSubmissionIsRecordedAndReCommitSendsItAgain() throws Exception {
        // A session with pen source 1 and a connected TQL pen holding no offline strokes.
        pen.login(1).connectTql();
        // A stroke on page 0-37-100-21 must bring EventSendStuName, and the next one on
        // 0-37-100-20 an EventPiYueJson list, before the upload is made to fail.
        pen.app.play("pen stroke 0-37-100-21 30,45 33,48");
        pen.await("event EventSendStuName");
        pen.app.play("pen stroke 0-37-100-20 20,20 23,23");
        pen.await("event EventPiYueJson [");
        // From here uploadPenWork answers code 500, so the next stroke's submission fails and the
        // commit error names the student.
        pen.app.server.data.getAsJsonObject("api").add("uploadPenWork", JsonParser.parseString("{\"code\":\"500\",\"msg\":\"busy\"}"));
        pen.app.play("pen stroke 0-37-100-20 118,184 123,189");
        assertEquals("event EventSend_CommitError 李明", pen.await("event EventSend_CommitError"));
        pen.await("event onPenNotice {\"id\":7");  // the last report of the failure
        pen.app.play("PenCommitModule.getCommitRecord");
        // The callback line is split into at most three parts so the JSON array, the third part,
        // keeps its spaces. The record must show page 0-37-100-20 with commit status 3.
        JsonObject record = JsonParser.parseString(pen.await("callback").split(" ", 3)[2]).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("0-37-100-20 3", record.get("bookPage").getAsString() + " " + record.get("commitStatus").getAsInt());

        pen.app.server.data.getAsJsonObject("api").remove("uploadPenWork");
        // The unknown page 0-37-100-99 must answer 1004 and send nothing. The failed page answers
        // 2002 and is uploaded again, making two uploadPenWork calls in all.
        pen.app.play("PenCommitModule.reCommit \"s1\" \"0-37-100-99\"", "PenCommitModule.reCommit \"s1\" \"0-37-100-20\"");
        assertEquals("event EventSendFinishSubmitted 李明", pen.await("event EventSendFinishSubmitted"));
        assertEquals(Arrays.asList("callback PenCommitModule.reCommit 1004", "callback PenCommitModule.reCommit 2002"), pen.app.lines("callback PenCommitModule.reCommit"));
        assertEquals(2, pen.app.server.calls("uploadPenWork").size());
    }

    @Test
    public void reCommitV7SubmitsALessonLeftUnmarked() throws Exception {
        pen.login(2).app.play("tstudy stroke 10.0.1.1 160,70 170,75");
        pen.await("event EventSendStuName");
        pen.app.play("tstudy stroke 10.0.2.1 150,120 155,122 160,125");
        pen.await("event EventPiYueJson [");
        pen.app.play("tstudy stroke 10.0.2.1 520,795 525,797 530,800");
        assertEquals("event EventToRead s1_10.0.2.1_w1", pen.await("event EventToRead"));

        // reCommit_V7 must answer 2002, finish the submission and upload under work id w1.
        pen.app.play("PenCommitModule.reCommit_V7 \"1\" \"10.0.2.1\" \"w1\"");
        assertEquals("callback PenCommitModule.reCommit_V7 2002", pen.await("callback"));
        assertEquals("event EventSendFinishSubmitted 李明", pen.await("event EventSendFinishSubmitted"));
        assertEquals("w1", pen.app.server.calls("uploadPenWork").get(0).get("workId").getAsString());
    }

    @Test
    public void removeAllDropsTheLessonsKept() throws Exception {
        pen.login(2).app.play("tstudy stroke 10.0.1.1 160,70 170,75");
        pen.await("event EventSendStuName");
        pen.app.play("tstudy stroke 10.0.2.1 150,120 155,122 160,125");
        pen.await("event EventPiYueJson [");
        pen.app.play("PenCommitModule.removeAll");
        assertEquals("event onBookRefresh ", pen.await("event onBookRefresh"));
        // Both the work-info table and the tstudy book table must be empty after removeAll.
        assertEquals(0, PenLibraryInit.getInstance().getDbManager().getDaoSession().getNewWorkInfoDao().count()
                + PenLibraryInit.getInstance().getDbManager().getDaoSession().getNewTsdBookDataDao().count());
    }

    @Test
    public void aCommitUploadsThePicturesOfAnswersThatHoldNoExamAnswerList() throws Exception {
        PenCommitUtil util = commitUtil();
        // The answer content holds no examAnswer list, so the commit must upload the picture
        // registered for this row.
        BookData book = book("0-37-100-30", "", "{}");
        File image = File.createTempFile("answer", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        FillOrSubjectAnswerBean picture = new FillOrSubjectAnswerBean();
        picture.setAddress(image.getPath());
        picture.setExamId(1);
        picture.setType("subjective");
        // The map key joins Constant.stuId with the row's work id w1 and paper id 1.
        util.getFillOrSubjectMap().put(Constant.stuId + "-w1-1", new ArrayList<>(Arrays.asList(picture)));
        util.commit(book);
        // The poll reads this same BookData object, so the commit must set status 4 on it; exactly
        // one file must reach the server.
        pen.app.waitUntil(() -> book.getCommitStatus() == 4);
        assertEquals(4, book.getCommitStatus());
        assertEquals(1, pen.app.server.uploads.size());
    }

    @Test
    public void penCommitUtilResendsAnswersWhoseTrailIsMissingOrAlreadyUploaded() throws Exception {
        PenCommitUtil util = commitUtil();
        JsonObject api = pen.app.server.data.getAsJsonObject("api");
        // Removing the entry that commitUtil() added leaves the first answer commit refused; taken
        // is kept so it can be put back.
        JsonElement taken = api.remove("commitStuWorkAnswer");  // the answers refused at first ("1004")
        String answers = "{\"examAnswer\":[{\"examId\":1,\"stuAnswer\":\"A\",\"type\":\"radio\"}]";
        // none has an empty trail, while sent has a trail URL on the test server that is also
        // written into its answer content.
        BookData none = book("0-37-100-30", "", answers + "}");  // no trail file
        String trail = pen.app.server.baseUrl() + "/upload/t.zip";
        BookData sent = book("0-37-100-31", trail, answers + ",\"trail\":\"" + trail + "\"}");
        util.commit(none);
        pen.app.waitUntil(() -> none.getCommitStatus() == 3);

        api.add("commitStuWorkAnswer", taken);
        util.recommit(none, false);
        util.recommit(sent, false);  // queued while the first is sent
        pen.app.waitUntil(() -> none.getCommitStatus() == 4 && sent.getCommitStatus() == 4);
        assertEquals("4 4", none.getCommitStatus() + " " + sent.getCommitStatus());
        // Three answer commits in all, the refused one and one per recommit, and no trail is
        // uploaded for either row.
        assertEquals(3, pen.app.server.calls("commitStuWorkAnswer").size());
        assertTrue(pen.app.server.uploads.isEmpty());
    }

    /** A new PenCommitUtil for a TQL session whose server takes the answers. */
    private PenCommitUtil commitUtil() throws Exception {
        pen.login(1);
        pen.app.server.data.getAsJsonObject("api").add("commitStuWorkAnswer", JsonParser.parseString("{\"code\":\"200\",\"msg\":\"ok\"}"));
        Field instance = PenCommitUtil.class.getDeclaredField("penCommitUtil");
        instance.setAccessible(true);
        // Clearing the cached instance makes getInstance build a new util bound to this test's
        // activity and draw util.
        instance.set(null, null);
        return PenCommitUtil.getInstance(pen.app.activity, PenLibraryInit.getInstance().getDrawUtil());
    }

    private static BookData book(String page, String trail, String answers) {
        BookData book = new BookData();
        book.setStuId("s1");
        book.setBookPage(page);
        book.setWorkId("w1");
        book.setPaperId(1);
        book.setCommitStatus(1);
        book.setDotInfo(trail);
        book.setAnswerContent(answers);
        PenLibraryInit.getInstance().getDbManager().insertOrUpdate(book);
        return book;
    }
}
