/*
 * Drives the update check, the version and device-id answers, the permission check and the
 * image-size lookup against the test server's data, and reads the lines the app prints. The update
 * tests follow one path. checkUpdate fetches the offered version and a dialog offers it.
 * Confirming downloads the APK, and the install starts only once installing packages is allowed,
 * either by the granted permission or up front through the package-manager shadow.
 */
package com.syvovik.huiban.teacher.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckUpdateModuleTest {
    /**
     * The VIEW intent expected for the downloaded APK, handed over through the file provider;
     * apk() gives the file on disk behind it.
     */
    private static final String INSTALL = "started VIEW content://com.syvovik.huiban.parent.fileProvider/huijiao/apk/teacher_v1.5.0.apk {}";
    private final AppStart app = new AppStart();

    @After
    public void stop() {
        app.stop();
    }

    private File apk() {
        return new File(Environment.getExternalStorageDirectory(), "HuiJiao/apk/teacher_v1.5.0.apk");
    }

    /**
     * The server's stored answer for the version check; tests edit this object to change what is
     * offered.
     */
    private JsonObject offered() {
        return app.server.data.getAsJsonObject("get").getAsJsonObject("/index.php/api/index/getClientVersion");
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalledOnceInstallsAreAllowed() throws Exception {
        app.launch().play(Calls.INIT).play("CheckUpdateModule.checkUpdate", "wait 500");
        assertEquals(List.of("dialog V1.5.0 | 修复已知问题 | 以后再说 | 立即更新"), app.lines("dialog"));
        TextView confirm = (TextView) app.device.find("btnConfirm");  // the tablet's dialog has room for it
        // The button must be at least as wide as its measured text, so the label is not cut; the
        // class's native graphics mode makes this measurement real.
        assertTrue(confirm.getWidth() >= confirm.getPaint().measureText(confirm.getText().toString()));
        app.play("click btnConfirm", "wait 500");
        // Confirming without the install permission asks for it with request code 55 and starts
        // nothing yet.
        assertEquals(List.of("permissions 55 android.permission.REQUEST_INSTALL_PACKAGES"), app.lines("permissions"));
        assertEquals(List.of(), app.lines("started"));
        app.play("grant REQUEST_INSTALL_PACKAGES");
        assertEquals(List.of(INSTALL), app.lines("started"));
        // The written file must match, byte for byte, the Base64 APK the server holds under
        // files/teacher.apk.
        assertArrayEquals(Base64.getDecoder().decode(app.server.data.getAsJsonObject("files").get("teacher.apk").getAsString()),
                Files.readAllBytes(apk().toPath()));
    }

    @Test
    public void withInstallsAllowedTheDownloadInstallsAtOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        app.launch().play(Calls.INIT).play("CheckUpdateModule.checkUpdate", "wait 500", "click 立即更新", "wait 500");
        assertEquals(List.of(), app.lines("permissions"));
        assertEquals(List.of(INSTALL), app.lines("started"));
    }

    @Test
    public void anUpToDateVersionOrAFailedCheckShowsNothing() throws Exception {
        // The app is launched before the edit so the server data exists. The first run offers the
        // app's own version, 1.4.2. The second offers 1.6 but with code 1004. Neither run may
        // print anything or write the APK.
        app.launch();
        offered().getAsJsonArray("data").get(0).getAsJsonObject().addProperty("versionName", "1.4.2");
        app.play(Calls.INIT).play("CheckUpdateModule.checkUpdate", "wait 300");
        offered().addProperty("versionName", "1.6");
        offered().addProperty("code", "1004");
        app.play("CheckUpdateModule.checkUpdate", "wait 300");
        assertEquals(List.of(), app.output);
        assertFalse(apk().exists());
    }

    @Test
    public void answersTheAppVersionAndTheDeviceId() throws Exception {
        app.launch().play("CheckUpdateModule.getAppVersion", "CheckUpdateModule.getDeviseId");
        String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Robolectric Android id must be 16 hex digits; getDeviseId answers with Build.SERIAL
        // appended directly after it.
        assertTrue(id, id.matches("[0-9a-f]{16}"));
        assertEquals(List.of("callback CheckUpdateModule.getAppVersion 1.4.2", "callback CheckUpdateModule.getDeviseId " + id + Build.SERIAL), app.output);
    }

    @Test
    public void checkPermissionsAsksForStorageUntilThePenPermissionsAreAllGranted() throws Exception {
        // Storage is granted first, then location and Bluetooth. Only one request may appear, code
        // 10012 for the two storage permissions, so the second check asks for nothing.
        app.launch().play("CheckUpdateModule.checkPermissions", "grant WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH);
        app.play("CheckUpdateModule.checkPermissions");
        assertEquals(List.of("permissions 10012 android.permission.WRITE_EXTERNAL_STORAGE android.permission.READ_EXTERNAL_STORAGE"), app.output);
    }

    @Test
    public void getImgWHSendsTheSizeOfAServedImageAndAnErrorForAMissingOne() throws Exception {
        // Three lookups are made. The served image must give its 60 by 40 size and full URL. Of
        // the missing and the empty path, only a single bare error event appears in all.
        app.launch().play("CheckUpdateModule.getImgWH \"$SERVER/res/photo.png\"", "wait 300",
                "CheckUpdateModule.getImgWH \"$SERVER/res/none.png\"", "wait 300", "CheckUpdateModule.getImgWH \"\"", "wait 100");
        assertEquals(List.of("event EventImageInfo {\"width\":60.0,\"height\":40.0,\"url\":\"" + app.server.baseUrl() + "/res/photo.png\"}",
                "event EventImageError "), app.output);
    }
}
