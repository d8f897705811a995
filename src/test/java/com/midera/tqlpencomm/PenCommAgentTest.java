/*
 * Drives PenCommAgent against the TqlPen test pen under Robolectric and checks what reaches a
 * TQLPenSignal listener. Setup powers the pen on, connects by MAC and waits out the connect
 * handshake. Every listener call is logged in calls as its method name and arguments, and await
 * filters that log by name. Stroke tests feed the pen raw records or page strokes and compare the
 * dots, rendered as text by dots, with exact expected strings. The last test runs UsbController on
 * its own with fake USB devices and a default handler that collects crashes from any thread.
 */
package com.midera.tqlpencomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.UsbController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PenCommAgentTest {
    /**
     * The listener proxy writes here, possibly on the agent's threads, and await reads it.
     * Iterating a synchronizedList must hold its lock, hence the synchronized block in await.
     */
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
    private PenCommAgent agent;
    private TqlPen pen;

    @Before
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TqlPen.powerOn(app);
        // 80 is the battery level the pen reports; batteryRequestIsAnsweredWithThePensLevel
        // expects it back.
        pen = new TqlPen(TqlPen.MAC, 80);
        agent = PenCommAgent.GetInstance(app);
        // A dynamic proxy implements every TQLPenSignal method at once, logging the name and
        // arguments and returning null.
        agent.setTQLPenSignalListener((TQLPenSignal) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TQLPenSignal.class}, (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args});
                    return null;
                }));
        assertTrue(agent.connect(TqlPen.MAC));
        // The pen accepts only after connect has returned true. Both callbacks are awaited so each
        // test starts after the handshake's battery answer, which is why the battery test waits
        // for a second one.
        pen.accept();
        await("onConnected", 1);
        await("onReceivePenBattery", 1);  // the last answer to the requests after connecting
    }

    @After
    public void disconnect() throws Exception {
        // Ends the link from the pen side and requires exactly one onDisconnected.
        pen.disconnect();
        await("onDisconnected", 1);
    }

    /** Waits until the callback has come count times, and a little longer to catch extra calls. */
    private List<Object[]> await(String callback, int count) throws InterruptedException {
        List<Object[]> found = new ArrayList<>();
        // At most 300 rounds of about 10 ms each. settled counts consecutive rounds with at least
        // count calls and ends the loop at 10. A match first seen at round 20 is therefore
        // rechecked until round 29, which catches late extras.
        for (int i = 0, settled = 0; i < 300 && settled < 10; i++) {
            // Runs the callbacks posted to the main looper, which Robolectric holds until it is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // Rebuilt from scratch each round, because calls keeps every callback since setup.
            found.clear();
            synchronized (calls) {
                for (Object[] call : calls) {
                    if (call[0].equals(callback)) {
                        found.add((Object[]) call[1]);
                    }
                }
            }
            settled = found.size() >= count ? settled + 1 : 0;
        }
        // The count must be exact: too few after the time limit, or extras during the settle
        // window, both fail with the callback name as the message.
        assertEquals(callback, count, found.size());
        return found;
    }

    /** The dots handed to onReceiveDot, as "TYPE section:owner:book/page x,y force". */
    private List<String> dots(int count) throws InterruptedException {
        List<String> dots = new ArrayList<>();
        for (Object[] args : await("onReceiveDot", count)) {
            Dot d = (Dot) args[0];
            // The whole and fraction parts print as x.fx with two digits, so x 301 and fx 14 give
            // 301.14, and fx 5 would give 301.05.
            dots.add(String.format("%s %d:%d:%d/%d %d.%02d,%d.%02d %d", d.type, d.SectionID, d.OwnerID, d.BookID, d.PageID, d.x, d.fx, d.y, d.fy, d.force));
        }
        return dots;
    }

    @Test
    public void connectReachesOnConnected() throws Exception {
        // The agent also reports the lower-case form of the MAC as connected.
        assertTrue(agent.isConnect(TqlPen.MAC.toLowerCase()));
    }

    @Test
    public void strokeGivesDownMovesAndUp() throws Exception {
        pen.strokeRecords("FE 01 A0 14 89 2C 80 21 8E 40", "FE 02 01 69 2C 01 E8 03 00 00",
                "FC 08 A4 08 04 04 01 69 2C 02", "FC 08 A4 10 04 08 01 68 00 03");
        // The stroke yields exactly one down, one move and one up, all on page 0:37:100/20, with
        // force 300 until the up reports 0.
        assertEquals(Arrays.asList("PEN_DOWN 0:37:100/20 301.14,402.11 300", "PEN_MOVE 0:37:100/20 302.64,403.11 300",
                "PEN_UP 0:37:100/20 304.64,404.11 0"), dots(3));
    }

    @Test
    public void batteryRequestIsAnsweredWithThePensLevel() throws Exception {
        agent.getPenPowerStatus();
        // Index 0 is the answer awaited during setup and index 1 answers this request, with the
        // level 80 and false.
        assertArrayEquals(new Object[]{80, false}, await("onReceivePenBattery", 2).get(1));
    }

    @Test
    public void pageAddressForms() throws Exception {
        // section 3 has its own bit layout; a 0x60 base packet moves the pen and keeps the page
        pen.strokeRecords("FE 01 A0 4B 31 10 01 16 45 28", "FE 02 01 69 2C 01 E8 03 00 00",
                "FC 08 A4 08 04 04 01 69 2C 02", "FC 08 A4 10 04 08 01 68 00 03",
                "FE 01 60 00 01 2C 80 00 06 40", "FE 02 01 69 2C 04 E8 03 00 00",
                "FC 08 64 08 04 04 01 69 2C 05", "FC 08 64 10 04 08 01 68 00 06");
        assertEquals(Arrays.asList("PEN_DOWN 3:18:7/147 272.64,332.11 300", "PEN_MOVE 3:18:7/147 274.64,333.11 300",
                "PEN_UP 3:18:7/147 276.64,334.11 0", "PEN_DOWN 3:18:7/147 301.14,402.11 300",
                "PEN_MOVE 3:18:7/147 302.64,403.11 300", "PEN_UP 3:18:7/147 304.64,404.11 0"), dots(6));
    }

    @Test
    public void sectionOneOwnersFrom200HaveTheirOwnBitLayout() throws Exception {
        // Owner 201 is past 200 and owner 37 is below it, so one run checks both layouts.
        pen.stroke("1-201-45-130", 1000, 1500, 1001, 1501);
        pen.stroke("1-37-1000-255", 500, 500, 501, 501);
        // Each up repeats the last move's x and y with force 0. Every y comes out 2 above the
        // value given to stroke, so 1500 becomes 1502.11.
        assertEquals(Arrays.asList("PEN_DOWN 1:201:45/130 1000.64,1502.11 300", "PEN_MOVE 1:201:45/130 1001.64,1503.11 300",
                "PEN_UP 1:201:45/130 1001.64,1503.11 0", "PEN_DOWN 1:37:1000/255 500.64,502.11 300",
                "PEN_MOVE 1:37:1000/255 501.64,503.11 300", "PEN_UP 1:37:1000/255 501.64,503.11 0"), dots(6));
    }

    @Test
    public void movesAreSignedOffsetsFromTheBase() throws Exception {
        pen.strokeRecords("FE 01 A0 14 89 2C 80 21 8E 40", "FE 02 01 69 2C 01 E8 03 00 00",
                "FC 08 A0 08 00 04 01 69 2C 02", "FC 08 A0 10 00 08 01 69 2C 03", "FC 08 A0 18 00 0C 01 68 00 04");
        // Each record after the down lands 2 lower in x and 1 lower in y than the one before, so
        // the moves must be read as negative offsets.
        assertEquals(Arrays.asList("PEN_DOWN 0:37:100/20 301.14,402.11 300", "PEN_MOVE 0:37:100/20 298.64,401.11 300",
                "PEN_MOVE 0:37:100/20 296.64,400.11 300", "PEN_UP 0:37:100/20 294.64,399.11 0"), dots(4));
    }

    @Test
    public void dotOnAnotherPageIsDroppedAndTheFirstForceZeroIsTheUp() throws Exception {
        pen.strokeRecords("FE 01 A0 14 89 2C 80 21 8E 40", "FE 02 01 69 2C 01 E8 03 00 00",
                "FC 08 A4 08 04 04 01 69 2C 02", "FC 08 A4 10 04 08 01 69 2C 03",
                "FC 08 A4 18 04 0C 01 69 2C 04", "FC 08 A4 20 04 10 01 69 2C 05",
                "FE 01 A0 14 8B 2C 80 21 8E 40", "FC 08 A4 28 04 14 01 69 2C 06",
                "FC 08 A4 30 04 18 01 68 00 07", "FC 08 A4 38 04 1C 01 68 00 08");
        // Ten records give six dots. x jumps from 308.64 to 312.64, the up carries page 21 while
        // the rest carry 20, and dots(6) fails if any later dot arrives.
        assertEquals(Arrays.asList("PEN_DOWN 0:37:100/20 301.14,402.11 300", "PEN_MOVE 0:37:100/20 302.64,403.11 300",
                "PEN_MOVE 0:37:100/20 304.64,404.11 300", "PEN_MOVE 0:37:100/20 306.64,405.11 300",
                "PEN_MOVE 0:37:100/20 308.64,406.11 300", "PEN_UP 0:37:100/21 312.64,408.11 0"), dots(6));
    }

    @Test
    public void strayPenDownDropsOnlyItselfFromTheStroke() throws Exception {
        // the pen-down doubles back (stroke 1) or lies far from dots 1-3 on their line (stroke 2)
        pen.strokeRecords("FE 01 A0 14 89 2C 80 21 8E 40", "FE 02 01 69 2C 01 E8 03 00 00",
                "FC 08 A4 28 04 00 01 69 2C 02", "FC 08 A4 14 04 00 01 69 2C 03", "FC 08 A4 04 04 04 01 69 2C 04",
                "FC 08 A4 08 04 08 01 69 2C 05", "FC 08 A4 08 04 08 01 68 00 06",
                "FE 02 01 69 2C 07 E8 03 00 00", "FC 08 A4 50 04 00 01 69 2C 08", "FC 08 A4 54 04 00 01 69 2C 09",
                "FC 08 A4 58 04 00 01 69 2C 0A", "FC 08 A4 5C 04 00 01 69 2C 0B", "FC 08 A4 5C 04 04 01 69 2C 0C",
                "FC 08 A4 5C 04 04 01 68 00 0D");
        // Ten dots: four for stroke 1 and six for stroke 2. Each stroke still opens with PEN_DOWN
        // and closes with a force-zero PEN_UP.
        assertEquals(Arrays.asList("PEN_DOWN 0:37:100/20 310.64,402.11 300", "PEN_MOVE 0:37:100/20 305.64,402.11 300",
                "PEN_MOVE 0:37:100/20 301.64,403.11 300", "PEN_UP 0:37:100/20 302.64,404.11 0", "PEN_DOWN 0:37:100/20 320.64,402.11 300",
                "PEN_MOVE 0:37:100/20 321.64,402.11 300", "PEN_MOVE 0:37:100/20 322.64,402.11 300",
                "PEN_MOVE 0:37:100/20 323.64,402.11 300", "PEN_MOVE 0:37:100/20 323.64,403.11 300",
                "PEN_UP 0:37:100/20 323.64,403.11 0"), dots(10));
    }

    @Test
    public void usbControllerLeavesOtherDevicesAloneAndSurvivesNoPenOrNoInputEndpoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> usb = Collections.synchronizedList(new ArrayList<String>());
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        // The default handler is shared by the whole JVM, so it is saved here and restored in
        // finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected here so the test can assert that none
        // happened.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        UsbController controller = new UsbController(app);
        controller.setUsbCallbackListener((UsbController.UsbCallbackListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UsbController.UsbCallbackListener.class}, (proxy, method, args) -> usb.add(method.getName())));
        try {
            controller.sendCommand(new byte[64]);  // no pen yet: nothing to send to
            // The sleep gives any work the heartbeat schedules time to run while no device is
            // connected.
            controller.startHeartbeat(new byte[64]);
            Thread.sleep(2100);
            // a pen whose only endpoint is bulk OUT, then a keyboard plugged in and out
            controller.connect(usbDevice(app, 3141, 28825, new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)));
            // Address 0x81 is an interrupt IN endpoint, on a device whose vendor and product
            // numbers differ from the pen's.
            UsbDevice keyboard = usbDevice(app, 0x046D, 0xC31C, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10));
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
            // Idling the main looper delivers both broadcasts; the short sleep covers work handed
            // to other threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            // The whole run must produce exactly these two callbacks, in this order.
            assertEquals(Arrays.asList("connectionSuccess", "connectionFailed"), usb);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Closing the controller and restoring the handler run even when an assertion fails.
            controller.close();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** A USB device plugged in with its permission granted, with one interface holding the endpoint. */
    private static UsbDevice usbDevice(Application app, int vendor, int product, UsbEndpoint endpoint) {
        // Interface 0 with the one endpoint, wrapped in a single configuration.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 3, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // The device name includes the vendor number, so the pen and the keyboard get distinct
        // names.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + vendor, vendor, product, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
