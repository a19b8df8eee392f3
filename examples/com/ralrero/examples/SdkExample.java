/*
 * Drives the card and printer controllers end to end, using proxy delegates that print every
 * callback and record it by method name. Each step waits with waitFor until the previous step's
 * callback name has been recorded, idling the Robolectric main looper while it waits. The
 * FrontPanel calls act as the person at the terminal: they swipe a card and read back the
 * printout. The printer delegate answers the data request by sending twoLines through the static
 * printer field.
 */
package com.ralrero.examples;

import android.content.Context;
import android.content.Intent;

import com.ralrero.controllers.BaseCardController;
import com.ralrero.controllers.PrinterController;
import com.ralrero.scfmanager.FrontPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's use of the SDK, run under Robolectric (the host here) with the SP stand-in: connect,
 * read the device info, detect a swiped card, print a two-line bitmap, release. Every delegate
 * callback is printed. Run it with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * The delegates write to this list and waitFor consumes from it. A name stays in the list
     * until a wait removes it, so a callback that arrives before its wait starts is not lost.
     */
    static final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Must be assigned before initPrinter, because the delegate's onPrintDataRequested branch
     * sends through this field.
     */
    static PrinterController printer;

    /** A delegate that prints each callback; the printer's data request sends the bitmap. */
    @SuppressWarnings("unchecked")
    static <T> T printingDelegate(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods on the proxy are answered here and not recorded: toString gives the
            // interface's simple name, hashCode gives 0, and equals compares identity.
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("toString")
                    ? type.getSimpleName() : method.getName().equals("hashCode") ? 0 : proxy == args[0];
            System.out.println("  " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
            if (method.getName().equals("onPrintDataRequested")) printer.sendPrinterData(twoLines());
            callbacks.add(method.getName());
            return null;
        });
    }

    /** Two black lines, 4 dots thick, on 24 rows of 384 dots (48 bytes a row). */
    static byte[] twoLines() {
        byte[] rows = new byte[24 * 48];
        // Rows 4 to 7 and 16 to 19 are set to all ones, which is bytes 192 to 383 and 768 to 959
        // of the 1152.
        Arrays.fill(rows, 4 * 48, 8 * 48, (byte) 0xFF);
        Arrays.fill(rows, 16 * 48, 20 * 48, (byte) 0xFF);
        return rows;
    }

    static void waitFor(String callback) throws InterruptedException {
        // remove takes out only one matching name. The printer's onControllerConnected wait
        // therefore succeeds only because the card controller's entry was already consumed.
        while (!callbacks.remove(callback)) {
            // Idling the main looper runs anything posted to it, on this thread.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The host's part: the system's sticky battery broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        System.out.println("Connect and read the device info:");
        BaseCardController cards = BaseCardController.getControllerInstance(app,
                printingDelegate(BaseCardController.BaseCardDelegate.class));
        cards.connectController();
        waitFor("onControllerConnected");
        cards.getDeviceInfo();
        waitFor("onDeviceInfoReceived");

        System.out.println("Detect a card; the person swipes one:");
        Hashtable<String, Object> detect = new Hashtable<>();
        detect.put(BaseCardController.CHKCRD_MODE, BaseCardController.CheckCardMode.SWIPE);
        detect.put(BaseCardController.CHKCRD_TIMEOUT, "30");
        cards.detectCardInteraction(detect);
        waitFor("onCardInteractionDetecting");
        FrontPanel.swipe("%B5999990000000001^EXAMPLE/CARD^3012201000?", ";5999990000000001=3012201000?", null);
        waitFor("onCardInteractionDetected");

        System.out.println("Print a two-line bitmap:");
        printer = PrinterController.getControllerInstance(app, printingDelegate(PrinterController.PrinterDelegate.class));
        printer.connectController();
        waitFor("onControllerConnected");
        printer.initPrinter();
        waitFor("onPrinterCompleted");
        File png = new File("target/example-printout.png");
        FrontPanel.writePrintoutPng(png);
        // Dividing the byte count by 48 gives the number of 384-dot rows, for example 1152 bytes
        // gives 24 rows.
        System.out.println("  printout: " + FrontPanel.printout().length / 48 + " rows of 384 dots, written to " + png);

        printer.releaseControllerInstance();
        cards.releaseControllerInstance();
        System.out.println("Released.");
    }
}
