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
import com.tstudy.blepenlib.data.CoordinateInfo;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The start for the pen tests: the pen library's process-wide state cleared first (as in a new
 * process; test classes using it load the application lazily), then the app launched and a
 * teacher of class c1 logged in with a pen. Also writes the strokes the pens send.
 */
public class PenStart {
    public static final String TQL_MAC = "C0FFEE000001";
    private static final String UPLOAD_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDilOUgRXugezrqSfNmp3EFh5a6g2ICP0RFo0kef5aFArkBupTBzOyIxMmtiqR"
            + "361snNw+Vkdi+eQuB0y2FF3VrXAudYCEqajzDcPpiX6nZsa+LjT2dirz0wOPPE6Pp9kCmKcruqcaj7tH/C3dA3MuzhnVs1L0fhWM280xp+iotXQIDAQAB";
    public final AppStart app = new AppStart();
    private int counter;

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

    /** Bluetooth on and the TQL pen about, the app asked to connect it: the scan finds it and it accepts. */
    public TqlPen connectTql() throws Exception {
        TqlPen.powerOn(RuntimeEnvironment.getApplication());
        TqlPen.advertise(TqlPen.MAC);
        app.play("grant ACCESS_COARSE_LOCATION", "PenConnectModule.scanPenAndConnect \"" + TQL_MAC + "\"");
        TqlPen pen = TqlPen.answer(TqlPen.MAC);
        await("event onConnectSuccess");
        return pen;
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

    /**
     * The 10-byte records of a TQL stroke on page 20 or 21 of book 100 (owner 37): down at x,y (pen
     * units), then moves 1..n units right and down, then up.
     */
    public String[] tqlStroke(int page, int x, int y, int n) {
        List<String> records = new ArrayList<>();
        records.add(String.format("FE 01 A0 14 %02X %02X 00 21 %02X %02X", 0x80 | (page - 16) << 1 | x >> 8, x & 0xFF, 0x88 | y >> 6, (y & 0x3F) << 2));
        records.add(String.format("FE 02 01 69 2C %02X 00 00 00 00", ++counter & 0xFF));
        for (int k = 1; k <= n + 1; k++) {
            records.add(String.format("FC 08 A4 %02X 04 %02X 01 %s %02X", k << 2, k << 2, k <= n ? "69 2C" : "68 00", ++counter & 0xFF));
        }
        return records.toArray(new String[0]);
    }

    /** A Tstudy stroke through points in page-image pixels (595 x 842), handed to the callback TstudyService registered. */
    public void tstudyStroke(String page, int... xy) {
        List<CoordinateInfo> dots = new ArrayList<>();
        dots.add(coordinate(-26, page, 0, 0));
        for (int i = 0; i < xy.length; i += 2) {
            dots.add(coordinate(-114, page, xy[i] * 5600 / 595, xy[i + 1] * 7920 / 842));
        }
        dots.add(coordinate(-25, page, 0, 0));
        for (CoordinateInfo dot : dots) {
            PenLibraryInit.getInstance().getPenInitUtils().getBlePenStreamCallback().onCoordDraw(dot);
        }
    }

    private CoordinateInfo coordinate(int state, String page, int x, int y) {
        CoordinateInfo dot = new CoordinateInfo();
        dot.state = state;
        dot.pageAddress = page;
        dot.coordX = x;
        dot.coordY = y;
        dot.coordForce = state == -114 ? 300 : 0;
        dot.strokeNum = ++counter;
        dot.timeLong = System.currentTimeMillis();
        return dot;
    }
}
