// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What a person does at the terminal: present cards, take the printout. A test, the example or
 * a user's try calls it; the SP answers from what is given here and holds nothing of its own.
 */
public final class FrontPanel {
    private FrontPanel() {
    }

    /** Someone tampers with the terminal: the SP's tamper detection reports this status from now on. */
    public static void setTamperStatus(int status) {
        SysCmdClassTamper.tamperStatus = status;
    }

    /** Whether the home keys work when pressed now. */
    public static boolean homeKeysEnabled() {
        return ApCmdClass.homeKeysEnabled();
    }

    /** Whether the buzzer can be heard now. */
    public static boolean buzzerSounding() {
        return SysCmdClassBuz.sounding();
    }

    // ---- Printer (SysCmdClassLpt): the printout and the paper ----

    /**
     * The printout so far as a 1-bit image: rows of 384 dots, 48 bytes a row, the first dot in the
     * top bit, top row first. Waits for rows the printer is still printing.
     */
    public static byte[] printout() {
        return SysCmdClassLpt.printout();
    }

    /** Writes the printout as a PNG 384 pixels wide, printed dots black on white. */
    public static void writePrintoutPng(File file) throws IOException {
        byte[] rows = printout();
        int height = rows.length / SysCmdClassLpt.ROW_BYTES;
        Bitmap image = Bitmap.createBitmap(384, Math.max(1, height), Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int i = 0; i < height * 384; i++) {
            if ((rows[i / 8] & (0x80 >> (i % 8))) != 0) image.setPixel(i % 384, i / 384, Color.BLACK);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Takes the paper out: the printer reports paper out and prints nothing until it is back. */
    public static void takePaperOut() {
        SysCmdClassLpt.setPaperOut(true);
    }

    public static void putPaperBack() {
        SysCmdClassLpt.setPaperOut(false);
    }

    // ---- Kernel configuration (CA keys, AIDs): nothing to act, only a clean start ----

    /**
     * Starts the terminal clean (each part resets its own state here): paper in, no printout, the
     * kernels forget what the app loaded.
     */
    public static void reset() {
        SysCmdClassLpt.reset();
        SpKernel.resetSetup();
    }
}
