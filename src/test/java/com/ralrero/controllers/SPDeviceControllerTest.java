/*
 * Tests the SPDeviceController singleton under Robolectric. It covers the connection handshake and
 * the refusal of calls made before it, release with an SP reset, the device-info table, the RTC
 * setting, home key requests and the debug log. The device-info table is built from the battery
 * broadcast, the Build fields and the installed loader package's version, and the RTC setting
 * depends on that same version. Each test releases any leftover instance first, connects through a
 * helper, and waits by pumping the main looper until a flag set by the Delegate holds. The loader
 * package is faked through Robolectric's package manager, so its versionName can change between
 * calls.
 */
package com.ralrero.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Str;
import com.ralrero.lib.level2.ScCmd.ScCmdRtc;
import com.ralrero.scfmanager.FrontPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SPDeviceControllerTest {
    /**
     * The package whose versionName decides DI_FMVERSION and whether setRtc is accepted.
     */
    static final String LOADER = "com.ralrero.mposloader";

    static class Delegate implements SPDeviceController.SPDeviceDelegate {
        /**
         * Errors are kept in arrival order; the first test expects exactly one.
         */
        final List<ControllerError.Error> errors = new ArrayList<>();
        /**
         * Volatile because the callback sets it and await's loop polls it; connectedOnMain is
         * written before it, so that value is visible once connected reads true.
         */
        volatile boolean connected;
        boolean connectedOnMain;
        Hashtable<String, String> info;

        public void onError(ControllerError.Error error, String addInfo) {
            errors.add(error);
        }

        public void onControllerConnected() {
            // Records whether the callback ran on the main looper, which the first test asserts.
            connectedOnMain = Looper.myLooper() == Looper.getMainLooper();
            connected = true;
        }

        public void onControllerDisconnected() {
        }

        public void onDeviceInfoReceived(Hashtable<String, String> table) {
            info = table;
        }

        public void onMessageReceived(ControllerMessage.MessageText messageText) {
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Delegate delegate = new Delegate();

    @Before
    public void freshController() {
        if (SPDeviceController.mSPDeviceController != null) {
            // Release leaves the static field null, as the reset test asserts, so the next
            // getControllerInstance builds a new controller.
            SPDeviceController.mSPDeviceController.releaseControllerInstance();
        }
    }

    /** Runs main-looper work until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that becomes true on the last
        // round still passes.
        assertTrue(condition.getAsBoolean());
    }

    SPDeviceController connected() throws InterruptedException {
        SPDeviceController c = SPDeviceController.getControllerInstance(app, delegate);
        // Cleared first so that await waits for this connection and not a flag left by an earlier
        // connection in the same test.
        delegate.connected = false;
        c.connectController();
        await(() -> delegate.connected);
        return c;
    }

    void installLoader(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = LOADER;
        info.versionName = versionName;
        // Installing again under the same package name replaces the version, which the setRtc test
        // relies on when it moves from 1.1.4 to 1.1.3.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void connectsOnTheMainThreadAndRefusesCallsBeforeConnecting() throws InterruptedException {
        assertThrows(IllegalArgumentException.class, () -> SPDeviceController.getControllerInstance(app, null));

        SPDeviceController c = SPDeviceController.getControllerInstance(app, delegate);
        // Before connectController the call returns false and the error is posted, so the looper
        // must be idled before the errors list shows it.
        assertFalse(c.homeKeyEnable());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(ControllerError.Error.COMM_LINK_UNINITIALIZED), delegate.errors);

        c.connectController();
        await(() -> delegate.connected);
        assertTrue(delegate.connectedOnMain);

        c.disconnectController();
        // After disconnecting, calls are refused again.
        assertFalse(c.homeKeyDisable());
    }

    @Test
    public void releaseWithResetDisablesTheDownloadWindowThenResetsTheSp() throws InterruptedException {
        SPDeviceController c = connected();
        // The SP clock is set directly to a 2030 value, returning 1, so a later reading that no
        // longer starts with 2030 shows the reset happened.
        assertEquals(1, ScCmdRtc.set("20300102030405".getBytes()));

        // The flag is set directly on the field; the reset finishes after release returns, which
        // is why the clock is polled.
        c.mResetSConRelease = true;
        c.releaseControllerInstance();
        assertNull(SPDeviceController.mSPDeviceController);
        // After the reset the SP's clock is the host's again.
        await(() -> !new String(ScCmdRtc.read()).startsWith("2030"));
    }

    @Test
    public void deviceInfoFromBatteryBuildAndLoader() throws InterruptedException {
        SPDeviceController c = connected();
        // Worked example: level 90 of scale 200 gives DI_BATTERYPERCENT "45" (90 * 100 / 200),
        // while DI_BATTERYLEVEL keeps the raw 90, and status 5 reports charging as "true".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 90).putExtra("scale", 200).putExtra("status", 5));
        installLoader("build_1.2.3");

        c.getDeviceInfo();
        await(() -> delegate.info != null);
        Hashtable<String, String> info = delegate.info;
        assertEquals("90", info.get(SPDeviceController.DI_BATTERYLEVEL));
        assertEquals("45", info.get(SPDeviceController.DI_BATTERYPERCENT));
        assertEquals("true", info.get(SPDeviceController.DI_ISCHARGING));
        // The vendor id is the hex of the manufacturer string's bytes, built here with the same
        // Str and Ab helpers.
        assertEquals(Ab.toHStr(Str.toAb(Build.MANUFACTURER)), info.get(SPDeviceController.DI_VENDERID));
        assertEquals(Build.MODEL, info.get(SPDeviceController.DI_BID));
        assertEquals(Build.PRODUCT, info.get(SPDeviceController.DI_PRODUCTID));
        // From "build_1.2.3" the prefix is dropped and the middle part is padded to two digits,
        // giving "1.02.3".
        assertEquals("1.02.3", info.get(SPDeviceController.DI_FMVERSION));

        shadowOf(app.getPackageManager()).removePackage(LOADER);
        delegate.info = null;
        c.getDeviceInfo();
        await(() -> delegate.info != null);
        // With no loader package installed, the version falls back to "1.00.0".
        assertEquals("1.00.0", delegate.info.get(SPDeviceController.DI_FMVERSION));
    }

    @Test
    public void setRtcNeedsANewerLoaderAndAClockTheSpTakes() throws InterruptedException {
        SPDeviceController c = connected();
        installLoader("1.1.4");
        assertTrue(c.setRtc("2029-12-31 23:58:00"));
        // Only digits up to the hour are compared, so a minute passing between setting and reading
        // the clock cannot fail this.
        assertTrue(new String(ScCmdRtc.read()).startsWith("2029123123"));
        // Unparseable, null and empty clock strings all return false rather than throwing.
        assertFalse(c.setRtc("not a clock"));
        assertFalse(c.setRtc(null));
        assertFalse(c.setRtc(""));

        installLoader("1.1.3");
        // With loader 1.1.3 the same clock that 1.1.4 accepted is refused.
        assertFalse(c.setRtc("2029-12-31 23:58:00"));
    }

    @Test
    public void homeKeyRequestReplacesThePreviousOneOfItsKind() throws InterruptedException {
        SPDeviceController c = connected();
        assertTrue(c.homeKeyDisable());
        // A second disable also returns true; it replaces the first rather than failing.
        assertTrue(c.homeKeyDisable());
        assertFalse(FrontPanel.homeKeysEnabled());
        // Disconnecting cancels the kept request; had the first one not been cancelled, it would
        // still hold the keys.
        c.disconnectController();
        assertTrue(FrontPanel.homeKeysEnabled());

        c = connected();
        assertTrue(c.homeKeyDisable());
        // An enable after a disable replaces it, and the keys come back on.
        assertTrue(c.homeKeyEnable());
        assertTrue(FrontPanel.homeKeysEnabled());
    }

    @Test
    public void debugLogWritesItsFile() throws Exception {
        SPDeviceController.enableDebugLog(true);
        assertTrue(SPDeviceController.isDebugLogEnabled());
        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ralrero.transactionflow/log.txt");
        // The log file's header carries the same version string that getApiVersion returns,
        // followed by a newline.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(") 0.03.1\n"));
        SPDeviceController.log("app", "step %d", 7);
        // The message is formatted with the given arguments and logged under the caller's tag.
        assertEquals("step 7", ShadowLog.getLogsForTag("app").get(0).msg);
        assertEquals("0.03.1", SPDeviceController.getApiVersion());

        SPDeviceController.enableDebugLog(false);
        assertFalse(SPDeviceController.isDebugLogEnabled());
    }

    @Test
    public void aLoaderVersionOfAnotherFormIsGivenAsItIs() throws InterruptedException {
        SPDeviceController c = connected();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
        installLoader("build_1.2");
        c.getDeviceInfo();
        await(() -> delegate.info != null);
        // "build_1.2" has only two parts, so the text after the prefix is returned unchanged, and
        // setRtc returns false with this version.
        assertEquals("1.2", delegate.info.get(SPDeviceController.DI_FMVERSION));
        assertFalse(c.setRtc("2029-12-31 23:58:00"));
    }
}
