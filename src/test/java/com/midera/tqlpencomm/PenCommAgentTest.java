package com.midera.tqlpencomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.midera.tqlpencomm.listener.TQLPenSignal;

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
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
    private PenCommAgent agent;
    private TqlPen pen;

    @Before
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TqlPen.powerOn(app);
        agent = PenCommAgent.GetInstance(app);
        agent.setTQLPenSignalListener((TQLPenSignal) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TQLPenSignal.class}, (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args});
                    return null;
                }));
        assertTrue(agent.connect(TqlPen.MAC));
        pen = TqlPen.answer(TqlPen.MAC);
        await("onConnected", 1);
    }

    @After
    public void disconnect() throws Exception {
        pen.disconnect();
        await("onDisconnected", 1);
    }

    /** Waits until the callback has come count times, and a little longer to catch extra calls. */
    private List<Object[]> await(String callback, int count) throws InterruptedException {
        List<Object[]> found = new ArrayList<>();
        for (int i = 0, settled = 0; i < 300 && settled < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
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
        assertEquals(callback, count, found.size());
        return found;
    }

    /** The dots handed to onReceiveDot, as "TYPE section:owner:book/page x,y force". */
    private List<String> dots(int count) throws InterruptedException {
        List<String> dots = new ArrayList<>();
        for (Object[] args : await("onReceiveDot", count)) {
            Dot d = (Dot) args[0];
            dots.add(String.format("%s %d:%d:%d/%d %d.%02d,%d.%02d %d", d.type, d.SectionID, d.OwnerID, d.BookID, d.PageID, d.x, d.fx, d.y, d.fy, d.force));
        }
        return dots;
    }

    @Test
    public void connectReachesOnConnected() throws Exception {
        assertTrue(agent.isConnect(TqlPen.MAC.toLowerCase()));
    }

    @Test
    public void strokeGivesDownMovesAndUp() throws Exception {
        pen.stroke("FE 01 A0 14 89 2C 80 21 8E 40", "FE 02 01 69 2C 01 E8 03 00 00",
                "FC 08 A4 08 04 04 01 69 2C 02", "FC 08 A4 10 04 08 01 68 00 03");
        assertEquals(Arrays.asList("PEN_DOWN 0:37:100/20 300.50,398.36 300", "PEN_MOVE 0:37:100/20 302.00,399.36 300",
                "PEN_UP 0:37:100/20 304.00,400.36 0"), dots(3));
    }

    @Test
    public void batteryReplyReachesOnReceivePenBattery() throws Exception {
        agent.getPenPowerStatus();
        pen.reply("A9 02 50 01");
        assertArrayEquals(new Object[]{80, true}, await("onReceivePenBattery", 1).get(0));
    }

    @Test
    public void pageAddressForms() throws Exception {
        // section 3 has its own bit layout; a 0x60 base packet moves the pen and keeps the page
        pen.stroke("FE 01 A0 4B 31 10 01 16 45 28", "FE 02 01 69 2C 01 E8 03 00 00",
                "FC 08 A4 08 04 04 01 69 2C 02", "FC 08 A4 10 04 08 01 68 00 03",
                "FE 01 60 00 01 2C 80 00 06 40", "FE 02 01 69 2C 04 E8 03 00 00",
                "FC 08 64 08 04 04 01 69 2C 05", "FC 08 64 10 04 08 01 68 00 06");
        assertEquals(Arrays.asList("PEN_DOWN 3:18:7/147 272.00,328.36 300", "PEN_MOVE 3:18:7/147 274.00,329.36 300",
                "PEN_UP 3:18:7/147 276.00,330.36 0", "PEN_DOWN 3:18:7/147 300.50,398.36 300",
                "PEN_MOVE 3:18:7/147 302.00,399.36 300", "PEN_UP 3:18:7/147 304.00,400.36 0"), dots(6));
    }

    @Test
    public void movesAreSignedOffsetsFromTheBase() throws Exception {
        pen.stroke("FE 01 A0 14 89 2C 80 21 8E 40", "FE 02 01 69 2C 01 E8 03 00 00",
                "FC 08 A0 08 00 04 01 69 2C 02", "FC 08 A0 10 00 08 01 69 2C 03", "FC 08 A0 18 00 0C 01 68 00 04");
        assertEquals(Arrays.asList("PEN_DOWN 0:37:100/20 300.50,398.36 300", "PEN_MOVE 0:37:100/20 298.00,397.36 300",
                "PEN_MOVE 0:37:100/20 296.00,396.36 300", "PEN_UP 0:37:100/20 294.00,395.36 0"), dots(4));
    }

    @Test
    public void dotOnAnotherPageIsDroppedAndTheFirstForceZeroIsTheUp() throws Exception {
        pen.stroke("FE 01 A0 14 89 2C 80 21 8E 40", "FE 02 01 69 2C 01 E8 03 00 00",
                "FC 08 A4 08 04 04 01 69 2C 02", "FC 08 A4 10 04 08 01 69 2C 03",
                "FC 08 A4 18 04 0C 01 69 2C 04", "FC 08 A4 20 04 10 01 69 2C 05",
                "FE 01 A0 14 8B 2C 80 21 8E 40", "FC 08 A4 28 04 14 01 69 2C 06",
                "FC 08 A4 30 04 18 01 68 00 07", "FC 08 A4 38 04 1C 01 68 00 08");
        assertEquals(Arrays.asList("PEN_DOWN 0:37:100/20 300.50,398.36 300", "PEN_MOVE 0:37:100/20 302.00,399.36 300",
                "PEN_MOVE 0:37:100/20 304.00,400.36 300", "PEN_MOVE 0:37:100/20 306.00,401.36 300",
                "PEN_MOVE 0:37:100/20 308.00,402.36 300", "PEN_UP 0:37:100/21 312.00,404.36 0"), dots(6));
    }
}
