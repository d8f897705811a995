package com.syvovik.huiban.teacher;

import static org.junit.Assert.assertTrue;

import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.TqlPen;
import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.db.DbManager;
import com.syvovik.huiban.penlibrary.tql.TqlDrawUtil;
import com.syvovik.huiban.penlibrary.tsd.TstudyDrawUtil;
import com.syvovik.huiban.penlibrary.util.PenInitUtils;
import com.syvovik.retrofitlibrary.UrlManage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The start for the pen tests: the pen library's process-wide state cleared first (as in a new
 * process; test classes using it load the application lazily), then the app launched and a
 * teacher of class c1 logged in with a pen.
 */
public class PenStart {
    public static final String TQL_MAC = "C0FFEE000001";
    private static final String UPLOAD_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDilOUgRXugezrqSfNmp3EFh5a6g2ICP0RFo0kef5aFArkBupTBzOyIxMmtiqR"
            + "361snNw+Vkdi+eQuB0y2FF3VrXAudYCEqajzDcPpiX6nZsa+LjT2dirz0wOPPE6Pp9kCmKcruqcaj7tH/C3dA3MuzhnVs1L0fhWM280xp+iotXQIDAQAB";
    public final AppStart app = new AppStart();

    /** Clears the pen library's state; made before the test touches the application. */
    public PenStart() throws Exception {
        for (Class<?> owner : new Class<?>[]{PenLibraryInit.class, DbManager.class, PenInitUtils.class, TqlDrawUtil.class, TstudyDrawUtil.class}) {
            for (Field field : owner.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == owner) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field agent = PenCommAgent.class.getDeclaredField("pencommagent");
        agent.setAccessible(true);
        if (agent.get(null) != null) {
            ((PenCommAgent) agent.get(null)).clearBleDevices();  // an earlier test's pen is gone
        }
        Field penType = PenInitUtils.class.getDeclaredField("mPenType");
        penType.setAccessible(true);
        penType.setInt(null, -1);
        Constant.stuId = Constant.stuName = Constant.penMac = Constant.penRealMac = "";
        Constant.isUnFinished = Constant.manualSubmission = false;
        Constant.newMarkList = new ArrayList<>();
    }

    public PenStart login(int penSource) throws Exception {
        app.launch().play("AppInitModule.initUrl {\"baseUrl\":\"$SERVER/interface/HuiBanApi.php?\",\"uploadImageUrl\":\"$SERVER/fileUpload\","
                        + "\"previewUrl\":\"$SERVER/res/\",\"controlUrl\":\"$SERVER\"}",
                "AppInitModule.initPublicRsaKey \"" + UPLOAD_KEY + "\"",
                "PenConnectModule.initPen {\"userId\":\"t1\",\"classId\":\"c1\",\"schoolId\":\"sc1\",\"penSource\":" + penSource
                        + ",\"penSourceName\":\"" + (penSource == 1 ? "TQL" : "TSD") + "\",\"penMac\":\"\"}");
        await("event EventSend_String");
        return this;
    }

    /**
     * The TQL pen about (battery 80%, holding these offline strokes), the app asked to connect it:
     * the scan finds it, it accepts and answers.
     */
    public TqlPen connectTql(String... offline) throws Exception {
        app.play("pen on " + TqlPen.MAC + " 80");
        for (String stroke : offline) {
            app.play("pen offline " + stroke);
        }
        app.play("grant ACCESS_COARSE_LOCATION", "PenConnectModule.scanPenAndConnect \"" + TQL_MAC + "\"",
                "pen accept");
        await("event onGetPenBattery");  // the last answer to the app's requests after connecting
        return app.pen;
    }

    /** Stops the server stand-in and forgets the upload key, as the app's next start would. */
    public void stop() {
        app.stop();
        UrlManage.publicRsaKey = "";
    }

    /** Runs the app until a line starting with this text is printed; gives that line. */
    public String await(String prefix) throws InterruptedException {
        app.waitFor(prefix);
        assertTrue(prefix + " in " + app.output, !app.lines(prefix).isEmpty());
        return app.lines(prefix).get(0);
    }
}
