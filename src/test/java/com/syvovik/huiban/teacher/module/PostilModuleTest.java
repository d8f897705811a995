/*
 * Tests the image annotation screen and the sound upload. annotate() opens a served image for
 * annotation and swipes a line across the middle of its canvas. Saving then uploads the result to
 * the test server and sends its path as an event, or sends an error when the upload, the image or
 * the network is missing. Native graphics mode lets the uploaded bitmap's pixels be checked.
 */
package com.syvovik.huiban.teacher.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import com.syvovik.huiban.teacher.AppStart;
import com.syvovik.huiban.teacher.Calls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostilModuleTest {
    private final AppStart app = new AppStart();

    @After
    public void stop() {
        app.stop();
    }

    /** Opens the image to annotate and draws a line across the middle of it. */
    private void annotate(String image) {
        // The wait comes before the canvas size is read, so the swipe below uses the laid-out
        // size.
        app.play("PostilModule.startPostilPager \"$SERVER/res/" + image + "\"", "wait 800");
        View canvas = app.device.find("graffiti_container");
        // The swipe spans the full width at half the height, so it crosses the middle row.
        app.play("swipe graffiti_container 0," + canvas.getHeight() / 2 + " " + canvas.getWidth() + "," + canvas.getHeight() / 2);
    }

    @Test
    public void anAnnotatedImageIsUploadedAndItsPathSent() throws Exception {
        app.launch().play(Calls.INIT);
        annotate("photo.png");
        app.play("click btn_save", "wait 800");
        List<String> results = app.lines("event PostilResultsEvent upload/");
        assertEquals(1, results.size());
        // The event's text after upload/ is the key under which the server stored the bytes.
        byte[] bytes = app.server.uploads.get(results.get(0).substring("event PostilResultsEvent upload/".length()));
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(60, image.getWidth());
        // In the 60-pixel-wide image, the point 30,20 on the line must be strongly red, while 30,2
        // near the top stays white.
        int middle = image.getPixel(30, 20);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 80);
        assertEquals(Color.WHITE, image.getPixel(30, 2));
        assertEquals(List.of("closed GraffitiActivity"), app.lines("closed"));
        // Saving closes the activity and leaves no file in HuiJiao/pizhu under external storage.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "HuiJiao/pizhu").list().length);
    }

    @Test
    public void aFailedUploadSendsAnErrorAndLetsTheTeacherSaveAgainOrLeave() throws Exception {
        // The upload URL points to a path the server does not serve, while the key stays set, so
        // each save fails.
        app.launch().play(Calls.INIT[0].replace("$SERVER/fileUpload", "$SERVER/nowhere"), Calls.INIT[1]);
        annotate("photo.png");
        app.play("click btn_save", "wait 500", "click btn_save", "wait 500");
        // Two saves give two identical errors, and the activity stays open until finish is called.
        assertEquals(List.of("event PostilErrorEvent 图片上传失败,请检查网络", "event PostilErrorEvent 图片上传失败,请检查网络"), app.lines("event"));
        assertEquals(List.of(), app.lines("closed"));
        app.play("PostilModule.finish");
        assertEquals(List.of("closed GraffitiActivity"), app.lines("closed"));
    }

    @Test
    public void offlineOrWithoutItsImageTheAnnotationIsNotSaved() throws Exception {
        app.launch().play(Calls.INIT);
        // Saving a missing image is refused; back leaves that screen before the served image is
        // opened.
        annotate("none.png");
        app.play("click btn_save", "back");
        annotate("photo.png");
        // With no active network, the second save must also be refused, and each refusal shows its
        // own toast, with no upload made.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.play("click btn_save", "wait 300");
        assertEquals(List.of("event PostilErrorEvent 图片未加载，无法保存", "event PostilErrorEvent 保存图片失败，请检查网络"), app.lines("event"));
        assertEquals(List.of("toast 保存图片失败", "toast 保存图片失败，请检查网络"), app.lines("toast"));
        assertEquals(0, app.server.uploads.size());
    }

    @Test
    public void aSoundFileIsUploadedFromItsPath() throws Exception {
        // The served wav is placed under external storage and uploaded from its path; a path with
        // no file must give the upload error.
        app.launch().play(Calls.INIT).play("file Music/comment.wav $SERVER/res/comment.wav",
                "PostilModule.uploadCustomerSound \"$STORAGE/Music/comment.wav\"", "wait 500",
                "PostilModule.uploadCustomerSound \"$STORAGE/Music/none.wav\"", "wait 500");
        List<String> events = app.lines("event");
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("event SoundUplaodSuccess upload/"));
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Music/comment.wav").toPath()),
                app.server.uploads.get(events.get(0).substring("event SoundUplaodSuccess upload/".length())));
        assertEquals("event SoundUplaodError 音频文件上传失败，请重新上传！", events.get(1));
    }

    @Test
    public void withoutAnUploadKeyTheSoundFailsOnceAndIsNotUploaded() throws Exception {
        // Only the key is empty while the addresses are set, so this single failure comes from the
        // missing key.
        app.launch().play(Calls.INIT[0], "AppInitModule.initPublicRsaKey \"\"", "file Music/comment.wav $SERVER/res/comment.wav",
                "PostilModule.uploadCustomerSound \"$STORAGE/Music/comment.wav\"", "wait 500");
        assertEquals(List.of("event SoundUplaodError 音频文件上传失败，请重新上传！"), app.lines("event"));
        assertEquals(0, app.server.uploads.size());
    }
}
