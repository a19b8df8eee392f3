/*
 * Checks the buzzer, clock, system and tamper wrappers against the SP service, connecting before
 * each test. The other ScCmd tests also use connect and await.
 */
package com.ralrero.lib.level2.ScCmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrero.scfmanager.ConnectionCallback;
import com.ralrero.scfmanager.FrontPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The SP command wrappers that nothing else calls: buzzer, clock, system, tamper. */
@RunWith(RobolectricTestRunner.class)
public class ScCmdWrappersTest {

    @Before
    public void setUp() throws InterruptedException {
        connect();
    }

    /** Connects to the SP service and hands its SCFunction to ScCmdManager, as an app's start does. */
    static void connect() throws InterruptedException {
        // Waits up to 5 s for the connection callback, and only then installs an ScCmd wrapping
        // the helper's SCFunction in ScCmdManager.
        SCFuncHelper helper = SCFuncHelper.getInstance(RuntimeEnvironment.getApplication());
        final CountDownLatch connected = new CountDownLatch(1);
        SCFuncHelper.Connect(new ConnectionCallback() {
            public void onServiceConnected() {
                connected.countDown();
            }

            public void onServiceDisconnected() {
            }
        });
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        ScCmdManager.init(new ScCmd(helper.getSCFunc()));
    }

    /**
     * Polls the condition every 10 ms for up to 500 tries, about 5 s, then asserts it; used for
     * effects the SP applies later.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void clockKeepsWhatItIsSetTo() {
        assertEquals(1, ScCmdRtc.set("2031-02-03 04:05:06".getBytes()));
        // Only up to the minutes is compared. The set text comes back as digits without
        // separators, and the clock keeps running, so the seconds may have moved on.
        assertTrue(new String(ScCmdRtc.read()).startsWith("203102030405"));
        // Text that is not a date is refused with 0.
        assertEquals(0, ScCmdRtc.set("tomorrow".getBytes()));
    }

    @Test
    public void appListAndAppInfoAgree() {
        ArrayList<ScCmdSys.DAppRec> apps = new ArrayList<>();
        int n = ScCmdSys.readAppList(apps);
        assertTrue(n > 0);
        assertEquals(n, apps.size());
        // Reading the last listed app by its id must give the same record the list holds.
        ScCmdSys.DAppRec last = apps.get(n - 1);
        ScCmdSys.DAppRec one = ScCmdSys.readApp(last.mAppId);
        assertEquals(last.mCrc, one.mCrc);
        assertEquals(last.mVer, one.mVer);
        assertArrayEquals(last.mAppName, one.mAppName);
        // Ids past MAX_AID are refused before anything is sent.
        assertNull(ScCmdSys.readApp(ScCmdSys.MAX_AID + 1));
    }

    @Test
    public void tamperStatusAsTheTerminalReportsIt() {
        FrontPanel.setTamperStatus(3);
        assertEquals(3, ScCmdTamper.read());
        FrontPanel.setTamperStatus(0);
        assertEquals(0, ScCmdTamper.read());
    }

    @Test
    public void beepSoundsUntilTurnedOff() throws InterruptedException {
        // beep returns 1 at once; the buzzer state is polled because it changes later.
        assertEquals(1, ScCmdBuz.beep(0x00FFFF10));
        await(FrontPanel::buzzerSounding);
        assertEquals(1, ScCmdBuz.off());
        await(() -> !FrontPanel.buzzerSounding());
    }
}
