// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/**
 * What a person does at the terminal: present cards, take the printout. A test, the example or
 * a user's try calls it; the SP answers from what is given here and holds nothing of its own.
 */
public final class FrontPanel {
    private FrontPanel() {
    }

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

    /** Starts the terminal clean: no tag on the reader, nothing waiting for one. */
    public static void reset() {
        SysCmdClassMif.reset();
    }
}
