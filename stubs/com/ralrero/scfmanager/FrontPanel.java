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

    // ---- NFC tags (SysCmdClassMif): tap a tag on the contactless reader, take it away ----
    // A tag's memory is the array given here: the reader's commands read and change it in place.

    /**
     * Taps an NTAG21x or MIFARE Ultralight tag (type A, SAK 00): its UID (4, 7 or 10 bytes), its
     * answer to GET_VERSION (null for a tag that has none) and its pages, 4 bytes each.
     */
    public static void tapType2Tag(byte[] uid, byte[] version, byte[] pages) {
        SysCmdClassMif.tap(new SysCmdClassMif.Tag(0x00, 0x0044, uid, version, pages));
    }

    /**
     * Taps a MIFARE Classic tag: its UID and its blocks, 16 bytes each, 64 for a 1K tag and 256
     * for a 4K; each sector's trailer holds its key A (bytes 0-5) and key B (bytes 10-15).
     */
    public static void tapMifareClassic(byte[] uid, byte[] blocks) {
        boolean k4 = blocks.length > 64 * 16;
        SysCmdClassMif.tap(new SysCmdClassMif.Tag(k4 ? 0x18 : 0x08, k4 ? 0x0002 : 0x0004, uid, null, blocks));
    }

    /**
     * Taps a MIFARE DESFire tag (ISO 14443-4, SAK 20, ATQA 0344) with its UID. It holds no
     * applications, files or key: every DESFire exchange after detection stops at the blanked
     * frame-size table in ContactlessCard, before anything reaches the tag.
     */
    public static void tapDesfire(byte[] uid) {
        SysCmdClassMif.tap(new SysCmdClassMif.Tag(0x20, 0x0344, uid, null, new byte[0]));
    }

    /** Takes the tag away from the reader. */
    public static void removeTag() {
        SysCmdClassMif.remove();
    }

    // ---- Cards: the magnetic stripe, chip-card (ICC/SAM) and contactless readers ----

    /**
     * Swipes a card. Each track as written on the stripe, with its sentinels: track 1 "%...?",
     * tracks 2 and 3 ";...?"; null where the card has none. A track not framed so reads as an error
     * (a bad swipe when no track reads). Returns false when no open reader took the swipe.
     */
    public static boolean swipe(String track1, String track2, String track3) {
        return SysCmdClassMsr.swipe(track1, track2, track3);
    }

    /**
     * Inserts a contact card in a slot (0 the chip-card slot, 1 SAM1): its answer to reset, or
     * null for a card that gives none, and its answer to each C-APDU (an R-APDU, SW1 SW2 last).
     */
    public static void insertCard(int slot, byte[] atr, java.util.function.Function<byte[], byte[]> card) {
        SysCmdClassSam.insert(slot, atr, card);
    }

    public static void removeCard(int slot) {
        SysCmdClassSam.remove(slot);
    }

    /** Holds these contactless cards in the field at once, each answering a C-APDU with an R-APDU. */
    @SafeVarargs
    public static void tap(java.util.function.Function<byte[], byte[]>... cards) {
        SysCmdClassCl.tap(java.util.Arrays.asList(cards));
    }

    /** Takes the contactless cards away. */
    public static void takeAway() {
        SysCmdClassCl.takeAway();
    }

    // ---- end of Cards ----

    // ---- EMV cards (EmvCard; the EMV kernel in SpKernel reads them) ----

    /**
     * An EMV chip card, to insert (insertCard) or tap: its offline PIN (digits; null for none) and
     * its applications, each its data objects in BER-TLV hex. 4F is the application's AID, 50 its
     * label, 87 its priority, 82 its AIP, 9F36 its ATC, 9F17 its PIN try counter; every other object
     * (5A PAN, 5F24 expiry date, 57, 8E CVM list, 8C/8D CDOLs, 9F0D-9F0F IACs, ...) is in its record.
     */
    public static java.util.function.Function<byte[], byte[]> emvCard(String pin, String... applications) {
        return new EmvCard(pin, applications);
    }

    // ---- end of EMV cards ----

    /**
     * Starts the terminal clean (each part resets its own state here): paper in, no printout, the
     * kernels forget what the app loaded, no tag on the reader, no card in or near a reader.
     */
    public static void reset() {
        SysCmdClassLpt.reset();
        SpKernel.resetSetup();
        SpKernel.reset();
        SysCmdClassMif.reset();
        SysCmdClassMsr.reset();
        SysCmdClassSam.reset();
        SysCmdClassCl.reset();
    }
}
