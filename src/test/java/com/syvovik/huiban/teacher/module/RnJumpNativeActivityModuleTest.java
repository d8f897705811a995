/*
 * Robolectric tests that drive the app with AppStart scripts of module calls, device actions and
 * user clicks, then check the output lines it records (activities started, permission requests,
 * events sent to JS) and the bytes the test server received. Each test launches the app and stop()
 * shuts it down after the test. Native graphics mode is needed so the uploaded bytes decode to
 * real bitmaps whose sizes can be checked.
 */
package com.syvovik.huiban.teacher.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvovik.huiban.teacher.AppStart;
import com.syvovik.huiban.teacher.Calls;
import com.syvovik.huiban.teacher.MainApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RnJumpNativeActivityModuleTest {
    private final AppStart app = new AppStart();

    @After
    public void stop() {
        app.stop();
    }

    /** The uploaded image that an Event_Camera_UploadImg line names, after checking its local copy is gone. */
    private Bitmap uploaded(String line) {
        // The event's JSON payload follows its name, so parsing starts at the first brace; a line
        // with no brace gives substring(-1), which throws.
        JsonObject event = JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
        // The upload is expected to delete the local copy, so a file still at filePath fails the
        // test.
        assertFalse(new File(event.get("filePath").getAsString()).exists());
        // Strips the upload/ prefix from httpPath to get the key of the stored bytes in
        // app.server.uploads.
        byte[] bytes = app.server.uploads.get(event.get("httpPath").getAsString().substring("upload/".length()));
        // decodeByteArray gives null for bytes that are not an image, so the callers' size checks
        // would then throw.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void checkCameraPermissionAsksUntilTheCameraIsAllowed() throws Exception {
        // Three checks with grants between them. The assertions expect exactly two CAMERA requests
        // under code 10015 and event values 0, 1, 1 in that order.
        app.launch().play("RnJumpNativeActivityModule.checkCameraPermission", "grant",
                "RnJumpNativeActivityModule.checkCameraPermission", "grant CAMERA",
                "RnJumpNativeActivityModule.checkCameraPermission");
        assertEquals(2, app.lines("permissions 10015 android.permission.CAMERA").size());
        assertEquals(List.of("event Event_Camera_Permission 0", "event Event_Camera_Permission 1", "event Event_Camera_Permission 1"),
                app.lines("event Event_Camera_Permission"));
    }

    @Test
    public void picturesPickedAreEachProcessedUploadedAndReported() throws Exception {
        app.launch().play(Calls.INIT).play("RnJumpNativeActivityModule.openPhoto 0", "back",
                "file DCIM/Camera/a.png $SERVER/res/photo.png", "file DCIM/Camera/b.png $SERVER/res/photo.png",
                "RnJumpNativeActivityModule.openPhoto 2", "click a.png", "click b.png", "click 完成", "wait 1000");
        // An openPhoto count of 0 starts the picker with a maximum of 6, while 2 is passed through
        // unchanged.
        assertEquals(List.of("started MyImageSelectorActivity {maxSelectNum=6}", "started MyImageSelectorActivity {maxSelectNum=2}"),
                app.lines("started"));
        // Both picker closings count: the one left with back and the one left with 完成. Only the
        // second picks files, so the upload screen is shown once but hidden twice.
        assertEquals(2, app.lines("event Event_CameraOrPhoto_Destroy").size());
        assertEquals(1, app.lines("event Event_Upload_ShowActivity").size());
        assertEquals(2, app.lines("event Event_Upload_HiddenActivity").size());
        List<String> reported = app.lines("event Event_Camera_UploadImg");
        assertEquals(2, reported.size());
        // Distinct lines show that each picked file is uploaded on its own, not one file twice.
        assertNotEquals(reported.get(0), reported.get(1));
        for (String line : reported) {
            Bitmap image = uploaded(line);
            // photo.png is 60 by 40, so picked images are uploaded at full size, with no crop.
            assertEquals(60, image.getWidth());
            assertEquals(40, image.getHeight());
        }
        File pictures = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The originals in DCIM/Camera must survive, even though the uploaded copies are gone.
        assertTrue(new File(pictures, "a.png").exists() && new File(pictures, "b.png").exists());
    }

    @Test
    public void aPhotoTakenIsCroppedOnceAndUploaded() throws Exception {
        app.launch().play(Calls.INIT).play("RnJumpNativeActivityModule.openCamera",
                "result 67 {\"output\":\"$SERVER/res/photo.png\"}", "click 完成", "wait 1000");
        List<String> started = app.lines("started");
        // Only the capture and one crop are started, so the photo is cropped just once.
        assertEquals(2, started.size());
        assertTrue(started.get(0).startsWith("started IMAGE_CAPTURE {output=content://com.syvovik.huiban.teacher.selectpic.library.provider/camera/Camera/IMG_"));
        assertTrue(started.get(1).startsWith("started ImageCropActivity {path=" + MainApplication.getCameraPath()));
        assertEquals(List.of("event Event_Upload_ShowActivity ", "event Event_Upload_HiddenActivity "), app.lines("event Event_Upload"));
        Bitmap image = uploaded(app.lines("event Event_Camera_UploadImg").get(0));
        // Cropping the 60 by 40 photo keeps its centred square: side min(60, 40) = 40, taken from
        // x = (60 - 40) / 2 = 10, y = 0.
        assertEquals(40, image.getWidth());
        assertEquals(40, image.getHeight());
        assertTrue(new File(MainApplication.getCameraPath()).exists());
    }
}
