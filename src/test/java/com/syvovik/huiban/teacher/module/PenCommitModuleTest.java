package com.syvovik.huiban.teacher.module;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.teacher.PenStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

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
        pen.login(1).connectTql();
        pen.app.play("pen stroke 0-37-100-21 30,45 33,48");
        pen.await("event EventSendStuName");
        pen.app.play("pen stroke 0-37-100-20 20,20 23,23");
        pen.await("event EventPiYueJson [");
        pen.app.server.data.getAsJsonObject("api").add("uploadPenWork", JsonParser.parseString("{\"code\":\"500\",\"msg\":\"busy\"}"));
        pen.app.play("pen stroke 0-37-100-20 118,184 123,189");
        assertEquals("event EventSend_CommitError 李明", pen.await("event EventSend_CommitError"));
        pen.await("event onPenNotice {\"id\":7");  // the last report of the failure
        pen.app.play("PenCommitModule.getCommitRecord");
        JsonObject record = JsonParser.parseString(pen.await("callback").split(" ", 3)[2]).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("0-37-100-20 3", record.get("bookPage").getAsString() + " " + record.get("commitStatus").getAsInt());

        pen.app.server.data.getAsJsonObject("api").remove("uploadPenWork");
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
        assertEquals(0, PenLibraryInit.getInstance().getDbManager().getDaoSession().getNewWorkInfoDao().count()
                + PenLibraryInit.getInstance().getDbManager().getDaoSession().getNewTsdBookDataDao().count());
    }
}
