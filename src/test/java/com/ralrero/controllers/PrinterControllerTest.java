/*
 * Drives PrinterController against the simulated FrontPanel under Robolectric, recording every
 * delegate callback in one list so tests can check both the order of callbacks and the bytes the
 * panel printed. Each test starts from a released and reconnected singleton, so no job or delegate
 * carries over from an earlier test. The print helper clears the events, sets the rows the
 * delegate will hand over, starts a job, and pumps the main looper until "completed" appears. The
 * delegate answers each data request with the current rows, and it can be made to start a second
 * job from inside that callback.
 */
package com.ralrero.controllers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrero.controllers.PrinterController.PrintStatus;
import com.ralrero.scfmanager.FrontPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterControllerTest {
    /**
     * Shared between the delegate and the helpers: markers are plain strings, while PrintStatus
     * and ControllerError.Error values are added as themselves, so the assertions compare these
     * mixed lists by equals.
     */
    private final List<Object> events = new ArrayList<>();
    private PrinterController printer;
    /**
     * Handed to sendPrinterData on the next data request; null is a valid value here and is
     * tested.
     */
    private byte[] rows;
    /**
     * When set, the delegate calls initPrinter again right after sending the rows, while the first
     * job is still running.
     */
    private boolean initAgainWhilePrinting;

    private final PrinterController.PrinterDelegate delegate = new PrinterController.PrinterDelegate() {
        public void onPrintDataRequested() {
            events.add("data");
            // The rows are sent from inside the request callback, so the job continues from the
            // call that asked for them.
            printer.sendPrinterData(rows);
            if (initAgainWhilePrinting) printer.initPrinter();
        }

        public void onPrinterStatus(PrintStatus status) {
            events.add(status);
        }

        public void onPrinterCompleted() {
            events.add("completed");
        }

        public void onError(ControllerError.Error error, String addInfo) {
            events.add(error);
        }

        public void onControllerConnected() {
            events.add("connected");
        }

        public void onControllerDisconnected() {
        }

        public void onDeviceInfoReceived(Hashtable<String, String> deviceInfoTable) {
        }

        public void onMessageReceived(ControllerMessage.MessageText messageText) {
        }
    };

    @Before
    public void setUp() throws Exception {
        FrontPanel.reset();
        // Getting an instance and releasing it first discards any controller an earlier test left
        // behind, so the next getControllerInstance returns a fresh one bound to this delegate.
        PrinterController.getControllerInstance(RuntimeEnvironment.getApplication(), delegate).releaseControllerInstance();
        printer = PrinterController.getControllerInstance(RuntimeEnvironment.getApplication(), delegate);
        printer.connectController();
        await("connected");
    }

    private void await(Object event) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
            // Callbacks posted to the main looper run only when Robolectric idles it, so the loop
            // pumps the looper, then sleeps to let the controller's other threads progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** One job: initPrinter, then the rows when asked; the delegate's calls until completion. */
    private List<Object> print(byte[] config, byte[] data) throws InterruptedException {
        events.clear();
        rows = data;
        printer.initPrinter(config);
        await("completed");
        // A copy is returned because the next job clears events.
        return new ArrayList<>(events);
    }

    /** 45 rows (fragments of 20, 20, 5): 25 of vertical stripes, then a diagonal. */
    private static byte[] twoPatterns() {
        byte[] data = new byte[45 * 48];
        Arrays.fill(data, 0, 25 * 48, (byte) 0xAA);
        // Each diagonal row has a single bit set, moving one byte and one bit per row: row 25 sets
        // byte 25 to 0x80 >> 1 = 0x40, and row 32 sets byte 32 to 0x80.
        for (int r = 25; r < 45; r++) data[r * 48 + r] = (byte) (0x80 >> (r % 8));
        return data;
    }

    @Test
    public void printsTheRowsInOrder() throws Exception {
        byte[] data = twoPatterns();
        assertEquals(asList("data", PrintStatus.SUCCESS, "completed"), print(new byte[]{0, 0, 0, 0, 0, 6}, data));
        assertArrayEquals(data, FrontPanel.printout());
    }

    @Test
    public void paperOutIsReportedAndPrintingResumesWhenItIsBack() throws Exception {
        byte[] data = twoPatterns();
        FrontPanel.takePaperOut();
        // With the paper out, the data is still requested, but the status changes and nothing
        // reaches the panel.
        assertEquals(asList("data", PrintStatus.NO_PAPER_OR_COVER_OPENED, "completed"), print(null, data));
        assertEquals(0, FrontPanel.printout().length);

        FrontPanel.putPaperBack();
        assertEquals(asList("data", PrintStatus.SUCCESS, "completed"), print(null, data));
        assertArrayEquals(data, FrontPanel.printout());
    }

    @Test
    public void badInputEndsTheJobOrIsPaddedToWholeRows() throws Exception {
        // A five-byte config is rejected before any data request, so the error comes first and the
        // delegate is never asked for rows.
        assertEquals(asList(ControllerError.Error.INPUT_INVALID, PrintStatus.PRINTER_ERROR, "completed"),
                print(new byte[5], new byte[48]));
        // Null rows are requested like any others, but the job then ends with PRINTER_ERROR.
        assertEquals(asList("data", PrintStatus.PRINTER_ERROR, "completed"), print(null, null));
        assertEquals(0, FrontPanel.printout().length);

        // 100 bytes print as 3 rows, the last 44 bytes blank.
        byte[] data = twoPatterns();
        assertEquals(asList("data", PrintStatus.SUCCESS, "completed"), print(null, Arrays.copyOf(data, 100)));
        byte[] expected = Arrays.copyOf(data, 144);
        // The copy to 144 bytes keeps twoPatterns' 0xAA bytes at positions 100 to 143, so they are
        // zeroed to match the padding the printer adds.
        Arrays.fill(expected, 100, 144, (byte) 0);
        assertArrayEquals(expected, FrontPanel.printout());
    }

    @Test
    public void secondInitWhilePrintingIsBusy() throws Exception {
        initAgainWhilePrinting = true;
        byte[] data = twoPatterns();
        List<Object> seen = print(null, data);
        // DEVICE_BUSY may arrive anywhere in the list, so it is removed first; the rest must then
        // be the ordinary sequence, which shows the first job printed in full.
        assertTrue(seen.remove(ControllerError.Error.DEVICE_BUSY));
        assertEquals(asList("data", PrintStatus.SUCCESS, "completed"), seen);
        assertArrayEquals(data, FrontPanel.printout());
    }
}
