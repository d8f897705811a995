/*
 * Exercises the video module. It covers the device check by model and screen size, recording for
 * an exam once the camera is allowed, compressing a file with progress events, and splitting a
 * file into upload pieces. Test videos are random bytes seeded by their size, so a given size
 * always gives the same content, written under DCIM/Camera in external storage. answer() parses
 * the JSON object that follows a method's callback prefix.
 */
package com.syvovik.huiban.teacher.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvovik.huiban.teacher.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CheckVideoModuleTest {
    private final AppStart app = new AppStart();

    @After
    public void stop() {
        app.stop();
    }

    private File video(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/v" + size + ".mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private JsonObject answer(String method) {
        String line = app.lines("callback CheckVideoModule." + method).get(0);
        // Takes the first callback for the method and parses from its first brace, skipping any
        // text before the JSON; get(0) throws if no callback was printed.
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    @Test
    public void getFacilityIsTrueOnlyForALargeD13() throws Exception {
        app.launch();  // the tablet
        ShadowBuild.setModel("HB-D13");
        app.play("CheckVideoModule.getFacility");
        ShadowBuild.setModel("HB-D12");
        app.play("CheckVideoModule.getFacility");
        ShadowBuild.setModel("HB-D13");
        // The model stays the same, but the +normal qualifier changes the screen size, which must
        // turn the answer false, so both the model and a large screen are needed.
        RuntimeEnvironment.setQualifiers("+normal");
        app.play("CheckVideoModule.getFacility");
        assertEquals("[callback CheckVideoModule.getFacility true, callback CheckVideoModule.getFacility false, "
                + "callback CheckVideoModule.getFacility false]", app.output.toString());
    }

    @Test
    public void skipVideoRecordsForTheExamOnceTheCameraIsAllowed() throws Exception {
        String skip = "CheckVideoModule.skipVideo {\"examId\":\"e1\",\"teaWrongId\":\"w1\"}";
        // The first two calls each ask for camera and audio, the empty grant refusing the first.
        // After the full grant, capture starts, and its result maps the media URI to the clip's
        // file. The third call starts capture straight away, so both the request and the capture
        // are counted twice.
        app.launch().play("file DCIM/Camera/clip.mp4 $SERVER/res/clip.mp4", skip, "grant", skip,
                "grant CAMERA RECORD_AUDIO WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE",
                "result 100213 {\"data\":\"content://media/external/video/media/1\"}", skip);
        assertEquals(2, app.lines("permissions 1 android.permission.CAMERA android.permission.RECORD_AUDIO").size());
        // The capture intent must carry a duration limit of 180 seconds; only the start of its
        // extras is matched.
        assertEquals(2, app.lines("started VIDEO_CAPTURE {android.intent.extra.durationLimit=180").size());
        assertEquals(List.of("event videoRecording {\"examId\":\"e1\",\"teaWrongId\":\"w1\",\"videoUrl\":\"file://"
                + new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4") + "\"}"), app.lines("event"));
    }

    @Test
    public void processingVideoReportsProgressAndTheCompressedFile() throws Exception {
        File source = video(300_000);
        app.launch().play("CheckVideoModule.ProcessingVideo \"file://" + source + "\"", "wait 300");
        assertEquals("event compressProgress 0", app.output.get(0));
        // Progress starts at 0, and the last event reports 100.
        assertEquals("event compressProgress 100", app.lines("event").get(app.lines("event").size() - 1));
        JsonObject answer = answer("ProcessingVideo");
        assertEquals("200", answer.get("code").getAsString());
        File compressed = new File(answer.get("source").getAsString().substring("file://".length()));
        // The compressed copy lands in the public Downloads directory, and its bytes must equal
        // the source's.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), compressed.getParentFile());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(compressed.toPath()));
    }

    @Test
    public void processingVideoAnswers404ForNoPathAnd101ForAMissingFile() throws Exception {
        // An empty path answers 404 at once, with no progress; a missing file first reports
        // progress 0 and then answers 101.
        app.launch().play("CheckVideoModule.ProcessingVideo \"\"", "CheckVideoModule.ProcessingVideo \"/sdcard/none.mp4\"", "wait 200");
        assertEquals("[callback CheckVideoModule.ProcessingVideo {\"code\":\"404\"}, event compressProgress 0, "
                + "callback CheckVideoModule.ProcessingVideo {\"code\":\"101\"}]", app.output.toString());
    }

    @Test
    public void getFileDataSplitsIntoPiecesOf2MiB() throws Exception {
        // 5 MiB plus 10 bytes, so the split gives two full pieces and a last one of 1 MiB plus 10
        // bytes.
        File source = video(5 * 1024 * 1024 + 10);
        app.launch().play("CheckVideoModule.getFileData \"" + source + "\"", "wait 2000");
        String line = app.lines("callback CheckVideoModule.getFileData").get(0);
        JsonArray pieces = JsonParser.parseString(line.substring(line.indexOf('['))).getAsJsonArray();
        assertEquals(3, pieces.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        long[] sizes = new long[3];
        for (int i = 0; i < 3; i++) {
            File piece = new File(pieces.get(i).getAsString());
            sizes[i] = piece.length();
            joined.write(Files.readAllBytes(piece.toPath()));
        }
        // 2 << 20 is 2,097,152 bytes; the three sizes add up to 5,242,890, the source length.
        assertArrayEquals(new long[]{2 << 20, 2 << 20, (1 << 20) + 10}, sizes);
        // Joined in answer order, the pieces must rebuild the source exactly, so the order of the
        // returned paths matters.
        assertArrayEquals(Files.readAllBytes(source.toPath()), joined.toByteArray());

        app.play("CheckVideoModule.getFileData \"/sdcard/none.mp4\"", "wait 500");  // a missing file answers too
        // The second answer, for the missing file, is the bare prefix with nothing after it.
        assertEquals("callback CheckVideoModule.getFileData ", app.lines("callback CheckVideoModule.getFileData").get(1));
    }
}
