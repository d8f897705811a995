/*
 * Tests the pen connection calls after a PenStart login. It covers the class roster pages stored
 * at login and dropped by an empty initPen, and scanning, connecting, battery reads and
 * disconnecting for a TQL pen. It also checks that a pen of source 2 is neither found nor
 * connected. State is checked directly in the pen library's database and Constant fields.
 */
package com.syvovik.huiban.teacher.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.midera.tqlpencomm.TqlPen;
import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.db.bean.TeacherClassList;
import com.syvovik.huiban.teacher.PenStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PenConnectModuleTest {
    private final PenStart pen;

    public PenConnectModuleTest() throws Exception {
        pen = new PenStart();
    }

    @After
    public void stop() {
        pen.stop();
    }

    @Test
    public void loginLoadsTheRosterPagesAndLogoutDropsThem() throws Exception {
        // Login with pen source 1 must report success and store two pages for class c1, in the
        // order the database returns them.
        assertEquals("event EventSend_String 班级学生信息获取成功！", pen.login(1).await("event EventSend_String"));
        List<String> pages = new ArrayList<>();
        for (TeacherClassList page : PenLibraryInit.getInstance().getDbManager().findAllTeacherClassList()) {
            pages.add(page.getClassId() + " " + page.getBookPage());
        }
        assertEquals("[c1 10.0.1.1, c1 0-37-100-21]", pages.toString());

        pen.app.play("PenConnectModule.requestStuPage \"c9\"");  // no such class: "1004", asked once
        pen.await("event EventSend_String 暂无班级学生信息！");
        // Two getClassBookPage calls in all: the one from login and the one for c9.
        assertEquals(2, pen.app.server.calls("getClassBookPage").size());

        // An empty initPen argument logs out, emptying the roster table and setting the pen type
        // back to -1.
        pen.app.play("PenConnectModule.initPen \"\"");
        assertTrue(PenLibraryInit.getInstance().getDbManager().findAllTeacherClassList().isEmpty());
        assertEquals(-1, Constant.penType);
    }

    @Test
    public void scansConnectsReadsTheBatteryOfAndDisconnectsATqlPen() throws Exception {
        TqlPen tql = pen.login(1).connectTql();
        // The scan event gives the MAC with colons between byte pairs.
        assertEquals("event onScaning {\"address\":\"C0:FF:EE:00:00:01\"}", pen.await("event onScaning"));

        pen.app.play("PenConnectModule.getPenBattery");
        // Connecting already brought one battery event, so the explicit request makes two, both at
        // the 80% set by connectTql.
        pen.app.waitUntil(() -> pen.app.lines("event onGetPenBattery").size() == 2);
        assertEquals(Arrays.asList("event onGetPenBattery 80%", "event onGetPenBattery 80%"), pen.app.lines("event onGetPenBattery"));

        pen.app.play("PenConnectModule.disConnectPen \"" + TqlPen.MAC + "\"");
        pen.await("event onDisconncet");
        assertFalse(shadowOf(tql.gatt).isConnected());
        // Disconnecting closes the GATT link and clears the stored real MAC.
        assertEquals("", Constant.penRealMac);

        pen.app.play("PenConnectModule.scanPenAndConnect \"" + PenStart.TQL_MAC + "\"", "pen accept");  // connected again
        pen.app.waitUntil(() -> pen.app.lines("event onGetPenBattery").size() == 3);
        assertTrue(shadowOf(tql.gatt).isConnected());
    }

    @Test
    public void tstudyPenIsNeitherFoundNorConnectedWithoutItsLicence() throws Exception {
        // With pen source 2 and location granted, both the scan and the connect attempt finish
        // with an empty list; the connect reports onConnecting first.
        pen.login(2).app.play("grant ACCESS_COARSE_LOCATION", "PenConnectModule.scanPen", "PenConnectModule.scanPenAndConnect \"TSD-1\"");
        assertEquals(Arrays.asList("event onScanFinished []", "event onConnecting ", "event onScanFinished []"), pen.app.lines("event on"));
        // a pen found that tells no name is not the one asked for
        assertFalse(PenLibraryInit.getInstance().getPenInitUtils().connect("TSD-1", BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02")));
    }
}
